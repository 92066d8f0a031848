/*
 * Drives the user-directory tab by filling a pageable, sortable table of LDAP server entries from
 * the asynchronous LDAP service and opening popups to add, edit or delete entries. Rows live in
 * one ListDataProvider list, which the table, the sort handler and the sortable columns all share.
 * Every successful save or removal re-fetches the whole list, as do several refresh event types on
 * the event bus. Edit and delete are reached through an actions column whose cell inspects the
 * clicked image, so the renderer's image file names and the cell's click check must stay in step.
 * That column exists only when the user may manage users.
 */
package com.branovia.vmanage.server.client.modules.users.directories;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ImageCell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.users.messages.UsersMessages;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.List;

@Singleton
public class UserDirectoryController extends BaseTableController<CLdapServer> {

	/**
	 * Shared UI texts, used here for the edit and remove link titles.
	 */
	private static ManagerMessages commonsMessages = GinInjector.INSTANCE.getMessages();
	protected UsersMessages messages = GinInjector.INSTANCE.getUserMessages();
	
	private UserDirectoryLayout layout;
	private UserDirectoryTable table;
	private LdapGwtServiceAsync service;
	/**
	 * Live list owned by the data provider; changing its contents refreshes the table, so the sort
	 * handler and columns all depend on this same list object.
	 */
	private List<CLdapServer> list;
	/**
	 * Popup and form of the most recently opened add or edit dialog; the form's handlers read
	 * these fields rather than locals.
	 */
	private TitledPopupPanel popup;
	private UsersDirForm form;
	//ui debug
	public static final String USERS_TAB_DIRECTORIES_TABLE_ID = "usersTab_directoriesTable_";

	/**
	 * Order matters: the list must come from the provider before createColumns, which binds the
	 * sortable columns to it. The first load is asynchronous, so its rows arrive after the
	 * constructor returns.
	 */
	@Inject
	public UserDirectoryController(UserDirectoryLayout layout, final UserDirectoryTable table, final LdapGwtServiceAsync service, final EventBus eventBus) {
		super(table);
		this.service = service;
		this.layout = layout;
		this.table = table;
		((ServiceDefTarget)this.service).setRpcRequestBuilder(new CustomRpcRequestBuilder());	
		
        ListDataProvider<CLdapServer> dataProvider = new ListDataProvider<CLdapServer>();
        dataProvider.addDataDisplay(table);
        list = dataProvider.getList();

        setupEventBusHandlers(eventBus);

		// Five rows per page; the layout's pager pages this same table.
		table.setPageSize(5);
		createColumns();
		configureButtonHandlers();		
		loadServersFromServer();
		
		//Handler for column sort
		table.addColumnSortHandler(new ColumnSortEvent.ListHandler<CLdapServer>(list));
	}
	
