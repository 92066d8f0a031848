package com.branovia.vmanage.server.client.model;

import com.branovia.dtos.PageDto;
import com.branovia.rest.dtos.PageRequestDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * Lets the REST API reuse the paged GWT services: it turns a REST page request into a client page
 * query, and a page result into a REST page. Server-side only.
 */
@Component
public class GWTPageConverter {

    /**
     * @param query the JSON filter, for example {"level":"ERROR"}
     * @param subQuery a JSON filter that further restricts the query; "{}" or empty for none
     */
    public <T> PageQuery<T> convert(PageRequestDto pageRequest, String query, String subQuery) {
        PageQuery<T> pageQuery = new PageQuery<T>();
        Integer page = pageRequest.getPage();
        Integer size = pageRequest.getSize();
        // A missing size gives a limit of 0, which also makes the offset 0.
        int limit = size == null ? 0 : size;
        pageQuery.setLimit(limit);
        // Pages are zero-based and counted in pages, so page 2 with size 25 starts at row 50.
        pageQuery.setOffset(page == null ? 0 : page * limit);
        pageQuery.setJsonSort(pageRequest.getSort());

        JSONQueryFilter queryFilter = new JSONQueryFilter().setJsonFilter(query);
        // A blank sub-query or "{}" adds no sub-filter, so the sub-filter list stays null.
        if (subQuery != null && !subQuery.trim().isEmpty() && !"{}".equals(subQuery.trim())) {
            queryFilter.setJsonSubFilters(Collections.singletonList(subQuery));
        }
        pageQuery.setJsonQueryFilter(queryFilter);
        return pageQuery;
    }

    /**
     * The REST page of a page result, each entry converted; an empty page for a null result.
     */
    public <T, D> PageDto<D> toDto(PageResult<T> pageResult, Function<T, D> converter) {
        List<D> content = new ArrayList<D>();
        int totalCount = 0;
        // A null result gives an empty page with a total of 0. Null entries also give empty
        // content, but the total is still taken from the result.
        if (pageResult != null) {
            if (pageResult.getEntries() != null) {
                for (T entry : pageResult.getEntries()) {
                    content.add(converter.apply(entry));
                }
            }
            totalCount = pageResult.getTotalCount();
        }
        return new PageDto<D>(content, totalCount);
    }
}
