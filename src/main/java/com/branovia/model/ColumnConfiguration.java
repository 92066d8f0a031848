/*
 * Persists one column's display settings and filter within a table configuration. Filter values
 * sit in their own table as an ordered element collection, loaded eagerly with the column, and
 * reach callers only as arrays. setFilterValues copies the given array into a new list and
 * getFilterValues copies the list out again, so callers never share the stored list. An empty list
 * and null both read back as null.
 */
package com.branovia.model;

import com.branovia.model.shared.MatcherType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

/**
 * One column of a table configuration: whether it is shown, where, how wide, and the filter the
 * user set on it.
 */
@Entity
@Table(name = "columnconfiguration")
public class ColumnConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "columnkey")
    private String key;

    /**
     * Wrapper type, so a null state is stored as-is and differs from false.
     */
    private Boolean state;

    /**
     * position and width are primitive ints, so an unset value is 0, not null.
     */
    private int position;

    private int width;

    private String filterString;

    /**
     * The valueorder column keeps the list order across saves. Eager fetching makes the values
     * available after the entity leaves its persistence context.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "columnconfiguration_filtervalue", joinColumns = @JoinColumn(name = "columnconfiguration_id"))
    @OrderColumn(name = "valueorder")
    @Column(name = "filtervalue")
    private List<String> filterValues = new ArrayList<>();

    @Enumerated(EnumType.STRING)
    private MatcherType singleValueMatcher;

    @Enumerated(EnumType.STRING)
    private MatcherType multiValueMatcher;

    /**
     * No-argument constructor required by JPA; it leaves filterValues as the empty list from its
     * initializer.
     */
    public ColumnConfiguration() {
    }

    public ColumnConfiguration(String key, Boolean state, int position, int width, String filterString,
            String[] filterValues) {
        this.key = key;
        this.state = state;
        this.position = position;
        this.width = width;
        this.filterString = filterString;
        // Goes through the setter, so a null array becomes an empty list rather than null.
        setFilterValues(filterValues);
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /**
     * The filter values, or null when none are set.
     */
    public String[] getFilterValues() {
        // Example: stored ["a", "b"] gives a new array {"a", "b"}; an empty list gives null, never
        // an empty array.
        return filterValues == null || filterValues.isEmpty() ? null : filterValues.toArray(new String[0]);
    }

    public void setFilterValues(String[] filterValues) {
        // Arrays.asList only wraps the caller's array, so the ArrayList copy keeps later changes
        // to that array out of the entity.
        this.filterValues = filterValues == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filterValues));
    }

    public MatcherType getSingleValueMatcher() {
        return singleValueMatcher;
    }

    public void setSingleValueMatcher(MatcherType singleValueMatcher) {
        this.singleValueMatcher = singleValueMatcher;
    }

    public MatcherType getMultiValueMatcher() {
        return multiValueMatcher;
    }

    public void setMultiValueMatcher(MatcherType multiValueMatcher) {
        this.multiValueMatcher = multiValueMatcher;
    }
}
