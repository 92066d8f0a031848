/*
 * Renders a table column of the VMs a service is installed on: the first name inline, the rest
 * behind an "N more" link whose hover shows a popup list. Each rendered row is wrapped in a div
 * whose id comes from a static counter. After each render, a deferred pass measures those divs and
 * reports the widest through the abstract onSizeChanged. The hover handlers reach Java through two
 * global window functions that exportJsMethods installs, so the column constructed last receives
 * all hover events.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CAgentService;

import java.util.ArrayList;
import java.util.List;

public abstract class InstalledVmsColumn extends Column<CAgentService, SafeHtml> {
	private ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private final static int DISPLAYED_ELEMENTS = 1;
	private static final String MORE_PACKAGES_ID_SEPARATOR = ",";
	private final PopupPanel detailsPopup = new PopupPanel(true, false);
	/**
	 * Static and incremented for each rendered row with a VM array, across all instances; nothing
	 * shown resets it, so updateSizes scans every id issued so far.
	 */
	private static int divNumber = 0;
	private final static String DIV_NAME = "installed_vms_main_div";
	private static final int WIDTH_RESERVE = 15;
	private static final int MIN_WIDTH = 50;
	/**
	 * Static and shared by all instances; onSizeChanged fires only when the measured width differs
	 * from this value.
	 */
	private static int lastMaxValue = 0;

	public InstalledVmsColumn(Cell<SafeHtml> cell) {
		super(cell);
		exportJsMethods(this);
	}

	@Override
	public SafeHtml getValue(CAgentService object) {
		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		String[] vms = object.getInstalledVms();
		StringBuilder moreVms = null;
		int counter = 0;
		if (vms != null) {
			sb.appendHtmlConstant("<div id=\"" + DIV_NAME + divNumber + "\" class=\"agents\">");
			divNumber++;
			for (String vm : vms) {
				if (vm != null) {
					counter++;
					// With one displayed element, the first non-null name is shown and the others
					// are collected as a comma-separated string.
					if (counter <= DISPLAYED_ELEMENTS) {
						sb.appendHtmlConstant("<span class=\"icon icon20\">");
						sb.appendEscaped(vm);
						sb.appendHtmlConstant("</span>");
					} else {
						if (moreVms == null) {
							moreVms = new StringBuilder();
						} else {
							moreVms.append(MORE_PACKAGES_ID_SEPARATOR);
						}
						moreVms.append(vm);
					}
				}
			}
			if ((vms.length > DISPLAYED_ELEMENTS) && (moreVms != null)) {
				// For example, vms [a, b, c] with 5 installations gives "b,c,..." and a "4 more"
				// link, because the count comes from getInstallations and not from the array
				// length.
				if (object.getInstallations() > vms.length) {
					moreVms.append(MORE_PACKAGES_ID_SEPARATOR);
					moreVms.append("...");
				}
				// escape for the JS string literal, then for the HTML attribute
				String moreVmsArgument = SafeHtmlUtils.htmlEscape(
						moreVms.toString().replace("\\", "\\\\").replace("'", "\\'"));
				sb.appendHtmlConstant("<div class=\"more\" "
						+ "onmouseover=\"javascript:mouseOverMoreVms('" + moreVmsArgument
						+ "',this);\" onmouseout=\"javascript:mouseOutVmsElement(this)\"><a>"
						+ (object.getInstallations() - DISPLAYED_ELEMENTS) + " " + messages.baseMoreResults()
						+ "</a></div>");
			}
			sb.appendHtmlConstant("</div>");
		}

		// once the cell has been rendered, measure the divs and report the widest via onSizeChanged
		updateSizes();

		return sb.toSafeHtml();
	}

	private void updateSizes() {
		// The counter is copied now, so the deferred pass checks only the ids that existed when
		// this cell rendered.
		final int count = divNumber;
		Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
			@Override
			public void execute() {
				int maxValue = 0;
				for (int i = 0; i < count; i++) {
					Element div = DOM.getElementById(DIV_NAME + i);
					if (null != div) {
						int width = div.getOffsetWidth();
						if (width > maxValue) {
							maxValue = width;
						}
					}
				}

				// For example, a widest div of 30 px is raised to 50 and reported as 65 after
				// WIDTH_RESERVE is added.
				if (maxValue < MIN_WIDTH) {
					maxValue = MIN_WIDTH;
				}

				if (maxValue != lastMaxValue) {
					lastMaxValue = maxValue;
					onSizeChanged(maxValue + WIDTH_RESERVE);
				}
			}
		});
	}

	protected abstract void onSizeChanged(int width);

	@SuppressWarnings("unused")
	// called by window.mouseOverMoreVms
	private void mouseOverMoreVms(String vmsStr, final Element element) {
		if (!Strings.isNullOrEmpty(vmsStr)) {
			List<String> vms = new ArrayList<>();
			// The string is split on commas, so a trailing "..." becomes its own list item in the
			// popup.
			for (String vm : Splitter.on(MORE_PACKAGES_ID_SEPARATOR).split(vmsStr)) {
				vms.add(vm);
			}

			if (vms.size() > 0) {
				detailsPopup.setWidget(getMoreVmsPopup(vms));
				detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
				detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
					@Override
					public void setPosition(int offsetWidth, int offsetHeight) {
						// Places the popup 50 px to the right of and 25 px below the hovered
						// element's top-left corner.
						detailsPopup.setPopupPosition(element.getAbsoluteLeft() + 50, element.getAbsoluteTop() + 25);
					}
				});
			}
		}
	}

	@SuppressWarnings("unused")
	// called by window.mouseOutVmsElement
	private void mouseOutVmsElement() {
		detailsPopup.hide();
	}

	// native methods
	public native void exportJsMethods(InstalledVmsColumn column)/*-{
		$wnd.mouseOverMoreVms = function(vmsStr, element) {
			column.@com.branovia.vmanage.server.client.modules.library.packagemanagement.InstalledVmsColumn::mouseOverMoreVms(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(vmsStr, element);
		};
		$wnd.mouseOutVmsElement = function() {
			column.@com.branovia.vmanage.server.client.modules.library.packagemanagement.InstalledVmsColumn::mouseOutVmsElement()();
		};
	}-*/;

	private Widget getMoreVmsPopup(List<String> vms) {
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		builder.appendHtmlConstant("<div class=\"more_drop\"><div class=\"more_drop_tail\">&nbsp;</div><ul class=\"list\">");
		for (String vm : vms) {
			builder.appendHtmlConstant("<li><span class=\"icon icon20\">");
			builder.appendEscaped(vm);
			builder.appendHtmlConstant("</span></li>");
		}
		builder.appendHtmlConstant("</ul></div>");
		return new HTML(builder.toSafeHtml());
	}
}
