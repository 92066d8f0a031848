/*
 * Table cell that shows, for the agent in its row, the selected service from a per-tool option
 * list, and opens a filterable service picker in a popup when the user types in it or clicks it.
 * The cell writes plain HTML whose inline event attributes call global JavaScript functions.
 * exportJsMethods registers those functions and this cell in a window-level map under a random
 * number, and each function looks the cell up by that number and calls back into its Java methods.
 * setOptions must run before the picker opens, since it builds the PackageSelector that every
 * popup reuses.
 */
package com.branovia.vmanage.server.client.widgets;

import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.gwt.cell.client.AbstractInputCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Random;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.modules.library.commands.CreateAgentConfigCommand;
import com.branovia.vmanage.server.client.modules.library.packagemanagement.PackageSelector;
import com.branovia.vmanage.server.shared.Tool;

import java.util.List;

/**
 * A cell that will pop up a Popup panel containing a Service selector when clicked
 *
 */
public abstract class AppSelectionCell extends AbstractInputCell<String, String> {

	/**
	 * Service names per tool; null until setOptions is called, and while null every row renders as
	 * having no service.
	 */
	private ArrayListMultimap<Tool, String> options;
	/**
	 * Set together with options in setOptions, so a non-null options map means this is set too.
	 */
	private PackageSelector packageSelector;
	private String packageSelectionStyle = "package_selection";
	private String optionsStyle;
	private static final String HAS_BORDER_STYLE = "has_border";
	/**
	 * Key under which this cell is registered in window.appSelectionCells and which the rendered
	 * HTML passes back to the global functions; it comes from Random.nextInt.
	 */
	private Integer jsIdentifier = getUniqueIdentifier();

	public AppSelectionCell(String packageSelectionStyle) {
		this(packageSelectionStyle, "package_selection_menu_item"); //$NON-NLS-1$
	}

	public AppSelectionCell(String packageSelectionStyle, String optionsStyle) {
		super();
		this.packageSelectionStyle = packageSelectionStyle;
		this.optionsStyle = optionsStyle;
		exportJsMethods(this, jsIdentifier);
	}

	public void setOptions(ArrayListMultimap<Tool, String> options) {
		this.options = options;
		packageSelector = new PackageSelector(options, optionsStyle);
	}

