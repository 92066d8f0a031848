package com.branovia.vmanage.server.client.widgets.popup;

/**
 * One value offered by a column filter: the value, the label shown for it, how many rows have it,
 * and whether it is selected.
 */
public class FilterValue {

    private String value;
    private String label;
    private int count;
    /**
     * This is primitive, so isChecked never returns null, even after setChecked(null).
     */
    private boolean checked;

    /**
     * All fields start empty: null strings, a count of 0 and unchecked.
     */
    public FilterValue() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * A null flag counts as not selected.
     */
    public void setChecked(Boolean checked) {
        this.checked = checked != null && checked;
    }
}
