package com.branovia.rest.dtos;

/**
 * The paging request parameters of a REST listing: the page number (from 0), the page size and the
 * sort as JSON, for example {"timestamp":"DESCENDING"}.
 */
public class PageRequestDto {

    /**
     * Boxed fields stay null when the parameter is not sent. The page counts from 0.
     */
    private Integer page;

    private Integer size;

    private String sort;

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }
}
