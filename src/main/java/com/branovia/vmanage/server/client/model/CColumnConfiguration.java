/*
 * Describes one table column for rows of type T: its key, label, visibility state, position,
 * width, sorting, header appearance and filter settings, keeping the defaults beside the current
 * values. Every constructor funnels into the fullest one, which assigns the fields. setWidth and
 * setMinWidth raise the width whenever it falls below the minimum. Subclasses supply a row's
 * string value, and getFilter turns the stored filter text or value list into a Filter that tests
 * that string through FilteringProcessor. Equality and the hash code depend on the key alone.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.branovia.model.shared.MatcherType;
import com.branovia.vmanage.server.client.controllers.DateFilterValue;
import com.branovia.vmanage.server.client.controllers.Filter;
import com.branovia.vmanage.server.shared.filter.FilteringProcessor;

public abstract class CColumnConfiguration<T> {

    /**
     * The minimum width used by every constructor that takes no minWidth argument.
     */
    protected static final int DEFAULT_MIN_WIDTH = 50;

    /**
     * Starts as NONE in the full constructor, and setShouldDisplayFilter forces it to DISABLE.
     */
    public enum HeaderState
    {
         NONE
        ,HOVERED
        ,NAME_DOWN
        ,PICKER_DOWN
        ,POPUP_OPENED
        ,DISABLE
    }

    public enum HeaderPosition
    {
        LEFT
       ,CENTER
    }

    private final String key;
    private final String label;
    private final String labelImageHtml;
    private Boolean state;
    private final Boolean defaultState;
    private int defaultPosition;
    private int position;
    private Boolean sorting;
    private String filterString;
    /**
     * A non-null array, even an empty one, counts as an active filter in both hasFilter and
     * getFilter.
     */
    private String[] filterValues;
    /**
     * Null until setDateFilterValue is called; hasFilter and getFilter never consult it.
     */
    private DateFilterValue dateFilterValue;
    private int width;
    private final int defaultWidth;
    private int minWidth;
    private boolean autoExpandable;
    private HeaderState headerState;
    private HeaderPosition headerPosition;
    private boolean shouldDisplaySorting = true;
    private boolean shouldDisplayFilter = true;
    private boolean changeable = true;
    /**
     * The matcher for the single text filter, which is substring unless a caller changes it.
     */
    private MatcherType singleValueFilterMatcher = MatcherType.substring;
    /**
     * The matcher for value-list filters; it is final with no setter, so this field stays equals
     * for every instance.
     */
    private final MatcherType multiValueFilterMatcher = MatcherType.equals;
    /**
     * No constructor sets it, so it stays null until setFilterType is called.
     */
    private FilterType filterType;

    public CColumnConfiguration(final String key, final String label) {
        // Trace: width 0 and minWidth 50 reach the full constructor, and setWidth runs while
        // minWidth is still 0, so this column ends with width 0 under its minimum of 50. State,
        // default state and sorting are null and both positions are -1.
        this(key, label, null, null, -1, -1, null, 0);
    }

    public CColumnConfiguration(final String key, final String label, final Boolean defaultState, final int defaultPosition, final int defaultWidth) {
        // State and position start equal to their defaults, labelImageHtml becomes empty, sorting
        // is null and the minimum width is 50.
        this(key, label, defaultState, defaultState, defaultPosition, defaultPosition, null, defaultWidth);
    }
    
    public CColumnConfiguration(final String key, final String label, final Boolean defaultState, final int defaultPosition, final int defaultWidth, final int minWidth) {
        // Goes straight to the ten-argument form with an explicit minimum width, an empty
        // labelImageHtml and null sorting.
        this(key, label, "", defaultState, defaultState, defaultPosition, defaultPosition, null, defaultWidth, minWidth);
    }
    
    public CColumnConfiguration(final String key, final String label, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth) {
        this(key, label, "", state, defaultState, position, defaultPosition, sorting, defaultWidth);
    }

    public CColumnConfiguration(final String key, final String label, final String labelImageHtml, final Boolean defaultState, final int defaultPosition, final int defaultWidth) {
        // State and position copy their defaults, sorting is null and the minimum width is 50.
        this(key, label, labelImageHtml, defaultState, defaultState, defaultPosition, defaultPosition, null, defaultWidth);
    }

    public CColumnConfiguration(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth) {
        this(key, label, labelImageHtml, state, defaultState, position, defaultPosition, sorting, defaultWidth, DEFAULT_MIN_WIDTH);
    }

    public CColumnConfiguration(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final int defaultWidth, final int minWidth) {
        // Filter text and values start null, the current width starts equal to the default width,
        // and autoExpandable is true.
        this(key, label, labelImageHtml, state, defaultState, position, defaultPosition, sorting, null, null, defaultWidth, defaultWidth, minWidth, true);
    }

    public CColumnConfiguration(final String key, final String label, final String labelImageHtml, final Boolean state, final Boolean defaultState, final int position, final int defaultPosition, final Boolean sorting, final String filterString, final String[] filterValues, final int width, final int defaultWidth, final int minWidth, final boolean autoExpandable) {
        this.key = key;
        this.label = label;
        this.state = state;
        this.labelImageHtml = labelImageHtml;
        this.defaultState = defaultState;
        this.position= position;
        this.defaultPosition = defaultPosition;
        this.sorting = sorting;
        this.filterString = filterString;
        this.filterValues = filterValues;
        // Runs before minWidth is assigned, so at this point it compares against zero and only
        // raises a negative width; a width below the later minWidth is kept until setWidth or
        // setMinWidth runs again.
        this.setWidth(width);
        this.defaultWidth = defaultWidth;
        this.minWidth = minWidth;
        this.autoExpandable = autoExpandable;
        this.headerState = HeaderState.NONE;
        this.headerPosition = HeaderPosition.LEFT;
    }

    public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelImageHtml() {
        return labelImageHtml;
    }

    public Boolean getState() {
		return state;
	}

    public void setState(final Boolean state) {
        this.state = state;
    }

	public Boolean getDefaultState() {
		return defaultState;
	}


	public int getPosition() {
		return position;
	}


	public void setPosition(final int position) {
		this.position = position;
	}


	public int getDefaultPosition() {
		return defaultPosition;
	}
	
	
	public void setDefaultPosition(final int defaultPosition) {
		this.defaultPosition = defaultPosition;
	}

	public HeaderState getHeaderState() {
		return headerState;
	}

	public void setHeaderState(final HeaderState headerMouseState) {
		this.headerState = headerMouseState;
	}

    public void setHeaderPosition(final HeaderPosition headerPosition) {
        this.headerPosition = headerPosition;
    }

    public HeaderPosition getHeaderPosition() {
        return headerPosition;
    }

    public Boolean getSorting() {
		return sorting;
	}

	public void setSorting(final Boolean sorting) {
		this.sorting = sorting;
	}

	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(final String filterString) {
		this.filterString = filterString;
	}

	public String[] getFilterValues() {
		return filterValues;
	}

	public void setFilterValues(final String[] filterValues) {
		this.filterValues = filterValues;
	}

	public abstract String getStringValue(T object);

    public abstract Function<T, String> getValueProvider();

    /**
     * Tooltips show the same text as the cell value unless a subclass overrides this.
     */
    public Function<T, String> getToolTipProvider() {
        return getValueProvider();
    }
	
	public int getWidth() {
        return width;
    }

    /**
     * Clamps upward only: with minWidth 50, setWidth(30) stores 50 while setWidth(80) stores 80,
     * and no upper bound applies.
     */
    public void setWidth(final int width) {
        this.width = width;
        if (this.width < minWidth) {
            this.width = minWidth;
        }
    }

	public int getMinWidth() {
        return minWidth;
    }

	/**
	 * Raising the minimum also lifts a narrower current width (width 40 with setMinWidth(60)
	 * leaves width 60), while lowering it never shrinks the width.
	 */
	public void setMinWidth(final int minWidth) {
        this.minWidth = minWidth;
        if (this.width < minWidth) {
            this.width = minWidth;
        }
	}

    public boolean getAutoExpandable() {
        return autoExpandable;
    }

    public void setAutoExpandable(final boolean autoExpandable) {
        this.autoExpandable = autoExpandable;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    /**
     * A null state counts as enabled, so only Boolean.FALSE disables the column.
     */
    public boolean isEnabled() {
		return state == null || state;
	}

    /**
     * Matches the checks in getFilter: a non-empty filter string or any non-null value array means
     * a filter is present.
     */
    public boolean hasFilter() {
        return !Strings.isNullOrEmpty(filterString) || (filterValues != null);
    }
    
    public Filter<T> getFilter() {
        return getFilter(filterString, filterValues);
    }
        
    /**
     * Filter text wins: when both text and values are present, the values are ignored, and null is
     * returned when neither is set. The text or array is captured now, while the row string and
     * the matcher are read each time the filter runs.
     */
    public Filter<T> getFilter(final String filterString, final String[] filterValues) {
        if (!Strings.isNullOrEmpty(filterString)) {
            return object -> FilteringProcessor.isValid(filterString, getStringValue(object), getSingleValueFilterMatcher());
        }

        if (filterValues != null) {
            return object -> FilteringProcessor.isValid(filterValues, getStringValue(object), getMultiValueFilterMatcher());
        }

        return null;
    }

    public static enum FilterType {
        FACETS, DATE, TEXT, NUMERIC;
    }

    /**
     * Uses the key alone, in line with equals; a null key hashes to 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CColumnConfiguration)) {
            return false;
        }
        final CColumnConfiguration<?> other = (CColumnConfiguration<?>) obj;
        if (key == null) {
            return other.key == null;
        } 
        return key.equals(other.key);
    }

    public abstract CColumnConfiguration<T> duplicate();
    
    public abstract boolean hasStringValue();

    public MatcherType getSingleValueFilterMatcher() {
        return singleValueFilterMatcher;
    }

    public void setSingleValueFilterMatcher(final MatcherType singleValueFilterMatcher) {
        this.singleValueFilterMatcher = singleValueFilterMatcher;
    }

    public MatcherType getMultiValueFilterMatcher() {
        return multiValueFilterMatcher;
    }
    
    public DateFilterValue getDateFilterValue() {
        return dateFilterValue;
    }

    public void setDateFilterValue(final DateFilterValue dateFilterValue) {
        this.dateFilterValue = dateFilterValue;
    }
    
    public FilterType getFilterType() {
        return filterType;
    }
    
    public void setFilterType(final FilterType filterType) {
        this.filterType = filterType;
    }

    public boolean isDynamicColumn() {
        return false;
    }

    public boolean isShouldDisplaySorting() {
        return shouldDisplaySorting;
    }

    public void setShouldDisplaySorting(final boolean shouldDisplaySorting) {
        this.shouldDisplaySorting = shouldDisplaySorting;
    }

    public boolean isShouldDisplayFilter() {
        return shouldDisplayFilter;
    }

    /**
     * Sets headerState to DISABLE whichever value is passed, even true;
     * setShouldDisplayFilterWithoutHeader changes the flag and leaves the header state alone.
     */
    public void setShouldDisplayFilter(final boolean shouldDisplayFilter) {
        this.shouldDisplayFilter = shouldDisplayFilter;
        this.headerState = HeaderState.DISABLE;
    }
    
    public void setShouldDisplayFilterWithoutHeader(final boolean shouldDisplayFilter) {
    	this.shouldDisplayFilter = shouldDisplayFilter;
    }
    
    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(final boolean changeable) {
        this.changeable = changeable;
    }
    


}
