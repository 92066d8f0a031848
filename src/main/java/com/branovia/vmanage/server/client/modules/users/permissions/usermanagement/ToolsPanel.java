/*
 * Shows a paged table of tools, each row with a checkbox cell and an icon-and-name cell, and
 * grants or revokes a tool for the edited entry's user when the checkbox is clicked. The
 * constructor binds the table and pager, then fetches the tools asynchronously; the columns and
 * the data provider are created only when the list arrives. Checkbox state and clicks both look up
 * a new CToolPermission that carries only the tool name in the user's tool permissions, so
 * matching depends on how CToolPermission compares. configure must store the entry before rows
 * render or are clicked.
 */
package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

import com.google.gwt.cell.client.SafeHtmlCell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.ClickableCell;
import com.branovia.vmanage.server.client.widgets.BranoviaSimplePager;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ToolsPanel extends Composite {

	interface Binder extends UiBinder<Widget, ToolsPanel> {}	
	private static final Binder binder = GWT.create(Binder.class);
	/**
	 * Ten rows per pager page.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;
	private static final int AGENT_COLUMN_WIDTH = 300;
	private static final int SELECT_COLUMN_WIDTH = 15;

	@UiField(provided = true) CellTable<CToolPermission> table;
	@UiField BranoviaSimplePager pager;
	/**
	 * Filled once from the service result; it backs the data provider created in createColumns.
	 */
	private List<CToolPermission> toolModel = new ArrayList<>();
	private PermissionTableEntry permissionTableEntry;

	public ToolsPanel() {
		// The table must exist before createAndBindUi, because it is a provided field.
		table = new StylefreeCellTable<>();
		initWidget(binder.createAndBindUi(this));
		table.setPageSize(DEFAULT_PAGE_SIZE);
		pager.setDisplay(table);
		loadAgents();
	}

	private void loadAgents() {
		GwtServiceAsync service = GinInjector.INSTANCE.getService();
		// Only success is handled here; failures go to DefaultAsyncCallback's own handling.
		service.getToolsPermission(new DefaultAsyncCallback<Collection<CToolPermission>>() {
			
			@Override
			public void onSuccess(Collection<CToolPermission> result) {
				for (CToolPermission toolPermission : result) {
					toolModel.add(toolPermission);
				}
				// The table has no columns until this point, and the tools are fetched only once,
				// from the constructor.
				createColumns();
			}
		});
	}
	
	public void redrawTable() {
		table.redraw();
	}

	private void createColumns() {
		IdentityColumn<CToolPermission> selectColumn =
				new IdentityColumn<>(new ClickableCell<CToolPermission>(new LabeledCheckboxRenderer()) {
					@Override
					public void onClick(CToolPermission toolPermission) {
						// Clicks on inherited tools are ignored. Otherwise the tool is removed if
						// present, or added as not inherited. A redraw then updates the checkbox
						// image.
						if(!GinInjector.INSTANCE.getUserManagementController().isInherited(toolPermission.getToolName())) {
							CToolPermission cToolPermission = new CToolPermission().setToolName(toolPermission.getToolName());
							if (permissionTableEntry.getUser().getToolPermissions().contains(cToolPermission)) {
								permissionTableEntry.getUser().getToolPermissions().remove(cToolPermission);
							} else {
								permissionTableEntry.getUser().getToolPermissions().add(new CToolPermission().setToolName(toolPermission.getToolName()).setInherited(false));						
							}
							table.redraw();
						}
					}
				});

		table.addColumn(selectColumn);
		table.setColumnWidth(selectColumn, SELECT_COLUMN_WIDTH, Style.Unit.PX);

		Column<CToolPermission, SafeHtml> agentColumn =
				new Column<CToolPermission, SafeHtml>(new SafeHtmlCell()) {
					@Override 
					public SafeHtml getValue(CToolPermission agent) { 
						SafeHtmlBuilder sb = new SafeHtmlBuilder();
						// The icon path is inserted as an HTML constant; only the display name
						// goes through escaping.
						sb.appendHtmlConstant("<span class=\"icon icon20\"><img src=\"" + ImagesRegistry.getToolIcon(agent.getToolName()) + "\" alt=\"icon\" height=\"20\" width=\"20\">");
						sb.appendEscaped(agent.getDisplayName());
						sb.appendHtmlConstant("</span>");
						return sb.toSafeHtml(); 
					}
				};

		table.addColumn(agentColumn);
		table.setColumnWidth(agentColumn, AGENT_COLUMN_WIDTH, Style.Unit.PX);

		ListDataProvider<CToolPermission> dataProvider = new ListDataProvider<>();
		dataProvider.setList(toolModel);
		dataProvider.addDataDisplay(table);
		table.setWidth("100%");
	}

	private class LabeledCheckboxRenderer implements SafeHtmlRenderer<CToolPermission> {

		@Override
		public SafeHtml render(CToolPermission toolPermission) {
			// The element id comes from the lowercased display name, passed through escapeDomId.
			String id = MainLayout.escapeDomId("userPopup_tools_" + toolPermission.getDisplayName().toLowerCase());
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			// Administrators and inherited tools get a checked, disabled native checkbox. All
			// other rows get an image that reflects the entry's current grant and is toggled by
			// the cell click.
			if(GinInjector.INSTANCE.getUserManagementController().isAdministrator() || GinInjector.INSTANCE.getUserManagementController().isInherited(toolPermission.getToolName())) {
				sb.appendHtmlConstant("<input type='checkbox' checked disabled id=\"" + id + "\"/>");
			} else {
				sb.appendHtmlConstant("<img class=\"" 
						+ UsersResources.INSTANCE.css().checkBoxPadding() 
						+ "\" src=\"" + calcImgSrc(toolPermission.getToolName()) 
						+ "\" id=\"" + id + "\"/>");
			}
			return sb.toSafeHtml();
		}

		/**
		 * Delegates to the single-argument render so both paths produce the same markup.
		 */
		@Override
		public void render(CToolPermission object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}
	}

	/**
	 * Returns the checked image when the user's tool permissions contain an entry for this tool
	 * name, and the unchecked image otherwise.
	 */
	private String calcImgSrc(String toolName) {
		String img;
		if (permissionTableEntry.getUser().getToolPermissions().contains(new CToolPermission().setToolName(toolName))) {
			img = "img/checkbox-checked.png";
		} else {
			img = "img/checkbox-unchecked.png";
		}
		return img;
	}


	/**
	 * Only stores the entry and does not redraw; redrawTable re-renders the cells against it.
	 */
	public void configure(PermissionTableEntry permissionTableEntry) {
		this.permissionTableEntry = permissionTableEntry;
	}
}
