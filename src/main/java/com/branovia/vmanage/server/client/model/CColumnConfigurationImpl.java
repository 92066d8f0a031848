/*
 * A concrete column whose cell text comes from a settable Guava Function, and each constructor
 * only forwards to the matching superclass constructor. getStringValue applies that function,
 * hasStringValue reports whether one is set, and duplicate builds a copy from the current
 * settings.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;

public class CColumnConfigurationImpl<T> extends CColumnConfiguration<T> {

    /**
     * Null until setValueProvider is called; getStringValue applies it directly and so throws
     * NullPointerException while it is unset, as does any filter from getFilter, and
     * hasStringValue lets callers check first.
     */
    private Function<T, String> valueProvider;

    public CColumnConfigurationImpl(final String key, final String label, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth) {
        super(key, label, state, defaultState, position, defaultPosition, sorting, defaultWidth);
    }

    public CColumnConfigurationImpl(final String key, final String label, final Boolean defaultState, final int defaultPosition, final int defaultWidth, final int minWidth) {
        super(key, label, defaultState, defaultPosition, defaultWidth, minWidth);
    }


    public CColumnConfigurationImpl(final String key, final String label, final Boolean defaultState, final int defaultPosition, final int defaultWidth) {
        super(key, label, defaultState, defaultPosition, defaultWidth);
    }

    public CColumnConfigurationImpl(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth, final int minWidth) {
        super(key, label, labelImageHtml, state, defaultState, position, defaultPosition, sorting, defaultWidth, minWidth);
    }

    public CColumnConfigurationImpl(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth) {
        super(key, label, labelImageHtml, state, defaultState, position, defaultPosition, sorting, defaultWidth);
    }

    public CColumnConfigurationImpl(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final String filterString, final String[] filterValues, final int width, final int defaultWidth, final int minWidth) {
        // The only constructor here that takes the width apart from the default width and sets
        // initial filter text and values; autoExpandable is fixed to true.
        super(key, label, labelImageHtml, state, defaultState, position, defaultPosition, sorting, filterString, filterValues, width, defaultWidth, minWidth, true);
    }

    public CColumnConfigurationImpl(final String key, final String label, final String labelImageHtml, final Boolean defaultState, final int defaultPosition, final int defaultWidth) {
        super(key, label, labelImageHtml, defaultState, defaultPosition, defaultWidth);
    }

    public CColumnConfigurationImpl(final String key, final String label) {
        super(key, label);
    }

    @Override
    public Function<T, String> getValueProvider() {
        return valueProvider;
    }

    public void setValueProvider(final Function<T, String> valueProvider) {
        this.valueProvider = valueProvider;
    }

    @Override
    public String getStringValue(final T object) {
         return valueProvider.apply(object);
    }

    @Override
    public boolean hasStringValue()
    {
    	return valueProvider != null;
    }

    @Override
    public CColumnConfiguration<T> duplicate() {
        // The copy keeps the key, label, state, position, sorting and defaults, but not
        // labelImageHtml, filters, header state, display flags, matcher, filter type or value
        // provider, and its minWidth becomes 50.
        final CColumnConfiguration<T> duplicate = new CColumnConfigurationImpl<>(this.getKey(), this.getLabel(), this.getState(), this.getDefaultState(), this.getPosition(), this.getDefaultPosition(), this.getSorting(), this.getDefaultWidth());
        // Replaces the default width the constructor set with the current width, and setWidth now
        // applies the minimum of 50, so a source width of 30 is copied as 50.
        duplicate.setWidth(this.getWidth());
        duplicate.setChangeable(this.isChangeable());
        return duplicate;
    } 

}
