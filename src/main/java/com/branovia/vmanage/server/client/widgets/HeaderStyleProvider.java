/*
 * Maps a column configuration's header state, sorting, filter, alignment and width to CSS class
 * strings for the header name and its filter picker, as used by FilterMenuHeader when the header
 * state changes.
 */
package com.branovia.vmanage.server.client.widgets;

import com.branovia.vmanage.server.client.model.CColumnConfiguration;

public class HeaderStyleProvider {
	
	/**
	 * Columns narrower than this width get an extra narrow class.
	 */
	private static final int WIDTH_WITH_NORMAL_INDENTS = 70;
	
	/**
	 * Concatenates the state class, the filter, alignment and width classes: NONE with a sort
	 * direction, a filter, CENTER and width 50 gives "table_header table_header_sel
	 * table_header_with_filter align_center table_header_narrow".
	 */
	public static String getNameStyle(CColumnConfiguration<?> object) {
		String nameStyle = ""; 
		switch (object.getHeaderState()) {
        case NONE:
            nameStyle = "table_header";
            if (null != object.getSorting()) {
            	nameStyle += " table_header_sel";
            }
            break;
        case HOVERED:
            nameStyle = "table_header table_header_hover";
            break;
        case NAME_DOWN:
            nameStyle = "table_header table_header_active";
            break;
        case PICKER_DOWN:
            nameStyle = "table_header table_header_hover";
            break;
        case POPUP_OPENED:
            nameStyle = "table_header table_header_hover";
            break;
		// Other states, such as DISABLE, start from an empty string, so only the suffix classes
		// remain.
		default:
			break;						
		}
		
		if (object.hasFilter()) {
			nameStyle += " table_header_with_filter";
		}
		
        switch (object.getHeaderPosition()) {
            case CENTER:
                nameStyle += " align_center";
                break;
            case LEFT:
                nameStyle += " align_left";
                break;
    		default:
    			break;        	
        }
        
        if (object.getWidth() < WIDTH_WITH_NORMAL_INDENTS) {
        	nameStyle += " table_header_narrow";
        }
		
		return nameStyle;
	}
	
	/**
	 * The picker looks clicked only in PICKER_DOWN and shows as hovered in the other listed
	 * states.
	 */
	public static String getPickerStyle(CColumnConfiguration<?> object) {
		String pickerStyle = "";
		switch (object.getHeaderState()) {
        case NONE:
            pickerStyle = "header_picker header_picker_hovered";
            break;
        case HOVERED:
            pickerStyle = "header_picker header_picker_hovered";
            break;
        case NAME_DOWN:
            pickerStyle = "header_picker header_picker_hovered";
            break;
        case PICKER_DOWN:
            pickerStyle = "header_picker header_picker_clicked";
            break;
        case POPUP_OPENED:
            pickerStyle = "header_picker header_picker_hovered";
            break;
        case DISABLE:
            // A disabled picker gets no class at all.
            pickerStyle = "";
            break;
		default:
			break;						
		}
		return pickerStyle;
	}
	
}
