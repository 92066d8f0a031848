/*
 * Runs the credentials settings screen by keeping the latest credentials list pushed from a
 * repository listener and feeding it to two tables: a paged editable table with edit and remove
 * links, and a read-only summary table capped at ten rows. The edit button on the summary layout
 * opens a popup that holds the management layout and its form. Create and update requests from the
 * form go to the async service. On success, the form returns to create mode, the selection is
 * cleared and both tables are rebuilt from the stored list. Selection, the form's mode and the
 * table data are shared state that every action resets in the same order.
 */
package com.branovia.vmanage.server.client.modules.settings.accounts;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.HasKeyboardSelectionPolicy;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.cellview.client.RowStyles;
import com.google.gwt.user.cellview.client.StylefreeCellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.view.client.ListDataProvider;
import com.google.gwt.view.client.ProvidesKey;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagerMessages;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.commons.widgets.cell.LinkCell;
import com.branovia.vmanage.server.client.controllers.BaseTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CColumnConfiguration;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.CScript;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.CredentialsRepository;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Guice makes one instance per injector, so the tables, data providers and the repository listener
 * registered in the constructor exist once.
 */
@Singleton
public class CredentialsController extends BaseTableController<CCredentials> implements
        ModelChangeListener<List<CCredentials>>, ActivatableController {
    /**
     * Serves three purposes: the suffix appended to truncated text, the value shown when a type,
     * scope or status is null, and the text of the filler row in the read-only table.
     */
    private static final String THREE_DOTS = "...";
    /**
     * The read-only table never shows more rows than this; with a longer list, the last of these
     * rows is the "..." filler row.
     */
    private static final int ROWS_TO_SHOW_IN_RO_TABLE = 10;
    private ManagerMessages messages = GinInjector.INSTANCE.getMessages();

    private static final int NAME_COLUMN_SIZE = 100;
    private static final int MACHINE_TYPE_COLUMN_SIZE = 75;
	private static final int EDIT_ACTION_COLUMN_SIZE = 40;
    private static final int REMOVE_ACTION_COLUMN_SIZE = 40;
    /**
     * Rows per page of the editable table only; the read-only table is limited by invalidate
     * instead.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Cut length for name columns in the read-only table, which has no action columns and so has
     * room for longer text.
     */
    private static final int MAX_TEXT_LENGTH_FOR_READ_ONLY_TABLE = 25;
    /**
     * Cut length for name columns in the editable table; a 13-character name such as
     * "production-db" shows as "producti...".
     */
    private static final int MAX_DISPLAYED_TEXT_LENGTH = 8;
    /**
     * Prefix for the DOM id of every text cell; the rest of the id comes from the account name and
     * the column type.
     */
    private static final String DEBUG_ID_PREFIX = "settingsTab_serverAccounts_credentialsForm_popup_";

    private CredentialsLayout credentialsLayout;
    private CredentialsMngmtLayout mngmtLayout;
    private CredentialsForm form;
    private CredentialsTable table;
    private CredentialsReadonlyTable readonlyTable;

    /**
     * Used only to build text-cell DOM ids, as its lower-cased name, so that columns of the same
     * row get distinct ids.
     */
    private enum ColumnType{
        ACCOUNT_NAME, USERNAME, TYPE, STATUS, SCOPE
    }

    /**
     * Latest model from the repository, held by reference. It starts empty so invalidate works
     * before the first model change arrives.
     */
    private List<CCredentials> list = new ArrayList<>() ;
    private ListDataProvider<CCredentials> dataProvider;
    private SingleSelectionModel<CCredentials> selectionModel;
    /**
     * Null until centerDialog first runs, and replaced with a new panel on every call.
     */
    private PopupPanel credentialsPopup;
    private ListDataProvider<CCredentials> readonlyDataProvider;
    private GwtServiceAsync service;

    @Inject
    public CredentialsController(
            final CredentialsTable table,
            CredentialsReadonlyTable rTable,
            CredentialsMngmtLayout mngmtLayout,
            CredentialsLayout credentialsLayout,
            final GwtServiceAsync service,
            CredentialsRepository credentialsRepository) {
        super(table);
        this.credentialsLayout = credentialsLayout;
        this.mngmtLayout = mngmtLayout;
        this.form = mngmtLayout.getCredentialsForm();

        this.table = table;
        this.readonlyTable = rTable;
        this.service = service;

        // Set before the data provider is attached so the first render already pages at eight
        // rows.
        this.table.setPageSize(PAGE_SIZE);
        createColumns();
        createColumnsForReadonlyTable();

        dataProvider = new ListDataProvider<CCredentials>();
        dataProvider.addDataDisplay(this.table);

        this.readonlyDataProvider = new ListDataProvider<CCredentials>();
        this.readonlyDataProvider.addDataDisplay(this.readonlyTable);

        // Selection is keyed by id, so a copy or a refreshed instance of the same credentials
        // counts as the selected one.
        selectionModel = new SingleSelectionModel<CCredentials>(new ProvidesKey<CCredentials>() {
            @Override
            public Object getKey(CCredentials item) {
                return item.getId();
            }
        });

        this.table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);
        // Marks a row with the "selected" style when it equals the selected object; selectRow
        // redraws the table so that this is evaluated again.
        this.table.setRowStyles(new RowStyles<CCredentials>() {
            @Override
            public String getStyleNames(CCredentials row, int rowIndex) {
				if (row.equals(selectionModel.getSelectedObject())) {
                    return "selected";
                }
                return "";
            }
        });
        this.table.redraw();
        this.readonlyTable.redraw();

        this.form.setHandler(new CredentialsForm.Handler() {

            @Override
            public void update(CCredentials credentials) {
            	// Update and create share one callback, so either success path resets the form and
            	// refreshes the tables; a failure is left to DefaultAsyncCallback and keeps the
            	// form as it is.
            	service.updateCredentials(credentials, createSaveCredentialsCallback());
            }

            @Override
            public void create(CCredentials credentials) {
            	service.createCredentials(credentials, createSaveCredentialsCallback());
            }

            @Override
            public void cancel() {
                reset();
            }

            
            // The form is put back into create mode before the selection is cleared, so no edited
            // row stays highlighted while the form is blank.
            final void reset() {
                switchToCreateMode();
                selectRow(null, false);
            }

            private DefaultAsyncCallback<Void> createSaveCredentialsCallback() {
                return new DefaultAsyncCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        reset();
                        // Rebuilds both tables from the stored list after the save has reset the
                        // form.
                        invalidate();
                    }
                };
            }
        });

        mngmtLayout.setHandler(new CredentialsMngmtLayout.Handler() {
            @Override
            public void cancel() {
                // Relies on centerDialog having run first, because credentialsPopup is null until
                // then.
                credentialsPopup.hide();
            }
        });

        mngmtLayout.addAttachHandler(new AttachEvent.Handler() {
            @Override
            public void onAttachOrDetach(AttachEvent event) {
                // Refreshes both tables when the management layout leaves the page, for example
                // when the popup closes, so the summary reflects any changes made in it.
                if (!event.isAttached()) {
                	invalidate();
                }
            }
        });
        
        
        credentialsLayout.setEditButtonHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Opening the dialog resets the form and selection through update before showing
                // the popup.
                centerDialog();
            }
        });

        // From here on, onModelChanged receives every list the repository publishes.
        credentialsRepository.addListener(this);
    }

    @Override
    public IsWidget getWidget() {
        return credentialsLayout;
    }

    /**
     * Resets selection and form and refreshes the data, then wraps the shared management layout in
     * a new titled popup. The popup is kept in the field so the layout's cancel handler can hide
     * it.
     */
    public PopupPanel centerDialog() {
		update();
		credentialsPopup = new TitledPopupPanel(messages.settingsSystemAccountCredentials());
		credentialsPopup.setWidget(mngmtLayout);
        credentialsPopup.center();
        return credentialsPopup;
    }

    private void createColumnsForReadonlyTable() {
        // The read-only table gets only the five shared text columns, cut at 25 characters.
        createCommonColumns(readonlyTable, MAX_TEXT_LENGTH_FOR_READ_ONLY_TABLE);
    }
    /**
     * Adds the shared text columns cut at 8 characters, then the edit and remove link columns,
     * which only the editable table has.
     */
    private void createColumns() {
        createCommonColumns(table, MAX_DISPLAYED_TEXT_LENGTH);

        CColumnConfiguration<CCredentials> editColumnConfig = new CColumnConfigurationImpl<>("edit", "");
        editColumnConfig.setWidth(EDIT_ACTION_COLUMN_SIZE);
        // IdentityColumn hands the whole credentials object to the cell, which the link renderer
        // needs in order to check scope and build the link id.
        IdentityColumn<CCredentials> editColumn = new IdentityColumn<>(new EditLinkCell(new LinkRenderer(true) {
            @Override
            public String getExpandLabel() {
                return messages.baseEdit();
            }
        }));
        table.addColumn(editColumn, editColumnConfig.getLabel());

        CColumnConfigurationImpl<CScript> removeColumnConfig = new CColumnConfigurationImpl<>("remove", "");
        removeColumnConfig.setWidth(REMOVE_ACTION_COLUMN_SIZE);
        IdentityColumn<CCredentials> removeColumn = new IdentityColumn<>(new RemoveLinkCell(new LinkRenderer(false) {
            @Override
            public String getExpandLabel() {
                return messages.baseRemove();
            }
        }));
        table.addColumn(removeColumn, removeColumnConfig.getLabel());
    }

    /**
     * Adds columns in a fixed order: account name, username, scope, machine type and status. The
     * display function may truncate, while the hint function supplies the tooltip text. The scope,
     * machine type and status columns all use the machine-type width.
     */
    private void createCommonColumns(StylefreeCellTable<CCredentials> table, int maxDisplayedLength) {
        Function<CCredentials, String> accountNameFunction = new AccountNameFunction(maxDisplayedLength);
        // Untruncated account name used as the cell tooltip, so text cut by AccountNameFunction is
        // still readable on hover.
        Function<CCredentials, String> fullAccountNameFunction = new Function<CCredentials, String>() {
            @Override
            public String apply(CCredentials input) {
                return Strings.nullToEmpty(input.getAccountName());
            }
        };
        CColumnConfigurationImpl<CCredentials> accountNameColumnConfig = new CColumnConfigurationImpl<CCredentials>("accountName",
                messages.credentialsControllerAccountName());
        accountNameColumnConfig.setValueProvider(accountNameFunction);
        accountNameColumnConfig.setWidth(NAME_COLUMN_SIZE);
        VmCredentialsTextColumn accountNameColumn = new VmCredentialsTextColumn(accountNameFunction, fullAccountNameFunction, ColumnType.ACCOUNT_NAME);
        table.addColumn(accountNameColumn, accountNameColumnConfig.getLabel());
        table.setColumnWidth(accountNameColumn, NAME_COLUMN_SIZE+"px");

        Function<CCredentials, String> nameFunction = new NameFunction(maxDisplayedLength);
        Function<CCredentials, String> fullNameFunction = new Function<CCredentials, String>() {
            @Override
            public String apply(CCredentials input) {
                return Strings.nullToEmpty(input.getName());
            }
        };
        CColumnConfigurationImpl<CCredentials> nameColumnConfig = new CColumnConfigurationImpl<CCredentials>("username",
        		messages.baseUsername());
        nameColumnConfig.setValueProvider(nameFunction);
        nameColumnConfig.setWidth(NAME_COLUMN_SIZE);
        VmCredentialsTextColumn nameColumn = new VmCredentialsTextColumn(nameFunction, fullNameFunction, ColumnType.USERNAME);
        table.addColumn(nameColumn, nameColumnConfig.getLabel());
        table.setColumnWidth(nameColumn, NAME_COLUMN_SIZE+"px");

        // Scope labels are not truncated, so the same function serves as both display text and
        // tooltip.
        Function<CCredentials, String> scopeDisplayFunction = getScopeDisplayFunction();
        CColumnConfigurationImpl<CCredentials> scopeColumnConfig = new CColumnConfigurationImpl<CCredentials>("account_scope",
                messages.accountScopeColumnLabel());
        scopeColumnConfig.setValueProvider(scopeDisplayFunction);
        scopeColumnConfig.setWidth(MACHINE_TYPE_COLUMN_SIZE);
        VmCredentialsTextColumn scopeColumn = new VmCredentialsTextColumn(scopeDisplayFunction, scopeDisplayFunction, ColumnType.SCOPE);
        table.addColumn(scopeColumn, scopeColumnConfig.getLabel());
        table.setColumnWidth(scopeColumn, MACHINE_TYPE_COLUMN_SIZE+"px");

        // Type text is truncated but also used as its own tooltip, so a cut type shows the cut
        // text on hover as well.
        Function<CCredentials, String> machineTypeFunction = new PushAccountTypeFunction(maxDisplayedLength);
        CColumnConfigurationImpl<CCredentials> machineTypeColumnConfig = new CColumnConfigurationImpl<>("machine_type",
                messages.machineType());
        machineTypeColumnConfig.setValueProvider(machineTypeFunction);
        machineTypeColumnConfig.setWidth(MACHINE_TYPE_COLUMN_SIZE);
        VmCredentialsTextColumn machineTypeColumn = new VmCredentialsTextColumn(machineTypeFunction, machineTypeFunction, ColumnType.TYPE);
        table.addColumn(machineTypeColumn, machineTypeColumnConfig.getLabel());
        table.setColumnWidth(machineTypeColumn, MACHINE_TYPE_COLUMN_SIZE+"px");

        Function<CCredentials, String> activatedFunction = statusDisplayFunction();
        CColumnConfigurationImpl<CCredentials> activatedFunctionColumnConfig = new CColumnConfigurationImpl<CCredentials>("activated_account",
                messages.baseEnabledStatus());
        activatedFunctionColumnConfig.setValueProvider(activatedFunction);
        activatedFunctionColumnConfig.setWidth(MACHINE_TYPE_COLUMN_SIZE);
        VmCredentialsTextColumn activatedColumn = new VmCredentialsTextColumn(activatedFunction, activatedFunction, ColumnType.STATUS);
        table.addColumn(activatedColumn, activatedFunctionColumnConfig.getLabel());
        table.setColumnWidth(activatedColumn, MACHINE_TYPE_COLUMN_SIZE+"px");
    }

    @Override
    public void onModelChanged(List<CCredentials> model, RefreshEventDetails refreshEventDetails) {
        // Keeps the repository's list by reference; invalidate passes this same object to the
        // editable table's provider.
        this.list = model;
        invalidate();
    }

    /**
     * Runs before the popup opens: clear selection, blank the form for a new entry, then reload
     * both tables from the stored list.
     */
    private void update() {
        selectRow(null, false);
        switchToCreateMode();
        invalidate();
    }



    /**
     * Gives the full list to the editable table. The read-only table gets the full list when it
     * has at most ten entries; otherwise it gets the first nine plus a filler row. With 25
     * credentials, items 0 to 8 are shown, followed by one row of "...".
     */
    final void invalidate() {
        dataProvider.setList(this.list);

        if (this.list.size() <= ROWS_TO_SHOW_IN_RO_TABLE){
            readonlyDataProvider.setList(this.list);
        } else {
            //limit number of credentials in RO table
            List<CCredentials> roList = new ArrayList<>(ROWS_TO_SHOW_IN_RO_TABLE);
            // Stops one short of the cap to leave room for the filler row.
            for (int i = 0; i < ROWS_TO_SHOW_IN_RO_TABLE-1; i++) {
                roList.add(this.list.get(i));
            }
            // The filler row has "..." names, and its null type, scope and active values make the
            // other display functions also render "...". Its null scope makes isPublic false.
            CCredentials fakeRow = new CCredentials();
            fakeRow.setAccountName(THREE_DOTS);
            fakeRow.setName(THREE_DOTS);
            fakeRow.setAccountType(null);
            fakeRow.setAccountScope(null);
            fakeRow.setActive(null);
            roList.add(fakeRow);
            readonlyDataProvider.setList(roList);
        }

        table.redraw();
        this.readonlyTable.redraw();
    }

    /**
     * Base for the truncating functions. It carries the per-table length limit, so one class
     * serves both tables with different limits.
     */
    private abstract class HasCutTextFunction implements Function<CCredentials, String> {
        private int maxDisplayedTextLength;

        public HasCutTextFunction(int maxDisplayedTextLength) {
            this.maxDisplayedTextLength = maxDisplayedTextLength;
        }

        protected int getMaxDisplayedLength(){
            return maxDisplayedTextLength;
        }
    }

    private final class AccountNameFunction extends HasCutTextFunction {

        public AccountNameFunction(int maxDisplayedTextLength) {
            super(maxDisplayedTextLength);
        }

        @Override
        public String apply(CCredentials input) {
            // A null input or null account name becomes empty text. Text longer than the limit
            // keeps that many leading characters and gains "...", so the result can be the limit
            // plus three characters long.
            String res = (input == null ? "" : Strings.nullToEmpty(input.getAccountName()));
            if (res.length() > getMaxDisplayedLength()){
                res = res.substring(0, getMaxDisplayedLength());
                res = res + THREE_DOTS;
            }
            return res;
        }
    }

    private final class NameFunction extends HasCutTextFunction {

        public NameFunction(int maxDisplayedTextLength) {
            super(maxDisplayedTextLength);
        }

        @Override
        public String apply(CCredentials vmCredentials) {

            // Same cut rule as the account name, applied to the username.
            String res = (vmCredentials == null ? "" : Strings.nullToEmpty(vmCredentials.getName()));
            if (res.length() > getMaxDisplayedLength()){
                res = res.substring(0, getMaxDisplayedLength());
                res = res + THREE_DOTS;
            }
            return res;
        }
    }

    private final class PushAccountTypeFunction extends HasCutTextFunction {
        public PushAccountTypeFunction(int maxDisplayedTextLength) {
            super(maxDisplayedTextLength);
        }
        @Override
        public String apply(CCredentials credentials) {
            // The type text is shaped first and then cut. A null type becomes "...", which is
            // shorter than either limit and is never cut.
            String res = credentials == null ? "" : getAccountTypeRepresentation(credentials.getAccountType());
            if (res.length() > getMaxDisplayedLength()){
                res = res.substring(0, getMaxDisplayedLength());
                res = res + THREE_DOTS;
            }
            return res;
        }
    }

    /**
     * Null gives "...", and text shorter than two characters is returned as is. Otherwise the text
     * is cut at its first space and capitalised, so a value printing as "WINDOWS SERVER" becomes
     * "Windows".
     */
    private String getAccountTypeRepresentation(PushAccountType accountType) {
        if (accountType == null){
            return THREE_DOTS;
        }
        String type = accountType.toString();
        if (type.length() < 2){
            return type;
        }
        type = getFirstWord(type);
        return type.substring(0,1).toUpperCase() + type.substring(1).toLowerCase();
    }

    /**
     * Returns the text before the first space, or the whole text when there is no space.
     */
    private static final String getFirstWord(String text) {
        if(text.indexOf(' ')> -1) {
            text = text.substring(0, text.indexOf(' '));
        }
        return text;
    }

  /**
   * Text column that renders a div with a DOM id and a tooltip. The visible text comes from one
   * function and the title from another, and both are HTML-escaped.
   */
  private class VmCredentialsTextColumn extends TextColumn<CCredentials> {
        private Function<CCredentials, String> vmCredentialsFunction;
        private Function<CCredentials, String> vmCredentialsHintFunction;
        private ColumnType columnType;

        public VmCredentialsTextColumn( Function<CCredentials, String> vmCredentialsFunction,
                                        Function<CCredentials, String> vmCredentialsHintFunction,
                                        ColumnType columnType) {
            this.vmCredentialsFunction = vmCredentialsFunction;
            this.vmCredentialsHintFunction = vmCredentialsHintFunction;
            this.columnType = columnType;
        }

        @Override
        public void render(Cell.Context context, CCredentials object, SafeHtmlBuilder sb) {
            // Both the id and the title are escaped because they are inserted into a raw HTML
            // constant; the cell body goes through appendEscaped.
            sb.appendHtmlConstant("<div style=\"font-size: 12px\" id=\""+SafeHtmlUtils.htmlEscape(generateCredentialsDomId(object))+"\" title=\"" + SafeHtmlUtils.htmlEscape(String.valueOf(vmCredentialsHintFunction.apply(object))) + "\">");
            sb.appendEscaped(vmCredentialsFunction.apply(object));
            sb.appendHtmlConstant("</div>");
        }

        @Override
        public String getValue(CCredentials object) {
            // Returns the possibly truncated display text, not the tooltip text.
            return vmCredentialsFunction.apply(object);
        }

        /**
         * Joins the account name and the lower-cased column type, then replaces spaces with
         * underscores. For "my acct" in the username column, the suffix is "my_acct_username". A
         * null account name concatenates as the text "null".
         */
        private String generateCredentialsDomId(CCredentials credentials){
            String uniqueValue = credentials.getAccountName() + "_" + columnType.name().toLowerCase();
            return  DEBUG_ID_PREFIX + uniqueValue.replaceAll(" ", "_");
        }
    }

  /**
   * Renders an edit or remove anchor. The subclass supplies the label, and the flag chooses the id
   * segment.
   */
  private abstract class LinkRenderer implements SafeHtmlRenderer<CCredentials> {
      private boolean isEdit;

      public LinkRenderer(boolean isEdit) {
          this.isEdit = isEdit;
      }

      @Override
		public SafeHtml render(CCredentials vmCredentials) {
          SafeHtmlBuilder sb = new SafeHtmlBuilder();

          // Public credentials get an empty cell unless the user may manage public accounts; every
          // other scope, null included, always gets the link.
          if (!CredentialsController.this.isPublic(vmCredentials) || Permissions.canManagePublicAccounts()){
              String id = "settingsTab_serverAccounts_credentialsForm_" + (isEdit ? "edit_" : "remove_") + vmCredentials.getAccountName();
              sb.appendHtmlConstant("<a id=\""+SafeHtmlUtils.htmlEscape(id)+"\" class=\"small icon icon_16 cursorHand \">");
              // The label is inserted as an HTML constant without escaping, while the id above is
              // escaped.
              sb.appendHtmlConstant(getExpandLabel() + "</a>");
          }

          return sb.toSafeHtml();
      }

      @Override
      public void render(CCredentials object, SafeHtmlBuilder builder) {
          // Delegates to the SafeHtml-returning overload so both render paths produce the same
          // markup.
          builder.append(render(object));
      }

      public abstract String getExpandLabel();
  }

    @SuppressWarnings("UnusedDeclaration")
  public boolean isPublic(CCredentials vmCredentials) {
      // A null scope, as on the filler row, is not public.
      return vmCredentials.getAccountScope() == CCredentials.AccountScope.PUBLIC;
  }

  private class EditLinkCell extends LinkCell<CCredentials> {

      public EditLinkCell(SafeHtmlRenderer<CCredentials> renderer) {
          super(renderer);
      }

      @Override
      protected void onLinkClick(CCredentials credentials) {
          // Repeats the renderer's permission check, so a click is ignored for public credentials
          // the user may not manage.
          if (!isPublic(credentials) || Permissions.canManagePublicAccounts()) {
              editLinkDown(credentials);
          }
      }
  }

  private class RemoveLinkCell extends LinkCell<CCredentials> {

      public RemoveLinkCell(SafeHtmlRenderer<CCredentials> renderer) {
          super(renderer);
      }

      @Override
      protected void onLinkClick(CCredentials credentials) {
          // Same permission check as the edit cell, applied before the confirmation dialog opens.
          if (!isPublic(credentials) || Permissions.canManagePublicAccounts()) {
              removeLinkDown(credentials);
          }
      }
  }


    private void editLinkDown(CCredentials value) {
        // The form edits a copy, so changes made in the form do not reach the object held in the
        // list until a save and a new model arrive; true puts the form in edit mode.
        form.configure(clone(value), true);
        selectRow(value, true);
    }

    /**
     * Copies field by field into a new object; any field added to CCredentials must also be copied
     * here, or an edit would drop it.
     */
    private CCredentials clone(CCredentials credentials) {
        CCredentials newCreds = new CCredentials();

        newCreds.setId(credentials.getId());
        newCreds.setCreationDate(credentials.getCreationDate());
        newCreds.setAccountName(credentials.getAccountName());
        newCreds.setAccountType(credentials.getAccountType());
        newCreds.setName(credentials.getName());
        newCreds.setPassword(credentials.getPassword());
        newCreds.setSshKey(credentials.getSshKey());
        newCreds.setSshKeyPassphrase(credentials.getSshKeyPassphrase());
        newCreds.setUuid(credentials.getUuid());
        newCreds.setActive(credentials.isActive());
        newCreds.setAccountScope(credentials.getAccountScope());

        return newCreds;
    }

    /**
     * Asks for confirmation and sends the removal by id only after the user answers yes; either
     * answer hides the dialog first.
     */
    private void removeLinkDown(final CCredentials value) {
		final DecisionDialog popup = new DecisionDialog("Are you sure you want to remove credentials?");
		popup.setDecisionHandler(new DecisionDialog.Handler() {
			@Override
			public void onYes() {
				popup.hide();
				service.removeCredentials(value.getId(), new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						// After a successful removal, the form goes back to create mode; the
						// selection and table data are not changed here.
						switchToCreateMode();
					}
				});
			}

			@Override
			public void onNo() {
				popup.hide();
			}
		});
		popup.center();
    }

    /**
     * Selecting a row turns keyboard selection on. Clearing (the credentials argument is then
     * ignored) turns it off. Either way, the table is redrawn so the row styles update.
     */
    final void selectRow(CCredentials credentials, boolean select) {
        if (select) {
            selectionModel.setSelected(credentials, true);
            table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.ENABLED);
        } else {
            selectionModel.setSelected(null, true);
            table.setKeyboardSelectionPolicy(HasKeyboardSelectionPolicy.KeyboardSelectionPolicy.DISABLED);
        }
        table.redraw();
    }

    /**
     * Gives the form a fresh object with a new UUID and passes false where editLinkDown passes
     * true, so the next save goes through create.
     */
    final void switchToCreateMode() {
        CCredentials credentials = new CCredentials();
        credentials.setUuid(UUID.uuid());
        form.configure(credentials, false);
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onStart() {

    }

    private Function<CCredentials, String> statusDisplayFunction() {
        return new Function<CCredentials, String>() {
            @Override
            public  @Nullable String apply(@Nullable CCredentials cCredentials) {
                // A null row shows empty text, unlike the scope and type functions, which show
                // "...".
                if (cCredentials == null){
                    return "";
                }
                return getStatusDisplayValue(cCredentials);
            }
        };
    }

    private Function<CCredentials, String> getScopeDisplayFunction() {
        return new Function<CCredentials, String>() {
            @Override
            public  @Nullable String apply(@Nullable CCredentials cCredentials) {
                // Null credentials, a null scope or any scope other than personal or public all
                // show "...".
                CCredentials.AccountScope scope = cCredentials==null ? null : cCredentials.getAccountScope();
                if (scope == null){
                    return THREE_DOTS;
                }
                if (scope.equals(CCredentials.AccountScope.PERSONAL)){
                    return messages.accountPersonalOption();
                }
                if (scope.equals(CCredentials.AccountScope.PUBLIC)){
                    return messages.accountPublicOption();
                }
                return THREE_DOTS;
            }
        };
    }

    private String getStatusDisplayValue(CCredentials cCredentials) {
        Boolean active = cCredentials.isActive();
        // Active is a nullable Boolean; null, as on the filler row, shows "..." instead of enabled
        // or disabled.
        if (active == null){
            return THREE_DOTS;
        }
        return active.booleanValue() ? messages.baseCredentialsEnabled() : messages.baseCredentialsDisabled();
    }

}
