/*
 * Shows one discovery source type as a label and, when built with a click handler, lets the user
 * pick another type from a popup list. A click on the widget builds a fresh popup holding a
 * DiscoverySourceSelector over the collection given to setObjects. A click on one of its rows
 * hides that popup and calls doSelection, which is also the path setSelected takes. doSelection
 * stores the choice, redraws the label with the localized name and notifies the registered
 * Handler, so setObjects must be called before the first click.
 */
package com.branovia.vmanage.server.client.modules.settings.discoverysources.forms;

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
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.messages.DiscoverySourcesMessages;

import java.util.Collection;

public class DiscoverySourceSelectorComposite extends  Composite{

	private static MyUiBinder uiBinder = GWT.create(MyUiBinder.class);

	private DiscoverySourcesMessages discoverySourcesMessages = GinInjector.INSTANCE.getDiscoverySourcesMessages();

	/**
	 * Current choice, written only by doSelection; null shows a blank label.
	 */
	private DiscoverySourceType selected;
	
	/**
	 * One width shared by the popup, its scroll panel and the row container.
	 */
	private static final String WIDTH = "237px";

	interface MyUiBinder extends UiBinder<Widget, DiscoverySourceSelectorComposite> {
	} 
	
	@UiField
	HTML html;
	
	/**
	 * Receives every value passed through doSelection, whether it came from a popup click or from
	 * setSelected, including null.
	 */
	public interface Handler {

		void onSelect(DiscoverySourceType selected);

	}
	
	private Collection<DiscoverySourceType> objects;
	private Handler handler;
	/**
	 * The most recently opened popup, which a row click hides; null until the widget is first
	 * clicked.
	 */
	private PopupPanel popupPanel;

	public DiscoverySourceSelectorComposite(boolean addClickHandler) {
		if(addClickHandler) {
			// addHandler does not sink DOM events by itself, so without this call the click
			// handler below would never fire.
			sinkEvents(Event.ONCLICK);
			addHandler(new ClickHandler() {
				@Override
				public void onClick(ClickEvent event) {
					final Element element = getElement();
					// A new auto-hiding, modal popup is built on every click, so the list always
					// reflects whatever collection setObjects last stored.
					popupPanel = new PopupPanel(true, true);
					popupPanel.addStyleName(CommonResources.INSTANCE.css().standardPopup());
					popupPanel.setWidth(WIDTH);
					DiscoverySourceSelector selector = new DiscoverySourceSelector(objects, "rule_package_selector_element");
					popupPanel.setWidget(selector);

					// Places the popup directly under the widget, with its left edge one pixel
					// left of the widget and its top at the widget's bottom edge.
					popupPanel.setPopupPosition(element.getAbsoluteLeft() - 1,
							element.getAbsoluteTop() + element.getOffsetHeight());
					popupPanel.show();
				}
			}, ClickEvent.getType());
		}
		initWidget(uiBinder.createAndBindUi(this));
	}


	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public DiscoverySourceType getSelected() {
		return selected;
	}
	
	/**
	 * Programmatic selection takes the same path as a click, so the handler is notified here too.
	 */
	public void setSelected(DiscoverySourceType selected) {
		doSelection(selected);
	}

	public void setObjects(Collection<DiscoverySourceType> objects) {
		this.objects = objects;
	}
	
	private void doSelection(DiscoverySourceType object) {
		selected = object;
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		if(object != null) {
			String discoveryTypeName = getDiscoverySourceNameByType(selected);
			String id = getDiscoverySourceTypeDebugId(selected);
			// Only the display name is escaped; the id string goes in as markup.
			builder.appendHtmlConstant("<div id=\""+id+"\">");
			builder.appendEscaped(discoveryTypeName);
			builder.appendHtmlConstant("</div>");
		} else {
			// A non-breaking space keeps the label from being empty when nothing is selected.
			builder.appendHtmlConstant("<span>&nbsp;</span>");
		}
		html.setHTML(builder.toSafeHtml());
		// Checked because setSelected can run before setHandler has been called.
		if(handler != null) {
			handler.onSelect(object);
		}
	}
	
