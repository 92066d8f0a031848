/*
 * Wraps a ColumnFilterPanel in an auto-hiding modal popup, turns Enter into the panel's OK action
 * and Escape into its Cancel action, and gives the text box focus once the popup is shown.
 */
package com.branovia.vmanage.server.client.widgets.popup;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.vmanage.server.client.commons.CommonResources;

public class ColumnFilterPopup extends PopupPanel {
	
	private ColumnFilterPanel columnFilterPanel;
	
	public ColumnFilterPopup(ColumnFilterPanel columnFilterPanel) {
		// The two arguments turn on auto-hide and modal mode.
		super(true, true);
		this.columnFilterPanel = columnFilterPanel;
		setWidget(columnFilterPanel);
		addStyleName(CommonResources.INSTANCE.css().standardPopup());
	}
	
    @Override
    protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
    	super.onPreviewNativeEvent(event);
        // Only key-down events are acted on; other previewed events get just the default preview.
        switch (event.getTypeInt()) {
          case Event.ONKEYDOWN:
        	  if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
        		  columnFilterPanel.handleOkAction();
        	  } else if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
        		  columnFilterPanel.handleCancelAction();
        	  }
            break;
          default:
        	  break;
        }
    }
	 
	@Override
	public void setPopupPositionAndShow(PositionCallback callback) {
		super.setPopupPositionAndShow(callback);
		// Focus is set after showing, once the panel is attached and visible.
		columnFilterPanel.focusTextBox();
	}
	
}
