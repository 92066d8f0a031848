/*
 * Shows one tag as a row with a tri-state checkbox, its colored name, and delete and color buttons
 * revealed on hover. The row switches between a plain view and an inline ColorPanel. isSimplyShown
 * records which view is on screen, so moving the pointer away does not hide the actions while the
 * picker is open. Deletion and color changes go to handlers set by the owner, and AssignTagForm
 * reads the checkbox state through getTagState.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.model.shared.TagColor;
import com.branovia.vmanage.server.client.commons.StyleNamesRegistry;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CTag;

public class TagRow extends Composite implements MouseOverHandler, MouseOutHandler {
    interface MyUiBinder extends UiBinder<Widget, TagRow> {
    }

    private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

    public interface DeleteHandler {
        void delete(CTag tag);
    }

    public interface EditColorHandler {
		void edit(CTag tag);
	}
	
    @UiField protected HTMLPanel commonPanel;
    @UiField protected ThreeStateCheckbox checkBox;
    @UiField protected HTMLPanel mainPanel;
    @UiField protected HorizontalPanel actionsPanel;

    
    @UiHandler("xButton")
    protected void onCancelButtonClick(ClickEvent event) {
        // Needs both a handler and a tag; otherwise the click does nothing.
        if (null != deleteHandler && null != tag) {
            deleteHandler.delete(tag);
        }
    }
    
    @UiHandler("colorButton")
    protected void onEditColorButtonClick(ClickEvent event) {
    	pickColor();
    }
    
    private DeleteHandler deleteHandler;
    private EditColorHandler editColorHandler;

	private CTag tag;

	/**
	 * Tracks the pointer so updateActionPanelState can restore the right visibility after the view
	 * switches.
	 */
	private boolean mouseOver = false;
	/**
	 * True while the plain name view is shown, false while the color picker is.
	 */
	private boolean isSimplyShown = false;
    
    public TagRow(CTag tag) {
        initWidget(uiBinder.createAndBindUi(this));
        
        addDomHandler(this, MouseOverEvent.getType());
        addDomHandler(this, MouseOutEvent.getType());
        
        // Actions start hidden and appear only on hover.
        actionsPanel.setVisible(false);
        
		this.tag = tag;
        
		showTag();
    }

	private void showTag() {
		String html = "<div class=\"tag_row_name\"><span class=\"tag_row_inner_base " + StyleNamesRegistry.getVmTagStyleName(tag.getTagColor()) + "\">";
        // The name is escaped for both title and text because the row is built as raw HTML.
        html += "<span class=\"vm_tag_text_expanded\" title=\"" + SafeHtmlUtils.htmlEscape(tag.getName()) + "\">" + SafeHtmlUtils.htmlEscape(tag.getName()) + "</span></span></div>";
		HTML tagname = new HTML(html);
		mainPanel.clear();
		mainPanel.add(tagname);
		
		isSimplyShown = true;
		updateActionPanelState();
	}
    
    /**
     * Replaces the name with a picker and focuses it so Escape and blur can cancel; the flag is
     * cleared last, after focus.
     */
    private void pickColor() {
		final ColorPanel colorPanel = new ColorPanel();
		mainPanel.clear();
		mainPanel.add(colorPanel);

		colorPanel.setCancelHandler(new ColorPanel.CancelHandler() {
			@Override
			public void cancel() {
				// Restores the plain name view and sets isSimplyShown back to true.
				showTag();
				updateActionPanelState();
			}});
		
		colorPanel.setSaveHandler(new ColorPanel.SaveHandler() {
			@Override
			public void save(TagColor color) {
				// Changes the color on this row's CTag object itself, then passes that same object
				// to the edit handler.
				tag.setTagColor(color);
				editColorHandler.edit(tag);
				updateActionPanelState();
			}});

		colorPanel.focus();

		isSimplyShown = false;
	}
    
    public CTag getTag() {
        return tag;
    }
    
    public void setDeleteHandler(DeleteHandler deleteHandler) {
        this.deleteHandler = deleteHandler;
    }

	public void setEditColorHandler(EditColorHandler editColorHandler) {
		this.editColorHandler = editColorHandler;
	}
    
    public void setTagState(ThreeStateCheckbox.State state) {
    	checkBox.setState(state);
    }

    public ThreeStateCheckbox.State getTagState() {
        return checkBox.getState();
    }

	@Override
	public void onMouseOver(MouseOverEvent event) {
		mouseOver = true;
		enableActionPanel();
	}

	@Override
	public void onMouseOut(MouseOutEvent event) {
		mouseOver = false;
		disableActionPanel();
	}
	
	private void enableActionPanel() {
		// Shown on hover only to users who may manage tags.
		actionsPanel.setVisible(Permissions.canManageTags());
	}

	public void disableActionPanel() {
		// Leaves the actions visible while the color picker is open.
		if (isSimplyShown) {
			actionsPanel.setVisible(false);
		}
	}
	
	private void updateActionPanelState() {
		// Without manage permission nothing changes and the panel stays hidden; with it,
		// visibility follows the pointer.
		if (Permissions.canManageTags()) {
			if (mouseOver) {
				enableActionPanel();
			} else {
				actionsPanel.setVisible(false);
			}
		}
	}
}
