/*
 * Renders the smart-group menu: the existing editable groups, plus a small form for creating a new
 * group from the current filters. It makes no service calls itself and passes every create,
 * rename, remove and filter-label request to the DGHandler given to setHandler. setSmartGroups
 * resets the form to its collapsed state and rebuilds the rows, one view and one hidden rename
 * widget per editable group. The create form opens only when the handler's canCreateGroupNow
 * allows it, and Enter in the name box submits just like the Add button.
 */
package com.branovia.vmanage.server.client.modules.servers.smartgroups;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.List;

public class SmartGroupsContent extends Composite {

	/**
	 * Carriage-return character code, compared with KeyPressEvent.getCharCode so that Enter in the
	 * name box submits the form.
	 */
	private static final int ENTER_KEY = 13;

	private static final String DEBUG_ID_PREFIX = "serversTab_manageSmartGroups_menu_";

	private static ManagerMessages messages = GinInjector.INSTANCE
			.getMessages();

	interface MyUiBinder extends UiBinder<Widget, SmartGroupsContent> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Callbacks used for every user action on this widget; the implementation decides what each
	 * action does.
	 */
	public interface DGHandler {
		void removeGroup(CSmartGroup sm);

		void renameGroup(CSmartGroup dg, String newName);

		void createGroup(String name);

		String getFilterName(String columnKey);

		boolean canCreateGroupNow();
	}

	@UiField
	HTMLPanel startAddingPanel;

	@UiField
	Anchor startAdding;

	@UiField
	HTMLPanel addingPanel;

	@UiField
	Image cancel;

	@UiField
	TextBox name;

	@UiField
	Button add;

	@UiField
	HTMLPanel groups;

	/**
	 * Null until setHandler runs; the create, rename, remove and filter-label paths check for null
	 * before using it.
	 */
	private DGHandler dgHandler;

	public SmartGroupsContent() {
		initWidget(uiBinder.createAndBindUi(this));
		setDebugIds();
	}

	private void setDebugIds() {
		MainLayout.setDebugId(startAdding, DEBUG_ID_PREFIX + "startAdding");
		MainLayout.setDebugId(name, DEBUG_ID_PREFIX + "nameText");
		MainLayout.setDebugId(add, DEBUG_ID_PREFIX + "addName");
	}

	/**
	 * All listeners are registered here and not in the constructor, so the controls do nothing
	 * until this is called, and each call adds another set of listeners.
	 */
	public void setHandler(final DGHandler dgHandler) {
		this.dgHandler = dgHandler;

		startAdding.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				if (SmartGroupsContent.this.dgHandler.canCreateGroupNow()) {
					startAddingPanel.setVisible(false);
					addingPanel.setVisible(true);
					name.setFocus(true);
				} else {
					// The form stays closed when the handler reports that nothing can be created,
					// and the empty-group message is shown instead.
					new ErrorDialog(messages.smartGroupCantCreateEmpty())
							.center();
				}
			}
		});

		cancel.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Cancel only swaps the panels back, so any typed text stays in the box until
				// clearInput runs.
				startAddingPanel.setVisible(true);
				addingPanel.setVisible(false);
			}
		});

		add.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				createGroupIfTextIsValid();
			}
		});

		name.addKeyPressHandler(new KeyPressHandler() {
			@Override
			public void onKeyPress(KeyPressEvent event) {
				if (event.getCharCode() == ENTER_KEY) {
					createGroupIfTextIsValid();
				}
			}
		});
	}

	/**
	 * Submits the trimmed text: "  web  " is sent as "web", and empty or whitespace-only text
	 * sends nothing. The box is not cleared here; the handler calls clearInput.
	 */
	private void createGroupIfTextIsValid() {
		if (name.getText() != null && !name.getText().trim().isEmpty()
				&& dgHandler != null) {
			dgHandler.createGroup(name.getText().trim());
		}
	}

	/**
	 * A null list would throw in the loop. Groups that are not editable get no row, because addRow
	 * skips them.
	 */
	public void setSmartGroups(List<CSmartGroup> smlist) {
		startAddingPanel.setVisible(true);
		addingPanel.setVisible(false);
		groups.clear();
		for (CSmartGroup dg : smlist) {
			addRow(dg);
		}
	}

	/**
	 * Adds two sibling widgets per editable group to the groups panel: the view, which starts
	 * visible, and the rename widget, which starts hidden. The rename widget's onCancel switches
	 * back to the view.
	 */
	private void addRow(final CSmartGroup sm) {
		if (sm.isEditable()) {
			final SmartGroupView content = new SmartGroupView(sm);
			final SmartGroupRename rename = new SmartGroupRename(sm.getName());
			rename.setHandler(new SmartGroupRename.RenameHandler() {
				@Override
				public void onRename(String newName) {
					// A rename is ignored when the new name is blank or equals the current name
					// after trimming, so renaming "db" to " db " sends nothing.
					if (newName != null && !newName.trim().isEmpty()
							&& !newName.trim().equals(sm.getName().trim())
							&& SmartGroupsContent.this.dgHandler != null) {
						SmartGroupsContent.this.dgHandler.renameGroup(sm,
								newName.trim());
					}
				}

				@Override
				public void onCancel() {
					content.setVisible(true);
					rename.setVisible(false);
				}
			});

			content.setRemoveHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					if (SmartGroupsContent.this.dgHandler != null) {
						SmartGroupsContent.this.dgHandler.removeGroup(sm);
					}
				}
			});
			// Filter labels are looked up through the handler, and an empty string is returned
			// while no handler is set.
			content.setFilters(sm.getFilters(), new SmartGroupView.FilterName() {
				@Override
				public String getNameByKey(String key) {
					if (SmartGroupsContent.this.dgHandler != null) {
						return SmartGroupsContent.this.dgHandler
								.getFilterName(key);
					}
					return "";
				}
			});
			groups.add(content);
			groups.add(rename);
			content.setVisible(true);
			rename.setVisible(false);
		}
	}

	/**
	 * Called by the controller after each create, rename or remove request.
	 */
	public void clearInput() {
		name.setText("");
	}

}
