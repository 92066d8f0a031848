/*
 * Renders a VM's tags as one HTML cell. It fits as many colored tag chips as the configured column
 * width allows and collapses the rest into a hover label whose tooltip lists every tag. Inline
 * onmouseover, onmouseout and onmousedown attributes in that HTML call global window functions
 * installed by exportJsMethods, which route back into this column instance. A delete click ends in
 * the subclass's onTagDelete, and every cell of the column shares one popup.
 */
package com.branovia.vmanage.server.client.modules.servers.tags;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.dom.client.Element;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.branovia.model.shared.TagSource;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.StyleNamesRegistry;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CVm;

import java.util.Set;

public abstract class TagColumn extends Column<CVm, SafeHtml> {
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();
	private static final int PERCENTS_COUNT = 100;
	private static final int GUARANTEED_PERCENTS_COUNT_FOR_TAGS = 20;

	private static final int TAG_NORMAL_WIDTH = 75;
	private static int DEFAULT_MAX_TAGS_COUNT = 1;
	private static final int ALL_LABEL_WIDTH = 35;
	private static final int RESSERVE_SPACE = 34;

	private static final String TAG_NAME_SPLITTER = ";#;%^";

	public TagColumn(Cell<SafeHtml> cell, CColumnConfiguration<CVm> config) {
		super(cell);

		// Installs global functions on the window; each new column overwrites them, so the most
		// recently constructed TagColumn receives every inline call.
		exportJsMethods(this);
		
		this.config = config;
	}

	private CColumnConfiguration<CVm> config;

	@Override
	public SafeHtml getValue(CVm object) {
		// One chip per 75 px of column width, with at least one: a 200 px column shows 2, and a 50
		// px column still shows 1.
		int maxDisplayedCount = config.getWidth() / TAG_NORMAL_WIDTH;
		if (maxDisplayedCount < DEFAULT_MAX_TAGS_COUNT) {
			maxDisplayedCount = DEFAULT_MAX_TAGS_COUNT;
		}

		SafeHtmlBuilder sb = new SafeHtmlBuilder();
		Set<CTag> tags = object.getTags();
		int counter = 0;
		int tagsDisplayedCount = tags.size() < maxDisplayedCount ? tags.size() : maxDisplayedCount;
		// Reserves room for each chip's icon and margin, plus the more-tags label when tags
		// overflow; with 3 tags and 2 shown this is 34*2+35 = 103 px.
		int rightMargin = RESSERVE_SPACE * tagsDisplayedCount;
		if (tags.size() > maxDisplayedCount) {
			rightMargin += ALL_LABEL_WIDTH;
		}
		sb.appendHtmlConstant("<span style=\"display: block; position: relative;"
				+ " margin-right: " + rightMargin + "px;\">");

		StringBuilder moreTooltipText = new StringBuilder();
		for (CTag e : tags) {
			// Tags are taken in the set's iteration order; the first tag past the limit switches
			// to the more-tags label and the loop stops.
			if (++counter <= maxDisplayedCount) {
				String tagInnerStyle = "margin: 0 13px -4px 0;"
						+ " padding-left:4px;"
						+ " display: inline-block;"
						+ " max-width: " + getWidthPctForTag(tags, e, tagsDisplayedCount) + "%;"
						+ " overflow: hidden; //zoom:1;"
						+ " text-overflow: ellipsis;"
						+ " font-weight: bold;";
				sb.appendHtmlConstant("<span class=\"tag_inner_base " + StyleNamesRegistry.getVmTagStyleName(e.getTagColor()) + "\">");
				// The name is HTML-escaped for both the title and the text, since it is appended
				// as constant HTML.
				sb.appendHtmlConstant("<span style=\"" + tagInnerStyle + "\" title=\"" + SafeHtmlUtils.htmlEscape(e.getName())
						+ "\">" + SafeHtmlUtils.htmlEscape(e.getName()) + "</span>");
                // Only tags with source BRANOVIA get a delete icon.
                if (TagSource.BRANOVIA.equals(e.getSource())) {
                    // Ids are inserted as they are; names pass through escapeJsArgument because
                    // they sit inside single-quoted JS strings within a double-quoted attribute.
                    sb.appendHtmlConstant("<img src=\"style/x.png\" class=\"vm_tag_delete\"" + " onmousedown=\"javascript:mouseDownTag('"
                            + object.getId() + "', '" + e.getId() + "', '" + escapeJsArgument(object.getName()) + "', '"
                            + escapeJsArgument(e.getName()) + "');\"></img>");
                }
				sb.appendHtmlConstant("</span>");
			} else {
				moreTooltipText.setLength(0);
				// The tooltip text lists all tags, displayed ones included, each HTML-escaped and
				// followed by the separator so mouseOverMoreTags can split them again.
				for (CTag tag : tags) {
					moreTooltipText.append(SafeHtmlUtils.htmlEscape(tag.getName())).append(TAG_NAME_SPLITTER);	
				}
				
				sb.appendHtmlConstant("<span onmouseover=\"javascript:mouseOverMoreTags('");	
				sb.appendHtmlConstant(escapeJsArgument(moreTooltipText.toString()));
				sb.appendHtmlConstant("', this);\"");
				sb.appendHtmlConstant(" onmouseout=\"javascript:mouseOutMoreTags(this)\">");
				sb.appendHtmlConstant("<a class=\"cursor_default\">");
				sb.appendHtmlConstant(messages.controllersAllTags() + "</a></span>");
				break;
			}
		}

		sb.appendHtmlConstant("</span>");
		return sb.toSafeHtml();
	}

