package com.branovia.vmanage.server.client.commons.widgets.form.filter;

import com.branovia.vmanage.server.client.commons.CommonResources;
import com.google.gwt.user.client.ui.SuggestBox;

/**
 * The suggestion list of the filter suggest boxes, shown in a popup under the box.
 */
public class CustomSuggestionDisplay extends SuggestBox.DefaultSuggestionDisplay {

    public CustomSuggestionDisplay() {
        // The popup exists only once super() returns, so the style is added after it.
        super();
        // Above the popup (z-index 100) that holds the suggest box.
        getPopupPanel().addStyleName(CommonResources.INSTANCE.css().suggestions());
    }
}