	@Override
	public void render(Cell.Context context, String value, SafeHtmlBuilder sb) {

		// The row key must be a CVAgent, since it is cast without a check to find the row's tool.
		Object key = context.getKey();
		CVAgent cvAgent = (CVAgent) key;
		Tool tool = cvAgent.getTool();

		List<String> values = null;

		if (null != options) {
			values = options.get(tool);
		}

		// Unset options, a tool with no entry and an empty list all give the no-service text;
		// users who may manage the library also get a link that calls createPackage for this tool.
		if (values == null || values.isEmpty()) {

			// No service available
			sb.appendHtmlConstant("<span class=\"" + "no_package" + "\">No service available </span>"); //$NON-NLS-1$ //$NON-NLS-2$
			if (Permissions.canManageLibrary()) {
				sb.appendHtmlConstant("<a onmouseup=\"javascript:createPackage('" + toJsStringAttribute(Tool.toId(tool)) + "', " + jsIdentifier + ")\">Create service</a>");//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
		} else {
			// Starts from the raw value, or an empty string when there is none; when the selector
			// finds the value for this tool, the name at that index in the option list is shown
			// instead.
			String selectedPackageName = Strings.nullToEmpty(value);
			if (null != value) {
				int selectedIndex = packageSelector.getSelectedIndex(tool, value);
				if (-1 != selectedIndex) {
					selectedPackageName = values.get(selectedIndex);
				}
			}
			if (!options.get(tool).isEmpty()) {
			// The outer div carries the inline handlers: hovering toggles the border style, and
			// key-up or mouse-up opens the picker for this tool's id.
			sb.appendHtmlConstant("<div "
					+ "class=\"" + packageSelectionStyle  + "\" " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ "title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(value))  + "\" "
					+ "style=\"height:20px\" "
					+ "onmouseover=\"javascript:mouseOver(this, " + jsIdentifier + ");\" "
					+ "onmouseout=\"javascript:mouseOut(this, " + jsIdentifier + ");\" "
					+ "onkeyup=\"javascript:keyUp('" + toJsStringAttribute(Tool.toId(tool)) + "', this, "+ jsIdentifier + ");\" "
					+ "onmouseup=\"javascript:mouseUp('" + toJsStringAttribute(Tool.toId(tool)) + "', this, " + jsIdentifier + ")\""
					+ ">"); //$NON-NLS-1$
			sb.appendHtmlConstant("<div class=\"search_input\" style=\"width:100%;height:20px;padding:0 30px 0 30px;box-sizing:border-box;-moz-box-sizing:border-box\">"); //$NON-NLS-1$
			sb.appendHtmlConstant("<input "
					+ "id=\"management_services_search_input_" + SafeHtmlUtils.htmlEscape(tool.getName() + "_" + tool.getVersion()) + "\" " 
					+ "class=\"gwt-TextBox\" "
					+ "type=\"text\" "
					+ "value=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(selectedPackageName)) + "\" " 
					+ "style=\"width:100%;height:20px\">"); // close input//$NON-NLS-1$
			sb.appendHtmlConstant("</div>" //$NON-NLS-1$
					+ "<span id=\"management_services_dropdown_list_" + SafeHtmlUtils.htmlEscape(String.valueOf(tool.getName())) + "\" class=\"" + "package_selection_down\" style=\"top:3px\">" + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + "</span></div>");
		}
		}
	}

	/**
	 * Runs in the constructor; every instance reassigns the same global functions, which is
	 * harmless because each one dispatches on the identifier passed from the HTML and returns
	 * without doing anything when no cell is registered under it.
	 */
	public native void exportJsMethods(AppSelectionCell selectionCell, Integer jsIdentifier) /*-{
	// several cells may be on the page; each one registers itself under its own identifier
	if (!$wnd.appSelectionCells) {
		$wnd.appSelectionCells = {};
	}
	$wnd.appSelectionCells[jsIdentifier.@java.lang.Integer::intValue()()] = selectionCell;

	$wnd.keyUp = function(agentId, divElement, jsIdentifier1) {
		var cell = $wnd.appSelectionCells[jsIdentifier1];
		if (!cell) {
			return;
		}
		cell.@com.branovia.vmanage.server.client.widgets.AppSelectionCell::keyUp(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(agentId, divElement);
	}

	$wnd.mouseUp = function(agentId, divElement, jsIdentifier1) {
		var cell = $wnd.appSelectionCells[jsIdentifier1];
		if (!cell) {
			return;
		}
		cell.@com.branovia.vmanage.server.client.widgets.AppSelectionCell::mouseUp(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(agentId, divElement);
	}

	$wnd.mouseOver = function(divElement, jsIdentifier1) {
		var cell = $wnd.appSelectionCells[jsIdentifier1];
		if (!cell) {
			return;
		}
		cell.@com.branovia.vmanage.server.client.widgets.AppSelectionCell::mouseOver(Lcom/google/gwt/dom/client/Element;)(divElement);
	}
	$wnd.mouseOut = function(divElement, jsIdentifier1) {
		var cell = $wnd.appSelectionCells[jsIdentifier1];
		if (!cell) {
			return;
		}
		cell.@com.branovia.vmanage.server.client.widgets.AppSelectionCell::mouseOut(Lcom/google/gwt/dom/client/Element;)(divElement);
	}
	$wnd.createPackage = function(agentId, jsIdentifier1) {
		var cell = $wnd.appSelectionCells[jsIdentifier1];
		if (!cell) {
			return;
		}
		var agentIdString = agentId;
		cell.@com.branovia.vmanage.server.client.widgets.AppSelectionCell::createPackage(Ljava/lang/String;)(agentIdString);
	}
}-*/;

	/**
	 * keyUp and mouseUp both read the current text of the first input inside the cell's div and
	 * use it as the picker's filter.
	 */
	public void keyUp(final String agentId, final Element element) {
		NodeList<Element> input = element.getElementsByTagName("Input"); //$NON-NLS-1$
		InputElement item = (InputElement) input.getItem(0);
		String filter = item.getValue();
		showPopup(agentId, element, filter);
	}

	public void mouseUp(final String agentId, final Element element) {
		NodeList<Element> input = element.getElementsByTagName("Input"); //$NON-NLS-1$
		InputElement item = (InputElement) input.getItem(0);
		String filter = item.getValue();
		showPopup(agentId, element, filter);
	}

	/**
	 * A new popup is built on each call while packageSelector is shared, so its selection listener
	 * is replaced each time and reports only to the newest popup.
	 */
	private void showPopup(final String agentId, final Element element, final String filter) {

		final PopupPanel popupPanel = new HideOnEscapePopup();
		final Tool tool = Tool.getAgentfromIdWithoutDisplayName(agentId);

		packageSelector.setSelectionListener(new PackageSelector.SelectionListener() {

			@Override
			public void onValueSelected(String value) {
				// Hides the popup first, then refreshes the table, then reports the choice to the
				// subclass.
				popupPanel.hide();
				updateTable();
				onSelectionChanged(tool, value);
			}

			@Override
			public void onValueDeleted() {
				onSelectionDeleted(tool);
			}
		});

		// and apply filter
		packageSelector.setAgentId(tool, filter);

		popupPanel.setWidget(packageSelector);
		// The picker matches the cell's width and the popup sits directly under the cell, one
		// pixel to the left; the border style stays on the cell until the popup closes.
		packageSelector.setWidth(element.getOffsetWidth() + "px"); //$NON-NLS-1$
		popupPanel.addStyleName(CommonResources.INSTANCE.css().standardPopup());
		// add "active" style to the element over which the popup panel is shown
		element.setClassName(packageSelectionStyle + " " + HAS_BORDER_STYLE);
		popupPanel.addCloseHandler(new CloseHandler<PopupPanel>() {

			@Override
			public void onClose(CloseEvent<PopupPanel> event) {
				element.setClassName(packageSelectionStyle);
			}
		});
		popupPanel.setPopupPosition(element.getAbsoluteLeft()-1, element.getAbsoluteTop() + element.getOffsetHeight());
		if (null != tool) {
			MainLayout.setDebugId(popupPanel, "managementServices_popup_" + tool.getDisplayName());
		}
		popupPanel.show();
	}

	public void mouseOver(Element element) {
		element.setClassName(packageSelectionStyle + " " + HAS_BORDER_STYLE);
	}
	public void mouseOut(Element element) {
		element.setClassName(packageSelectionStyle);
	}

	/**
	 * Finds the agent for the tool id through the table controller and, if there is one, schedules
	 * the create-config command with scheduleFinally so it runs after the current event handling
	 * code.
	 */
	public void createPackage(final String agentId) {
		Tool tool = Tool.getAgentfromIdWithoutDisplayName(agentId);
		CVAgent cAgent = GinInjector.INSTANCE.getVmsTableController().getAgent(tool);
		if (null != cAgent) {
			Scheduler.get().scheduleFinally(new CreateAgentConfigCommand(cAgent));
		}
	}

	protected abstract void updateTable();

	protected abstract void onSelectionChanged(Tool tool, String packageName);

	protected abstract void onSelectionDeleted(Tool tool);

	private static Integer getUniqueIdentifier() {
		return Random.nextInt();
	}

	/**
	 * Escapes for a single-quoted JavaScript string and then for an HTML attribute: a'b becomes
	 * a\'b, then a\&#39;b in the markup, which the browser decodes back to a\'b so the script sees
	 * a'b. A null value becomes the text null.
	 */
	private static String toJsStringAttribute(String value) {
		String js = String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		return SafeHtmlUtils.htmlEscape(js);
	}
	
	/**
	 * Auto-hiding, non-modal popup that also closes on Escape.
	 */
	private class HideOnEscapePopup extends PopupPanel {
		HideOnEscapePopup() {
			super(true, false);
		}

		@Override
		protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
			super.onPreviewNativeEvent(event);
			switch (event.getTypeInt()) {

			case Event.ONKEYDOWN:
				if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
					hide();
				}

				break;
			}
		}
	}

}
