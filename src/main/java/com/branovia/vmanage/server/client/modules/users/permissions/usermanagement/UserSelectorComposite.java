package com.branovia.vmanage.server.client.modules.users.permissions.usermanagement;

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
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.resources.UsersResources;

import java.util.Collection;

/**
 * The Class UserSelectorComposite.
 */
public class UserSelectorComposite extends Composite {

	/** The Class UserSelector. */
	public class UserSelector extends Composite {

		/** The panel. */
		@UiField(provided = true)
		protected ScrollPanel panel = new ScrollPanel();
		
		/** The container. */
		protected VerticalPanel container;
		
		/** The options style. */
		private final String optionsStyle;

		/**
		 * Instantiates a new user selector.
		 *
		 * @param options the options
		 * @param optionsStyle the options style
		 */
		public UserSelector(final Collection<UserRestriction> options, final String optionsStyle) {
			// The list and its scroll panel share the same 300px width.
			panel.setWidth("300px");
			panel.setStyleName("rule_package_selection_popup");
			container = new VerticalPanel();
			container.setSpacing(0);
			container.setWidth("300px");
			panel.add(container);

			this.optionsStyle = optionsStyle;
			for (final UserRestriction option : options) {		
				
				addValue(option);
			}
			initWidget(panel);

		}

