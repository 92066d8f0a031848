/*
 * Keeps the list of credential accounts offered for servers and turns a user's choice into a
 * PickHandler call. Repository changes, search-box key-ups and each opening of a menu or form run
 * update. It filters the stored model by account scope, the current account types and the search
 * text, sorts the result by name and feeds it to the paged CellList inside the shared selector.
 * getVmAccountMenu picks on a click through a NoSelectionModel, while the popup forms use a
 * SingleSelectionModel and pick only when Proceed is pressed. Accounts of a type not in the given
 * array are never picked, and a null array shows an error and removes selection.
 */
package com.branovia.vmanage.server.client.modules.servers.account;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.cellview.client.CellList;
import com.google.gwt.user.cellview.client.StylefreeCellList;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.NoSelectionModel;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.modules.servers.commons.AccountFilterUtils;
import com.branovia.vmanage.server.client.repository.CredentialsRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.widgets.TinyPager;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

@Singleton
public class VmAccountController implements ModelChangeListener<List<CCredentials>> {
	
	private static ManagerMessages messages = GinInjector.INSTANCE.getMessages();

	/**
	 * Rows per page of the credentials list; the TinyPager moves through the rest.
	 */
	public static final Integer DEFAULT_PAGE_SIZE = 7;

	private VmAccountSelector vmAccountSelector;

	/**
	 * Latest list handed over by the repository, replaced on each change.
	 */
	private List<CCredentials> model = new ArrayList<CCredentials>();
	/**
	 * Subset of model that is displayed, rebuilt by each update call.
	 */
	private List<CCredentials> filteredList = new ArrayList<CCredentials>();

	/**
	 * Rows are keyed by account name, so two credentials with the same name count as the same row
	 * for selection.
	 */
	private final ProvidesKey<CCredentials> keyProvider;
	private CellList<CCredentials> credentialsList;
	private ListDataProvider<CCredentials> dataProvider = new ListDataProvider<CCredentials>();
	private PickHandler pickHandler;
	/**
	 * Account chosen in a popup form and read by its Proceed handler; update resets it to null
	 * when it drops out of the filtered list.
	 */
	private CCredentials selectedCredentials;
	/**
	 * Account types of the servers being handled; null means nothing can be picked and rows render
	 * greyed. Read by the filter in update and by the cell renderer.
	 */
	private PushAccountType[] vmsAccountTypes = null;
	
    @Inject
	public VmAccountController(final VmAccountSelector vmAccountSelector, CredentialsRepository credentialsRepository) {
		this.vmAccountSelector = vmAccountSelector;

		keyProvider = new ProvidesKey<CCredentials>() {
			@Override
			public Object getKey(CCredentials item) {
				return item == null ? null : item.getAccountName();
			}
		};

		credentialsList = new StylefreeCellList<CCredentials>(new CredentialsCell(), keyProvider);
        credentialsList.setPageSize(DEFAULT_PAGE_SIZE);
		dataProvider.addDataDisplay(credentialsList);
		
		final TinyPager pager = new TinyPager();
		pager.setDisplay(credentialsList);

		// The selector gets the list and pager here, so the menu and forms built below, which all
		// embed this selector, show this same list.
		this.vmAccountSelector.init(credentialsList, pager);
		this.vmAccountSelector.setHandler(new VmAccountSelector.Handler() {
            @Override
            public void onFilterChange() {
                update();
            }

            @Override
            public void onAddAccount() {
				GinInjector.INSTANCE.getCredentialsController().centerDialog();
            }

            @Override
            public void onClearAccount() {
				if (pickHandler != null) {
					pickHandler.onClearAccount();
				}
            }
        });

		// Repository changes arrive through onModelChanged.
		credentialsRepository.addListener(this);
	}

