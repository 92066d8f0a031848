/*
 * Holds the CSS class names used across the client as shared constants, so widgets refer to one
 * name instead of repeating string literals. It also maps a VM tag color to the class that paints
 * the tag. The class is never instantiated; it only has static members.
 */
package com.branovia.vmanage.server.client.commons;

import com.branovia.model.shared.TagColor;

public class StyleNamesRegistry {

	/**
	 * Private so that the registry is used only through its static members.
	 */
	private StyleNamesRegistry() {		

	}
	public final static String READ_ONLY = "read_only";
	public final static String RECENT_ACTIVITY_EXPANDED = "recent_activity";
	public final static String PADDING_LEFT_5 = "padd_l_5";
	public final static String FILTER_PANEL_SELECTED_SORTING = "fp_selected_sort";
	public final static String FILTER_PANEL_VALUES_COUNT = "fp_values_count";
	public final static String SORT_COLUMN = "sel";
	public final static String V_SELCT_INPUT_INVALID = "v_invalid_data_listbox";
	public final static String CONNECTION_OK = "v_info_ok";
	public final static String CONNECTION_FAIL = "v_info_bad";

	
	public final static String CURSOR_POINTER = "cursor_pointer";
	public final static String buttonSubmitDisabled = "v_but_grey";
	public final static String inputDisabled = "grayed_text";
	public static final String LIGHTBLUE_ONHOVER = "lightblueonhover";
	public static final String ruleGroupRow = "rb_group_row";
	public static final String greyIconAndText = "grey_icon_and_text";
	
	/**
	 * Null and any color not listed fall back to "black_tag"; for example, GREEN gives
	 * "green_tag".
	 */
	public static String getVmTagStyleName(TagColor tagColor) {
	    String res = "black_tag";
	    if (tagColor != null ){
	        switch ( tagColor ){
	        case RED: res = "red_tag"; break;
            case GREEN: res = "green_tag"; break;
            case BLUE: res = "blue_tag"; break;
            case PURPLE: res = "purple_tag"; break;
            case ORANGE: res = "orange_tag"; break;
            case YELLOW: res = "yellow_tag"; break;
            default: res = "black_tag"; break;
	        }
	    }
	    
	    return res;
	}
}