		/**
		 * Adds the value.
		 *
		 * @param option the option
		 */
		private void addValue(final UserRestriction option) {
			
			final Widget composite = prepareComposite(option);
			
			composite.setStyleName(optionsStyle);
			// A plain HTML widget does not get mouse-over, mouse-out and click events unless they
			// are sunk here.
			composite.sinkEvents(Event.ONCLICK | Event.ONMOUSEOVER | Event.ONMOUSEOUT);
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
				public void onClick(final ClickEvent event) {

					// popupPanel is the one built by the outer widget's click handler; when the
					// selector is used outside that popup it is null.
					if (popupPanel != null) {
						popupPanel.hide();
					}
					doSelection(option);
				}
			}, ClickEvent.getType());
			container.add(composite);
		}

		/**
		 * Prepare composite.
		 *
		 * @param option the option
		 * @return the widget
		 */
		private Widget prepareComposite(final UserRestriction option) {
			SafeHtmlBuilder builder = new SafeHtmlBuilder();
			final String imageStyle = getUserImageByType(option);
			final String userTypeName = getUserTypeNameByType(option);
			final String id = getUserTypeDebugId(option);
			
			builder.appendHtmlConstant("<div>");
			// The markup here is the same as in doSelection, so a listed option and the chosen
			// value look alike; only the type name is escaped.
			builder.appendHtmlConstant("<span class=\"" + UsersResources.INSTANCE.css().userGroupImageContainer() + " " + imageStyle
					+ "\" id=\"" + id + "\" /> ");
			builder.appendHtmlConstant("</span>");
			builder.appendEscaped(userTypeName);
			builder.appendHtmlConstant("</div>");
			return new HTML(builder.toSafeHtml());
		}

	}

	/**
	 * The Interface Handler.
	 */
	public interface Handler {
		
		/**
		 * On select.
		 *
		 * @param object the object
		 */
		void onSelect(UserRestriction object);
	}

	/** The ui binder. */
	private static final MyUiBinder uiBinder = (UserSelectorComposite.MyUiBinder) GWT.create(MyUiBinder.class);

	/** The messages. */
	protected UsersMessages messages = GinInjector.INSTANCE.getUserMessages();

	/** The selected. */
	private UserRestriction selected;

	/** The html. */
	@UiField
	HTML html;

	/** The objects. */
	private Collection<UserRestriction> objects;
	
	/** The handler. */
	private Handler handler;
	
	/** The popup panel. */
	private PopupPanel popupPanel;

	/**
	 * Instantiates a new user selector composite.
	 *
	 * @param addClickHandler the add click handler
	 */
	public UserSelectorComposite(boolean addClickHandler) {

		if (addClickHandler) {
			sinkEvents(Event.ONCLICK);
			addHandler(new ClickHandler() {
				@Override
				public void onClick(final ClickEvent event) {

					final Element element = getElement();
					// Auto-hide and modal: clicking outside closes it. A new popup and selector
					// are built on every click, using the current objects.
					popupPanel = new PopupPanel(true, true);
					popupPanel.addStyleName(CommonResources.INSTANCE.css().standardPopup());
					final UserSelector selector = new UserSelector(objects, "rule_package_selector_element");
					popupPanel.setWidget(selector);
					// Places the popup right under this widget, moved one pixel to the left.
					popupPanel.setPopupPosition(element.getAbsoluteLeft() - 1, element.getAbsoluteTop() + element.getOffsetHeight());
					popupPanel.show();

				}
			}, ClickEvent.getType());
		}
		// The click handler only reads objects when it is clicked, so setObjects must be called
		// before the first click or UserSelector receives null.
		initWidget(uiBinder.createAndBindUi(this));
	}

	/**
	 * Sets the objects.
	 *
	 * @param objects the new objects
	 */
	public void setObjects(Collection<UserRestriction> objects) {
		this.objects = objects;
	}

	/**
	 * Sets the handler.
	 *
	 * @param handler the new handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Gets the selected.
	 *
	 * @return the selected
	 */
	public UserRestriction getSelected() {
		return selected;
	}

	/**
	 * Sets the selected.
	 *
	 * @param selected the new selected
	 */
	public void setSelected(UserRestriction selected) {
		// Unlike a plain setter, this also redraws the HTML and notifies the handler.
		doSelection(selected);
	}

	/**
	 * Do selection.
	 *
	 * @param object the object
	 */
	private void doSelection(UserRestriction object) {
		// Null is allowed: it shows a blank placeholder, and the handler is still told with null.
		selected = object;
		SafeHtmlBuilder builder = new SafeHtmlBuilder();
		if (object != null) {
			final String imageStyle = getUserImageByType(selected);
			final String userTypeName = getUserTypeNameByType(selected);
			final String id = getUserTypeDebugId(selected);
			
			builder.appendHtmlConstant("<div>");
			builder.appendHtmlConstant("<span class=\"" + UsersResources.INSTANCE.css().userGroupImageContainer() + " "
					+ imageStyle + "\" id=\"" + id + "\"/> ");
			builder.appendHtmlConstant("</span>");
			builder.appendEscaped(userTypeName);
			builder.appendHtmlConstant("</div>");
		} else {
			builder.appendHtmlConstant("<span>&nbsp;</span>");
		}

		html.setHTML(builder.toSafeHtml());
		if (handler != null) {
			handler.onSelect(object);
		}
	}
	
	/**
	 * Gets the user type name by type.
	 *
	 * @param selected the selected
	 * @return the user type name by type
	 */
	private String getUserTypeNameByType(final UserRestriction selected) {
		String userTypeName = null;
		// A null argument would throw here; doSelection only calls this with a non-null value.
		// Unknown values give a null name.
		switch (selected) {
		case LOCAL_USERS:
			userTypeName = messages.localUser();
			break;
		case DOMAIN_USERS:
			userTypeName = messages.domainUser();
			break;
		case DOMAIN_GROUPS:
			userTypeName = messages.domainGroup();
			break;
		case AZURE_GROUPS:
			userTypeName = messages.azureGroup();
			break;
		default:
			break;
		}
		return userTypeName;
	}

	/**
	 * Gets the user image by type.
	 *
	 * @param selected the selected
	 * @return the string
	 */
	private String getUserImageByType(final UserRestriction selected) {
		String imageStyle = null;
		switch (selected) {
		case LOCAL_USERS:
			imageStyle = UsersResources.INSTANCE.css().localUser();
			break;
		case DOMAIN_USERS:
			imageStyle = UsersResources.INSTANCE.css().domainUser();
			break;
		case DOMAIN_GROUPS:
		// Azure groups use the same icon as domain groups.
		case AZURE_GROUPS:
			imageStyle = UsersResources.INSTANCE.css().domainGroup();
			break;			
		default:
			break;
		}
		return imageStyle;
	}
	
	/**
	 * Gets the user type debug id.
	 *
	 * @param option the option
	 * @return the user type debug id
	 */
	private String getUserTypeDebugId(final UserRestriction option) {
		// Uses the enum constant's name, for example "userPopup_LOCAL_USERS".
		return UserManagementController.USER_POPUP + option;
	}

	/**
	 * The Interface MyUiBinder.
	 */
	interface MyUiBinder extends UiBinder<Widget, UserSelectorComposite> {
	}
}