    /**
     * The types are stored before update so the filter uses them, then a menu is returned that
     * picks on a single click.
     */
    public Widget getVmAccountMenu(PushAccountType[] vmsAccountTypes) {
    	this.vmsAccountTypes = vmsAccountTypes;

		update();

		VmAccountMenu menu = new VmAccountMenu(vmAccountSelector);

		if (vmsAccountTypes == null) {
			menu.setError(messages.vmAccountMenuNonEqualOSError());
			// With no selection model, clicks select nothing, so no pick can happen.
			credentialsList.setSelectionModel(null);
			return menu;
		}

		// A NoSelectionModel keeps no lasting selection; getLastSelectedObject gives the row last
		// clicked.
		final NoSelectionModel<CCredentials> selectionModel = new NoSelectionModel<CCredentials>(keyProvider);
		credentialsList.setSelectionModel(selectionModel);

		final PushAccountType[] vmsAccountTypesFinal = vmsAccountTypes;
		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
			public void onSelectionChange(SelectionChangeEvent event) {
				CCredentials credentials = selectionModel.getLastSelectedObject();

				// Accounts of another type are ignored instead of being passed on.
				if (pickHandler != null && credentials != null
						&& contains(vmsAccountTypesFinal, credentials.getAccountType())) {
					pickHandler.credentialsPicked(credentials);
				}
			}
		});
		return menu;
	}

	/**
	 * Opens the dialog for assigning an account to servers that lack one.
	 */
	public void centerVmAccountForm(List<String> serversWithAccountLack, PushAccountType[] vmsAccountTypes) {
		final TitledPopupPanel panel = new TitledPopupPanel(messages.assignAccountToServers());

		VmAccountForm vmAccountForm = new VmAccountForm(vmAccountSelector, serversWithAccountLack);

		centerAccountsPopup(vmsAccountTypes, panel, vmAccountForm);
	}

	/**
	 * Same dialog, built with the wrong-credentials wording and a Retry label on Proceed.
	 */
	public void centerCredentialsRequiredForm(List<String> serversWithAccountLack, PushAccountType[] vmsAccountType) {
		final TitledPopupPanel panel = new TitledPopupPanel(messages.popupVMAccessCredentials());

		VmAccountForm vmAccountForm = new VmAccountForm(vmAccountSelector, serversWithAccountLack, true);

		centerAccountsPopup(vmsAccountType, panel, vmAccountForm);
	}

	/**
	 * Shows the form centred, then wires selection so Proceed stays disabled until an account of
	 * an allowed type is chosen; Proceed hides the popup before handing the account to the pick
	 * handler.
	 */
	private void centerAccountsPopup(final PushAccountType[] vmsAccountTypes, final TitledPopupPanel panel, final VmAccountForm vmAccountForm) {

		this.vmsAccountTypes = vmsAccountTypes;
		update();

		vmAccountForm.addCancelButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                panel.hide();
            }
        });

		panel.setWidget(vmAccountForm);
        panel.center();

        if (vmsAccountTypes == null) {
        	vmAccountForm.setError(messages.vmAccountFormNonEqualOSError());
        	credentialsList.setSelectionModel(null);
        	return;
        }

        final SingleSelectionModel<CCredentials> selectionModel = new SingleSelectionModel<CCredentials>(keyProvider);
        credentialsList.setSelectionModel(selectionModel);

		// mark every listed account as not selected in the new model
		for(CCredentials e: filteredList) {
			selectionModel.setSelected(e, false);
		}

        // selectedCredentials can carry over from an earlier popup if update kept it in the list,
        // and in that case Proceed starts enabled.
        vmAccountForm.setProceedButtonEnabled(selectedCredentials != null);

		selectionModel.addSelectionChangeHandler(new SelectionChangeEvent.Handler() {
            public void onSelectionChange(SelectionChangeEvent event) {
                selectedCredentials = (CCredentials) selectionModel.getSelectedObject();

				// An account of another type is unselected at once, so it never enables Proceed.
				if (selectedCredentials != null && !contains(vmsAccountTypes, selectedCredentials.getAccountType())) {
					selectionModel.setSelected(selectedCredentials, false);
					selectedCredentials = null;
				}

				vmAccountForm.setProceedButtonEnabled(selectedCredentials != null);
            }
        });

		vmAccountForm.addProceedButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // With nothing selected or no pick handler set, a click does nothing and the popup
                // stays open.
                if (selectedCredentials != null && pickHandler != null) {
                	panel.hide();
                    pickHandler.credentialsPicked(selectedCredentials);
                }
            }
        });
	}
	
	@Override
	public void onModelChanged(List<CCredentials> model, RefreshEventDetails refreshEventDetails) {
		this.model = model;
		update();
	}

	/**
	 * Example: if the scope and type filters keep 'beta', 'Alpha' and 'alpha2' and the search text
	 * is 'AL', the lowercased search keeps 'Alpha' and 'alpha2'. The case-sensitive compareTo
	 * orders 'Alpha' before 'alpha2', because 'A' sorts before 'a'.
	 */
	public void update() {
		filteredList =
				FluentIterable.from(model)
				.filter(AccountFilterUtils.getInstance().filterByAccountScope())
				.filter(AccountFilterUtils.getInstance().filterByAccountType(vmsAccountTypes))
				.filter(filterBySearchBoxInput())
				.toSortedList(sortByAccountName());
        dataProvider.setList(filteredList);

		// A form selection hidden by the new filter is dropped, so a later Proceed click does
		// nothing for it.
		if (!filteredList.contains(selectedCredentials)) {
			selectedCredentials = null;
		}

        // Redrawing also refreshes the greyed style, which depends on vmsAccountTypes.
        credentialsList.redraw();
	}

	private Comparator<? super CCredentials> sortByAccountName() {
		return new Comparator<CCredentials>() {

	        @Override
	        public int compare(CCredentials c1, CCredentials c2) {
	        	// When either name is null, the pair compares as equal.
	        	if(c1.getAccountName() != null && c2.getAccountName() != null) {
	        		return c1.getAccountName().compareTo(c2.getAccountName());
	        	} else {
	        		return 0;
	        	}
	        }
	    };
	}

	private Predicate<? super CCredentials> filterBySearchBoxInput() {
		return new Predicate<CCredentials>() {
			@Override
			public boolean apply(@Nullable CCredentials input) {
				// A null or empty search text keeps every account, and a null name is matched as
				// an empty string.
				String filter = Strings.nullToEmpty(vmAccountSelector.getFilter());
				String accountName = input != null && input.getAccountName() != null ? input.getAccountName() : "";
				return accountName.toLowerCase().contains(filter.toLowerCase());
			}
		};
	}

	/**
	 * Compares enum constants by identity. Callers reach it only after vmsAccountTypes has been
	 * checked for null.
	 */
	private static <E extends Enum<?>> boolean contains(final E[] array, final E v) {
	    for (final E e : array) {
	        if (e == v) {
	            return true;
	        }
	    }
	    return false;
	}

	public void setPickHandler(PickHandler pickHandler) {
		this.pickHandler = pickHandler;
	}

	public void showClearAccountButton(boolean visible){
		vmAccountSelector.showClearAccountButton(visible);
	}
	
	/**
	 * Receives the chosen account, or a request to clear the account, from the menu and forms.
	 */
	public interface PickHandler {
		void credentialsPicked(CCredentials credentials);
		void onClearAccount();
	}

	private class CredentialsCell extends AbstractCell<CCredentials> {
		/**
		 * CSS class for rows shown while no account types are allowed.
		 */
		private static final String GRAYED_OUT_STYLE = "grayed_italic";

        private CredentialsCell() {
            // The cell consumes no browser events itself; clicks reach the list's selection model.
            super(new String[0]);
        }
        
        @Override
        public void render(Cell.Context context, CCredentials credentials, SafeHtmlBuilder sb) {
        	// The name is escaped before it is used in both the id and the text; a null name
        	// renders as "null".
        	String value = SafeHtmlUtils.htmlEscape(String.valueOf(credentials.getAccountName()));
			final String style = vmsAccountTypes == null ? GRAYED_OUT_STYLE : "";
			// Element id built from the escaped name; for example, account root gets
			// serversTab_serversTable_assignAccount_root.
			final String id = "serversTab_serversTable_assignAccount_" + value;
			sb.appendHtmlConstant("<li class=\"" + style + "\" id=\"" + id + "\">");
			// Inactive accounts get a grey "(disabled)" suffix, but picking here depends only on
			// the type check.
			sb.appendHtmlConstant(credentials.isActive() ? value : appendDisabledMessage(value));
			sb.appendHtmlConstant("</li>");
        }

		private String appendDisabledMessage(String value) {
			return value + "<i style=\"color: gray;\"> (disabled)</i>";
		}

    }
}
