/*
 * Displays the currently chosen agent as an icon plus escaped name and, when built with click
 * support, opens a popup listing the agents held in objects so the user can pick one. A click on
 * the widget builds a fresh AgentSelector popup from objects, placed just under the widget. A
 * click on a row hides that popup and routes the agent through doSelection, which redraws the
 * display and notifies the handler. The objects, handler, selected and popupPanel fields are
 * shared between the outer widget and its inner selector. Objects must be set before the first
 * click, because the selector iterates over the collection.
 */
package com.branovia.vmanage.server.client.modules.library.packagemanagement;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.commons.ImagesRegistry;
import com.branovia.vmanage.server.client.widgets.MainLayout;

import java.util.Collection;

public class AgentSelectorComposite extends Composite {
	/**
	 * Prefix for per-row debug ids; the agent's unique name is appended with commas turned into
	 * underscores, so "a,b" becomes the prefix followed by "a_b".
	 */
	private static final String AGENT_ID_PREFIX = "libraryTab_ManagementServices_addService_";
	
	interface MyUiBinder extends UiBinder<Widget, AgentSelectorComposite> {
	}

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	/**
	 * Called from doSelection on every selection change, including programmatic ones via
	 * setSelected and a null selection.
	 */
	public static interface Handler {
		public void onSelect(CVAgent pack);
	}

	@UiField
	HTML html;
	
	/**
	 * Read each time the popup opens, so a later setObjects call takes effect on the next click.
	 */
	private Collection<CVAgent> objects;
	private Handler handler;
	private CVAgent selected;
	/**
	 * Holds the most recently opened popup; each click replaces it with a new instance.
	 */
	private PopupPanel popupPanel;
	

	/**
	 * When addClickHandler is false the widget only shows a selection and never opens a popup. The
	 * click event is sunk explicitly because addHandler alone does not make the element deliver
	 * browser clicks.
	 */
	public AgentSelectorComposite(final boolean addClickHandler) {
		if(addClickHandler){
			sinkEvents(Event.ONCLICK);
			addHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					Element element = getElement();
					// autoHide plus modal: a click outside the popup closes it.
					popupPanel = new PopupPanel(true, true);
					popupPanel.addStyleName(CommonResources.INSTANCE.css().standardPopup());

					com.google.gwt.user.client.ui.Widget widget = 
							new AgentSelector(objects,"rule_package_selector_element");
					popupPanel.setWidget(widget);

					// Left edge is shifted 1px left and the top sits at the widget's bottom; a
					// widget at left 100, top 50, height 20 yields a popup at (99, 70).
					popupPanel.setPopupPosition(element.getAbsoluteLeft() - 1, element.getAbsoluteTop() + element.getOffsetHeight());
					popupPanel.show();
				}
			}, ClickEvent.getType());
			
		}
		initWidget(uiBinder.createAndBindUi(this));
	}
	/**
	 * Always enables the popup behaviour.
	 */
	public AgentSelectorComposite( Collection<CVAgent> packs, Handler handler){
					this(true);
		this.objects = packs;
		this.handler = handler;
	}

	public void setObjects(final Collection<CVAgent> objects) {
		this.objects = objects;
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	public CVAgent getSelected() {
		return selected;
	}

	/**
	 * Goes through doSelection, so the handler fires here too, not only on user clicks.
	 */
	public void setSelected(final CVAgent selected) {
		doSelection(selected);
	}

	/**
	 * The icon URL is inserted as a constant while the full name is escaped; a null agent renders
	 * an empty non-breaking-space span.
	 */
	private void doSelection(final CVAgent object) {
		selected = object;
		SafeHtmlBuilder b = new SafeHtmlBuilder();
		if (object != null) {
			b.appendHtmlConstant("<span class=\"icon icon20\"><img width=\"20\" height=\"20\" alt=\"icon\" src=\""
					+ ImagesRegistry.getAgentIcon(object.getTool()) + "\"/> ");
			b.appendEscaped(object.getFullName());
			b.appendHtmlConstant("</span>");
		} else {
			b.appendHtmlConstant("<span>&nbsp;</span>");
		}
		// assigning SafeHtml ensures safety and avoid double encoding
		html.setHTML(b.toSafeHtml());
		
		// The handler may still be null if setHandler has not been called yet.
		if (handler != null) {
			handler.onSelect(object);
		}
	}
	/**
	 * Non-static inner class, so its rows can reach the enclosing popupPanel and doSelection.
	 */
	public class AgentSelector extends Composite {
		@UiField(provided=true)
		protected ScrollPanel panel = new ScrollPanel();

		protected VerticalPanel container;

		private String optionsStyle;
		

		/**
		 * Rows are added in the collection's iteration order, each styled with optionsStyle.
		 */
		public AgentSelector(final Collection<CVAgent> options, final String optionsStyle) {
			
			 panel.setStyleName("rule_package_selection_popup");
			
			container = new VerticalPanel();
			container.setSpacing(0);
			container.setWidth("100%");
			panel.add(container);

			this.optionsStyle = optionsStyle;

			for (final CVAgent option : options) {
				addValue(option);
			}

			initWidget(panel);
		}

		/**
		 * The row's mouse and click events are sunk explicitly for the same reason as the outer
		 * click. Hover appends a highlight class, and mouse-out restores the base style.
		 */
		private void addValue(final CVAgent option) {
			final Widget composite = prepateComposite(option);
			
			composite.setStyleName(optionsStyle);
			composite.sinkEvents(Event.ONMOUSEOVER | Event.ONMOUSEOUT | Event.ONCLICK);
			composite.addHandler(new MouseOverHandler() {
				@Override
				public void onMouseOver(final MouseOverEvent event) {
					composite.setStyleName(optionsStyle + " rule_package_selection_hover");
				}
			}, MouseOverEvent.getType());
			composite.addHandler(new MouseOutHandler() {
				@Override
				public void onMouseOut(final MouseOutEvent event) {
					composite.setStyleName(optionsStyle);
				}
			}, MouseOutEvent.getType());
			composite.addHandler(new ClickHandler() {
				@Override
				public void onClick(final ClickEvent e) {
					// Hides the popup before selecting, so the popup is already closed when the
					// handler runs.
					if (popupPanel != null) {
						popupPanel.hide();
					}
					doSelection( option);
				}
			}, ClickEvent.getType());
			container.add(composite);
			setDebugIds(option, composite);
		}
		

		/**
		 * Builds the same icon-and-name markup that doSelection uses for the selected value.
		 */
		private com.google.gwt.user.client.ui.Widget prepateComposite(final CVAgent option) {
			SafeHtmlBuilder b = new SafeHtmlBuilder();
			b.appendHtmlConstant("<span class=\"icon icon20\"><img width=\"20\" height=\"20\" alt=\"icon\" src=\""
					+ ImagesRegistry.getAgentIcon(option.getTool()) + "\"/> ");
			b.appendEscaped(option.getFullName());
			b.appendHtmlConstant("</span>");
			final com.google.gwt.user.client.ui.Widget widget = new HTML( b.toSafeHtml());
			return widget;
		}

		
	}
	
	/**
	 * Skips the id when either the option or its unique name is null.
	 */
	private void setDebugIds(final CVAgent option,
			final Widget composite) {
		
		if (option != null ) {
			String agentUniqueName = option.getUniqueName();
			if(agentUniqueName != null) {
				MainLayout.setDebugId(composite, AGENT_ID_PREFIX + agentUniqueName.replaceAll(",", "_") );
			}
		}
	}
}