	// Makes a value safe to place inside a single-quoted JS string within an HTML attribute
	private static String escapeJsArgument(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped, so an existing backslash cannot
		// cancel the added one; HTML escaping then protects the attribute, and the browser decodes
		// it before the JS runs.
		return SafeHtmlUtils.htmlEscape(value.replace("\\", "\\\\").replace("'", "\\'"));
	}

	/**
	 * Splits the width: 20% is shared equally among shown chips and 80% by name length. With web
	 * (3) and database (8) shown, web gets 10 + 80*3/11 = 31% and database gets 10 + 80*8/11 =
	 * 68%, truncated to int.
	 */
	private int getWidthPctForTag(Set<CTag> tags, CTag tag, int tagsDisplayedCount) {
		final double staticPercents = (double) GUARANTEED_PERCENTS_COUNT_FOR_TAGS / tagsDisplayedCount;
		final int dynamicPercents = PERCENTS_COUNT - GUARANTEED_PERCENTS_COUNT_FOR_TAGS;
		
		return (int) (staticPercents + dynamicPercents * getTagPortion(tags, tag, tagsDisplayedCount));
	}

	/**
	 * Sums the lengths of only the first tagsDisplayedCount names in iteration order, the same
	 * ones getValue renders.
	 */
	private double getTagPortion(Set<CTag> tags, CTag tag, int tagsDisplayedCount) {
		double fullLength = 0;
		int counter = 0;
		for (CTag e : tags) {
			if (++counter > tagsDisplayedCount) {
				break;
			}

			fullLength += e.getName().length();
		}

		return tag.getName().length() / fullLength;
	}

	/**
	 * An auto-hiding, non-modal popup reused by every hover; each hover replaces its content.
	 */
	private final PopupPanel detailsPopup = new PopupPanel(true, false);

	protected abstract void onTagDelete(Long vmId, String vmName, Long tagId, String tagName);

	private native void exportJsMethods(TagColumn column) /*-{
		$wnd.mouseOverMoreTags = function(tagNames, element) {
			column.@com.branovia.vmanage.server.client.modules.servers.tags.TagColumn::mouseOverMoreTags(Ljava/lang/String;Lcom/google/gwt/dom/client/Element;)(tagNames, element);
		}
		
		$wnd.mouseOutMoreTags = function() {
			column.@com.branovia.vmanage.server.client.modules.servers.tags.TagColumn::mouseOutMoreTags()();
		}
		
		$wnd.mouseDownTag = function(vmId, tagId, vmName, tagName) {
			column.@com.branovia.vmanage.server.client.modules.servers.tags.TagColumn::mouseDownTag(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)(vmId, tagId, vmName, tagName);
		}
	}-*/;
	
	/**
	 * Ignores calls with an empty or missing id; otherwise parses both ids back to Long before
	 * delegating.
	 */
	private void mouseDownTag(String vmId, String tagId, String vmName, String tagName) {
		if (!Strings.isNullOrEmpty(vmId) && !Strings.isNullOrEmpty(tagId)) {
			onTagDelete(Long.valueOf(vmId), vmName, Long.valueOf(tagId), tagName);
		}
	}
	
	private void mouseOverMoreTags(String tagNames, final Element element) {
		StringBuilder builder = new StringBuilder();
		builder.append("<div class=\"min_width\"><ul>");
		// Empty pieces, such as the one after the trailing separator, are skipped; names were
		// HTML-escaped when the tooltip text was built, so they are appended as they are.
		for(String name : Splitter.on(TAG_NAME_SPLITTER).split(tagNames)) {
			if (!Strings.isNullOrEmpty(name)) {
				builder.append("<li>").append(name).append("</li>");
			}
		}
		builder.append("</ul></div>");
		
		HTML tooltip = new HTML(builder.toString());
		
		detailsPopup.addStyleName(CommonResources.INSTANCE.css().standardPopup());
		detailsPopup.setWidget(tooltip);
		
		// Places the popup 25 px right of the hovered element and 20 px below it, and flips it
		// left when it would pass the window edge: an element at 900 px, a 200 px popup and a 1000
		// px window give 725 instead of 925.
		detailsPopup.setPopupPositionAndShow(new PopupPanel.PositionCallback() {
			public void setPosition(int offsetWidth, int offsetHeight) {
				int windowWidth = Window.getClientWidth();
				int position = element.getAbsoluteLeft() + 25;
				if (position + offsetWidth > windowWidth) {
					position = element.getAbsoluteLeft() - offsetWidth + 25;
				}
				detailsPopup.setPopupPosition(position, element.getAbsoluteTop() + 20);
			}});
	}
	
	/**
	 * Hides the shared popup whichever element opened it.
	 */
	private void mouseOutMoreTags() {
		detailsPopup.hide();
	}
}
