/*
 * Base for list views that show a select-all bar; subclasses supply the UiBinder-bound fields and
 * the label texts, which are built from the counts passed in.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;

public abstract class SelectionModelLayout extends Composite {

    @UiField
    public HTMLPanel selectAllPanel;
    @UiField
    public InlineHTML selectedAllLabel;
    @UiField
    public Anchor selectAbsoluteAllButton;

    /**
     * Must run after the UiField members are bound, since it touches selectAllPanel.
     */
    protected void init() {
        selectAllPanel.setVisible(false);
    }

    public void addSelectAbsoluteAllButtonHandler(ClickHandler handler) {
        selectAbsoluteAllButton.addClickHandler(handler);
    }

    /**
     * With selectAllPages true the label reports allCount and the button text is blanked;
     * otherwise the label reports selectedCount and the button offers allCount, e.g. 20 selected
     * of 150. A hidden bar keeps its old texts.
     */
    public void updateSelectAllPanel(boolean visible, int selectedCount, int allCount, boolean selectAllPages) {
        selectAllPanel.setVisible(visible);
        if (visible) {
            if (selectAllPages) {
                selectedAllLabel.setText(getSelectAllPagesLabel(allCount));
                selectAbsoluteAllButton.setText("");
            } else {
                selectedAllLabel.setText(getSelectAllLabel(selectedCount));
                selectAbsoluteAllButton.setText(getSelectAllButtonText(allCount));
            }
        }
    }

    protected abstract String getSelectAllPagesLabel(int allCount);

    protected abstract String getSelectAllLabel(int selectedCount);

    protected abstract String getSelectAllButtonText(int allCount);


}