	private String getDiscoverySourceTypeDebugId(DiscoverySourceType option) {
		// Built from the option's string form; the same id is used for the label and for that
		// option's row in the popup.
		return "settingsTab_DISCOVERY_SOURCE_POPUP_"+option;
	}
	
	private String getDiscoverySourceNameByType(DiscoverySourceType selected){
		String discoveryTypeName = null;
		// Only the five listed types get a name, and any other type leaves the result null; a null
		// argument would throw here, which is why doSelection checks for null before calling.
		switch (selected) {
		case VSPHERE:
			discoveryTypeName = discoverySourcesMessages.endpointTypevSphere(); 
			break;

		case AMAZON_EC2:
			discoveryTypeName = discoverySourcesMessages.endpointTypeAmazon(); 
			break;
			
		case ARM:
			discoveryTypeName = discoverySourcesMessages.endpointTypeARM(); 
			break;	
			
		case AD:
			discoveryTypeName = discoverySourcesMessages.endpointTypeAD(); 
			break;	

		case WSUS:
			discoveryTypeName = discoverySourcesMessages.endpointTypeWSUS(); 
			break;
		}
		
		return discoveryTypeName;
	}
	
	/**
	 * Non-static so that its row clicks can reach the outer popupPanel and doSelection; it builds
	 * one clickable row per option, in the collection's iteration order.
	 */
	public class DiscoverySourceSelector extends Composite {
		protected @UiField(provided = true) ScrollPanel panel = new ScrollPanel();
		protected VerticalPanel container;
		private String optionsStyle;

		public DiscoverySourceSelector(Collection<DiscoverySourceType> options, String optionsStyle) {
			panel.setWidth(WIDTH);
			panel.setStyleName("rule_package_selection_popup");
			container = new VerticalPanel();
			container.setSpacing(0);
			container.setWidth(WIDTH);
			panel.add(container);
			
			this.optionsStyle = optionsStyle;
			// options must be non-null; an empty collection gives an empty list.
			for (DiscoverySourceType option : options) {
				addValue(option);
			}
			initWidget(panel);
		}

		private void addValue(final DiscoverySourceType option) {
			final Widget composite = prepateComposite(option);
			composite.setStyleName(optionsStyle);
			// Same reason as in the outer constructor: addHandler alone does not sink these
			// events.
			composite.sinkEvents(Event.ONCLICK | Event.ONMOUSEOVER | Event.ONMOUSEOUT);
			composite.addHandler(new MouseOverHandler() {

				@Override
				public void onMouseOver(MouseOverEvent event) {
					// Replacing the whole style name leaves exactly two states, and the mouse-out
					// handler restores the plain one.
					composite.setStyleName(optionsStyle + " rule_package_selection_hover");
				}
			}
			, MouseOverEvent.getType());
			composite.addHandler(new MouseOutHandler() {

				@Override
				public void onMouseOut(MouseOutEvent event) {
					composite.setStyleName(optionsStyle);
				}
			}
			, MouseOutEvent.getType());
			composite.addHandler(new ClickHandler() {

				@Override
				public void onClick(ClickEvent event) {
					// Null-checked because popupPanel is only assigned by the outer click handler.
					if (popupPanel != null) {
						popupPanel.hide();
					}
					doSelection(option);
				}
			}
			, ClickEvent.getType());
			container.add(composite);
		}

		/**
		 * Builds the HTML widget shown for a single discovery source type.
		 */
		private Widget prepateComposite(DiscoverySourceType option){

			SafeHtmlBuilder builder = new SafeHtmlBuilder();
			// Row markup mirrors the label markup built in doSelection.
			String discoveryTypeName = getDiscoverySourceNameByType(option);
			String id = getDiscoverySourceTypeDebugId(option);
			
			builder.appendHtmlConstant("<div id=\""+id+"\">");
			builder.appendEscaped(discoveryTypeName);
			builder.appendHtmlConstant("</div>");
			return new HTML(builder.toSafeHtml());
		}
	}
	
	

}
