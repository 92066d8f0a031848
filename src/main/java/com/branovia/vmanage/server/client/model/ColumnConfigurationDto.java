/*
 * A snapshot of one column's user settings, sent between client and server. It is built once, from
 * explicit values or by copying them from a CColumnConfiguration, and it has only getters. The
 * type parameter T is used only to match the column configuration's type; no field uses it.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.MatcherType;

import java.io.Serializable;

/**
 * The stored settings of one table column: whether it is shown, its position and width, and its
 * filter.
 */
public class ColumnConfigurationDto<T> implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String key;
    /**
     * A Boolean, so it may be null as well as true or false; check it before unboxing.
     */
    private Boolean state;
    private int position;
    private int width;
    private String filterString;
    /**
     * The array is stored as given, not copied, so later changes the caller makes to it show
     * through getFilterValues.
     */
    private String[] filterValues;
    private MatcherType singleValueMatcher;
    private MatcherType multiValueMatcher;

    public ColumnConfigurationDto() {
    }

    /**
     * Position comes before width and both are ints, so passing them in swapped order still
     * compiles.
     */
    public ColumnConfigurationDto(String key, Boolean state, int position, int width, String filterString, String[] filterValues,
            MatcherType singleValueMatcher, MatcherType multiValueMatcher) {
        this.key = key;
        this.state = state;
        this.position = position;
        this.width = width;
        this.filterString = filterString;
        this.filterValues = filterValues;
        this.singleValueMatcher = singleValueMatcher;
        this.multiValueMatcher = multiValueMatcher;
    }

    /**
     * Takes the stored settings of a column of the table.
     */
    public ColumnConfigurationDto(CColumnConfiguration<T> columnConfiguration) {
        // Reads each setting through the configuration's getters in constructor-argument order; a
        // null configuration throws NullPointerException here.
        this(columnConfiguration.getKey(), columnConfiguration.getState(), columnConfiguration.getPosition(),
                columnConfiguration.getWidth(), columnConfiguration.getFilterString(), columnConfiguration.getFilterValues(),
                columnConfiguration.getSingleValueFilterMatcher(), columnConfiguration.getMultiValueFilterMatcher());
    }

    public String getKey() {
        return key;
    }

    public Boolean getState() {
        return state;
    }

    public int getPosition() {
        return position;
    }

    public int getWidth() {
        return width;
    }

    public String getFilterString() {
        return filterString;
    }

    public String[] getFilterValues() {
        return filterValues;
    }

    public MatcherType getSingleValueMatcher() {
        return singleValueMatcher;
    }

    public MatcherType getMultiValueMatcher() {
        return multiValueMatcher;
    }
}
