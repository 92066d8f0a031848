package com.branovia.vmanage.server.client.model.commons;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle;

/**
 * A suggestion of a suggest box that stands for an element with the given id.
 */
public class ItemSuggestion implements SuggestOracle.Suggestion, IsSerializable {

    private Long key;
    private String displayString;

    /**
     * GWT RPC needs a no-argument constructor.
     */
    public ItemSuggestion() {
    }

    public ItemSuggestion(Long key, String displayString) {
        this.key = key;
        this.displayString = displayString;
    }

    public Long getKey() {
        return key;
    }

    @Override
    public String getDisplayString() {
        return displayString;
    }

    @Override
    public String getReplacementString() {
        // The display string is also what the suggest box puts into its text field when the
        // suggestion is chosen.
        return displayString;
    }
}
