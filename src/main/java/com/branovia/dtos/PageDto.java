package com.branovia.dtos;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a REST listing: the entries of the page and the number of all entries matching the
 * request.
 */
public class PageDto<T> {

    /**
     * This starts as an empty list, so the no-arg constructor never yields null content. The
     * setter and the other constructor store what they are given.
     */
    private List<T> content = new ArrayList<T>();

    /**
     * The total of all matches, which may be larger than the size of content.
     */
    private long totalCount;

    public PageDto() {
    }

    public PageDto(List<T> content, long totalCount) {
        this.content = content;
        this.totalCount = totalCount;
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