	/**
	 * Adds columns in display order: enabled icon, domain, hosts, port, then actions. The three
	 * text columns go through the inherited helper, each with the shared list and its own string
	 * extractor.
	 */
	private void createColumns() {
		//Create status column
		Column<CLdapServer, String> statusColumn = new EnabledColumn();
		table.addColumn(statusColumn, messages.controllersUserDirectoriesEnabled()); 
				
		//Create Domain column
		createSortableColumn(table, messages.controllersUserDirectoriesDomain(), list, new Function<CLdapServer, String>() {
			@Override
			public String apply(CLdapServer ldapServer) {
				// A null domain shows as an empty cell instead of failing.
				return Strings.nullToEmpty(ldapServer.getDomain());
			}
		});
			
		//Create Host column
		createSortableColumn(table, messages.controllersUserDirectoriesHosts(), list, new Function<CLdapServer, String>() {
			@Override
			public String apply(CLdapServer ldapServer) {
				// Strips the brackets from the list's toString, so hosts [ldap1, ldap2] display as
				// ldap1, ldap2.
				return ldapServer.getHosts().toString().replace("[", "").replace("]", "");
			}
		});

		//Create Port column
		createSortableColumn(table, messages.controllersUserDirectoriesPort(), list, new Function<CLdapServer, String>() {
			@Override
			public String apply(CLdapServer ldapServer) {
				return String.valueOf(ldapServer.getPort());
			}
		});

		// Add Actions DEL/EDIT column
		if (Permissions.canManageUsers()) {
			// The identity column passes the whole server object to the cell, so a click can act
			// on that row's entry.
			IdentityColumn<CLdapServer> actionsColumn = new IdentityColumn<CLdapServer>(new ActionsCell(new ActionsRenderer()));
			actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_RIGHT);
			table.addColumn(actionsColumn, "");
		}
	}

	/**
	 * Each of the four refresh event types tested here reloads the full list from the server; any
	 * other type is ignored.
	 */
	protected void setupEventBusHandlers(EventBus eventBus) {
		eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
            @Override
            public void onRefresh(RefreshGwtEvent event) {
            	if (RefreshEventType.USER_DIR_SETTINGS.equals(event.getEventType()) || RefreshEventType.LDAP_POLLING_STATE.equals(event.getEventType())) {
            		loadServersFromServer();
            	} else if (RefreshEventType.LDAP_SAVE_STATE.equals(event.getEventType())) {
            		loadServersFromServer();
            	} else if (RefreshEventType.LDAP_REMOVE_STATE.equals(event.getEventType())) {
            		loadServersFromServer();
            	}
            }
        });
	}

	private void configureButtonHandlers() {
		layout.setUsersDirButtonHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// An empty server object is what the form starts from when adding a directory.
				configureUsersDir(new CLdapServer());
			}
		});
	}
	
	/**
	 * Builds a new popup and form on every call, either for adding (empty server) or for editing
	 * (an existing row). Save shows a waiting status and, on success, clears it, closes the popup
	 * and reloads; cancel only hides the popup.
	 */
	private void  configureUsersDir(final CLdapServer ldapServer){
		popup = new TitledPopupPanel(messages.userUsersDirectory());
		form = new UsersDirForm();	
		form.configure(ldapServer);
		form.setHandler(new UsersDirForm.Handler() {
			@Override
			public void onCancel() {
				popup.hide();				
			}
			
			@Override
			public void onSave(CLdapServer ldapServer) {
				form.showConnectingStatus(UsersDirForm.ConnectionStatus.WAITING);
				service.saveLdapServer(ldapServer, new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						form.showConnectingStatus(UsersDirForm.ConnectionStatus.NONE);
						popup.hide();
						loadServersFromServer();
					}
					
					@Override
					public void onFailureDo(Throwable caught) {
						// An IllegalArgumentException carries a message meant for the user, so it
						// appears as a warning with the status cleared. Any other failure leaves
						// the popup open with a failed connection status.
						if(caught instanceof IllegalArgumentException) {
							form.showConnectingStatus(UsersDirForm.ConnectionStatus.NONE);
							form.showWarn(caught.getMessage());
						}else{
							form.showConnectingStatus(UsersDirForm.ConnectionStatus.FAIL);
						}
					}
				});	
			}
		});
		popup.setWidget(form);
		 
		popup.center();
	}
	
	/**
	 * query users dirs and refresh table
	 */
	private void loadServersFromServer() {
		// Failures fall to DefaultAsyncCallback's own handling; on success the result goes to the
		// inherited updateList together with the shared list and table.
		service.getLdapServers(
				new DefaultAsyncCallback<List<CLdapServer>>() {
					@Override
					public void onSuccess(List<CLdapServer> result) {
						updateList(list, table, result);
					}
				});
	}

	/**
	 * Returns the layout, which already holds the table and its pager.
	 */
	public IsWidget getWidget() {
		return layout;
	}
	
	private void editLinkDown(CLdapServer value) {
		configureUsersDir(value);
	}
	
	/**
	 * Asks for confirmation naming the domain, and on yes sends the removal by id and hides the
	 * dialog at once, without waiting for the reply. Success reloads the table; an
	 * IllegalArgumentException's message appears in an error dialog, and other failures go to the
	 * default handling.
	 */
	private void removeLinkDown(final CLdapServer value) {
		DecisionDialog dialog = new DecisionDialog(messages.controllersDeleteUserDirConfirmation(value.getDomain()));

		dialog.setDecisionHandler(new DecisionDialog.Handler() {
			
			@Override
			public void onYes() {
				service.removeLdapServer(value.getId(), new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						super.onSuccess(result);
						loadServersFromServer();
					}
					@Override
					public void onFailureDo(Throwable caught) {
						if(caught instanceof IllegalArgumentException) {
							new ErrorDialog(caught.getMessage()).center();
						}else{
							super.onFailureDefault(caught);
						}
					}
				});				
				dialog.hide();
			}
			
			@Override
			public void onNo() {
				dialog.hide();
			}
		});
		dialog.center();
	}

	/**
	 * Builds each row's action markup. The edit.png and delete.png image paths are what
	 * ActionsCell matches on, so renaming them stops the clicks from working.
	 */
	private class ActionsRenderer implements SafeHtmlRenderer<CLdapServer> {
		
		@Override
		public SafeHtml render(CLdapServer ldapServer) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();
			String idSuffix = "";
			sb.appendHtmlConstant("<div class=\"n_table_links cursor_default\">");

			// While polling is in progress no icons are rendered, so the row offers neither edit
			// nor delete.
			if (ldapServer.isPollingInProgress()) {
				sb.appendHtmlConstant(messages.removingInProgress() + " <img src=\"style/icons/in_progress.gif\"/>");
			} else {			
				// the domain is user input and ends up inside an HTML attribute
				String domain = SafeHtmlUtils.htmlEscape(String.valueOf(ldapServer.getDomain()));
				idSuffix = "_edit";
				// With domain corp.local the edit icon gets id
				// usersTab_directoriesTable_corp.local_edit, and the remove icon the same with
				// _remove; a null domain becomes the text null.
				String id = USERS_TAB_DIRECTORIES_TABLE_ID + domain + idSuffix;
				String marginStyle = "margin-top: 3px;";
				String title=commonsMessages.controllersEditLink();
				sb.appendHtmlConstant("<div style=\"float: right;\">");
				sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\"><img src=\"style/icons30/edit.png\" alt=\"" + title + "\" height=\"16\" width=\"16\" id=\"" + id + "\" style=\"" + marginStyle+ "\" title=\"" + title + "\"/></a></span>");

				title=commonsMessages.controllersRemoveLink();
				id = USERS_TAB_DIRECTORIES_TABLE_ID + domain + "_remove";
				sb.appendHtmlConstant("<span class=\"icon icon20 cursorHand\"><a title=\"" + title + "\"><img src=\"style/icons30/delete.png\" alt=\"" + title + "\" height=\"20\" width=\"20\" id=\"" + id + "\" style=\"" + marginStyle+ "\"  title=\"" + title + "\"/></a></span>");				
			}
			
			sb.appendHtmlConstant("</div>");
			return sb.toSafeHtml();
		}

		/**
		 * Appends the same markup that the one-argument render builds.
		 */
		@Override
		public void render(CLdapServer ldapServer, SafeHtmlBuilder sb) {
			sb.append(render(ldapServer));
		}
	}
	
	/**
	 * Only Boolean.TRUE selects the enabled image; false and null both give the disabled one.
	 */
	private class EnabledFunction implements Function<CLdapServer, String> {
		
		@Override
		public String apply(CLdapServer ldapServer) {
			if (Boolean.TRUE.equals(ldapServer.getEnabled())) {
				return "style/enabled.png";
			} 
			else {
				return "style/disabled.png";				
			}			
		}
	}		
			
	private class EnabledColumn extends ImageColumn<CLdapServer> {
		private Function<CLdapServer, String> enabledFunction;

		public EnabledColumn() {
			super(new ImageCell() {
				@Override
				public void render(Context context, String value, SafeHtmlBuilder sb) {
					// A null path renders nothing, though EnabledFunction always returns one of
					// its two paths.
					if(value != null) {
						sb.appendHtmlConstant("<div class=\"image_column_left\"><img src=" + value + " height=\"20\" width=\"20\"></div>");
					}
				}
			});
			enabledFunction = new EnabledFunction();
		}
		
		@Override
		public String getValue(CLdapServer ldapServer) {
			return enabledFunction.apply(ldapServer);
		}
	}

		
	/**
	 * Wraps the renderer's markup and turns clicks on its icons into edit or delete actions for
	 * that row's server.
	 */
	private class ActionsCell extends AbstractSafeHtmlCell<CLdapServer> {
		
		@Override
		public void onBrowserEvent(Context context, Element parent, CLdapServer value, NativeEvent event,
				ValueUpdater<CLdapServer> valueUpdater) {
			super.onBrowserEvent(context, parent, value, event, valueUpdater);

			// Only clicks as judged by BrowserEventUtils count, the target must be an img, and its
			// src decides the action, with edit checked before delete.
			if(BrowserEventUtils.getInstance().isEventClickedElement(event)){
		        Element el = Element.as(event.getEventTarget());

				if("img".equalsIgnoreCase(el.getTagName())) {
					ImageElement e = ImageElement.as(el);
					if(e.getSrc().contains("edit")) {
						editLinkDown(value);
					} else if(e.getSrc().contains("delete")) {
						removeLinkDown(value);
					}
				}
		    }
		}
		
		public ActionsCell(SafeHtmlRenderer<CLdapServer> renderer) {
			// Registers click and keydown so the cell receives those browser events.
			super(renderer, new String[] { "click", "keydown" });
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
			// Null markup appends nothing.
			if (data != null) {
				sb.append(data);
			}
		}
	}
}
