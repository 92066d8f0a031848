/*
 * Runs the account rules table of the policy area: it defines the table columns, keeps the latest
 * rule list pushed by the repository listener, and opens a popup form whose result is sent to the
 * account rule service to create or update a rule. Option lists for the form selectors are loaded
 * from the general service at construction and reloaded when a smart group or credentials refresh
 * event arrives. Clicks in the action cells lead to a delete confirmation, the edit form or a
 * priority move. Rule ids already sent for deletion and a pending priority flag stop repeat
 * requests, and the flag clears when a new model arrives. Editing, the priority column, the
 * actions column and the option loading all depend on the user being allowed to manage both smart
 * groups and public accounts.
 */
package com.branovia.vmanage.server.client.modules.policy.accounts;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.DefaultCellTableBuilder;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.widgets.cell.actions.ActionsCell;
import com.branovia.vmanage.server.client.controllers.ConfigurableTableController;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.events.RefreshGwtEvent;
import com.branovia.vmanage.server.client.model.CAccountRule;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.modules.policy.commons.Action;
import com.branovia.vmanage.server.client.modules.policy.commons.RulesActionCellUtil;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.modules.policy.resources.PolicyResources;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtServiceAsync;
import com.branovia.vmanage.server.client.modules.settings.ActivatableController;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.repository.PolicyAccountRepository;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
public class PolicyAccountController extends ConfigurableTableController<CAccountRule> implements ModelChangeListener<List<CAccountRule>>, ActivatableController{

	/**
	 * Default width passed to the configuration of each text column.
	 */
	private static final int DEFAULT_COLUMN_WIDTH = 150;
	/**
	 * Rows per page, handed to the base table controller.
	 */
	private static final int FIXED_TABLE_PAGE_SIZE = 19;
	/**
	 * Element id prefix that also routes a click to the edit form, alongside the edit action
	 * check.
	 */
	private static final String EDIT_LINK_ID_PREFIX = "edit_account_rule_";

	/**
	 * Ids of rules whose deletion was confirmed and sent; a later delete click on such a rule does
	 * not open the confirmation again.
	 */
	private final Set<Long> requestedRulesToDelete = new HashSet<Long>();
	/**
	 * Set once a priority up or down request is sent, so further arrow clicks are ignored until
	 * onModelChanged clears it.
	 */
	private boolean updatePriorityRequested = false;

	@Inject
	protected PolicyMessages messages;

	private final PolicyAccountsLayout layout;
	final AccountRuleGwtServiceAsync accountRulesService;
    private final GwtServiceAsync generalService;
	/**
	 * The form in the open popup; it is replaced on each popup and set to null when the popup
	 * closes.
	 */
	AccountRuleForm ruleForm;
	/**
	 * Last rule list from the repository; the renderer reads each rule's index and the list size
	 * from it.
	 */
	private List<CAccountRule> currentRules = new ArrayList<CAccountRule>();
	/**
	 * Option lists for the form selectors; async callbacks refill them in place.
	 */
	private FormData ruleFormData;
	/**
	 * True only if the user may manage both smart groups and public accounts; it gates the create
	 * link, the priority and actions columns, and loading of the option lists.
	 */
	private final boolean canCreateEditDeleted;

	@Inject
	public PolicyAccountController(final PolicyAccountsLayout layout, final PolicyAccountsTable table, final EventBus eventBus,
                                   final GwtServiceAsync service, final AccountRuleGwtServiceAsync accountRulesService,
								   final PolicyAccountRepository repository){
		super(table, eventBus, ClientTable.RULEBASE_ACCOUNT_TABLE, CAccountRule.class, service, FIXED_TABLE_PAGE_SIZE);
		this.layout = layout;
		this.accountRulesService = accountRulesService;
		this.generalService = service;
		canCreateEditDeleted = Permissions.canManageSmartGroups() && Permissions.canManagePublicAccounts();

		PolicyResources.INSTANCE.css().ensureInjected();
		CommonResources.INSTANCE.css().ensureInjected();

		// Must come before init, because table and pager are provided UiFields that the template
		// binding reads.
		layout.setTable(table, getPager());
		layout.init();

        table.setTableBuilder(new DefaultCellTableBuilder(table));

		// Registers this controller so new rule lists arrive through onModelChanged.
		repository.addListener(this);
		layout.setHandler(createAccountRulesLayoutHandler());

		layout.enableEditOperations(canCreateEditDeleted);
		// Runs after canCreateEditDeleted is set; without that permission no option lists are
		// requested.
		initFormData();
		initEventBusHandler(eventBus);
	}

	/**
	 * Start and stop need no work here.
	 */
	@Override
	public void onStop() {}
	@Override
	public void onStart() {}

	@Override
	public IsWidget getWidget(){
		return layout;
	}

	@Override
	public void onModelChanged(List<CAccountRule> model, RefreshEventDetails refreshEventDetails) {
		currentRules = model;
		updateContent(model);
		resizeManager.resizeColumns();
		updatePriorityRequested = false;
	}

	@Override
	protected void createColumns(){
		addPriorityColumn();
		addSmartGroupColumn();
        addLinuxAccountNameColumn();
        addWindowsAccountNameColumn();
        addSolarisAccountNameColumn();
        addAixAccountNameColumn();
        addMacAccountNameColumn();
        addAwsWindowsAdminAccountNameColumn();
		addLastModifiedDateColumn();
		addModifyUserColumn();
        addCommentColumn();
		addActionsColumn();
	}

	/**
	 * The create link opens an empty form, with no rule and so no id.
	 */
	private PolicyAccountsLayout.Handler createAccountRulesLayoutHandler(){
		return new PolicyAccountsLayout.Handler(){
			@Override
			public void onCreateNewAccountRule() {
				createRuleFormPopup(null);
			}
		};
	}

	/**
	 * Builds a fresh form for each popup; the rule id, or null for a new rule, is captured by the
	 * handler that saves it.
	 */
	private void createRuleFormPopup(CAccountRule rule){
		PopupPanel popup = new TitledPopupPanel(messages.rulebaseCreateTitle());
		ruleForm = new AccountRuleForm();
		// Needs ruleForm created first, since it writes the selector values into that field.
		setAllRuleSelectorsValues(rule);
		Long ruleId = rule != null ? rule.getId() : null;
		ruleForm.setHandler(createAccountRuleFormHandler(popup,ruleId));

		popup.setWidget(ruleForm);

		popup.center();
	}

	/**
	 * For an existing rule each selector is preset to that rule's value, and for a new rule null
	 * is passed; the comment is set only when a rule exists, so a new form keeps its own default.
	 */
	private void setAllRuleSelectorsValues(final CAccountRule existingRule) {
		ruleForm.setSmartGroupSelectorValues(ruleFormData.smartGroups, existingRule != null ? existingRule.getSmartGroupName() : null);
		ruleForm.setLinuxAccountSelectorValues(ruleFormData.linuxAccount, existingRule != null ? existingRule.getLinuxAccountName() : null);
		ruleForm.setWindowsAccountSelectorValues(ruleFormData.windowsAccount, existingRule != null ? existingRule.getWindowsAccountName() : null);
		ruleForm.setSolarisAccountSelectorValues(ruleFormData.solarisAccount, existingRule != null ? existingRule.getSolarisAccountName() : null);
		ruleForm.setAixAccountSelectorValues(ruleFormData.aixAccount, existingRule != null ? existingRule.getAixAccountName() : null);
		ruleForm.setMacAccountSelectorValues(ruleFormData.macAccount, existingRule != null ? existingRule.getMacAccountName() : null);
		ruleForm.setAwsWindowsAdminAccountSelectorValues(ruleFormData.awsAccount, existingRule != null ? existingRule.getAwsWindowsAdminAccountName() : null);
        if (existingRule != null) {
			ruleForm.setComment(existingRule.getComment());
        }
	}

	/**
	 * A null id makes createOrUpdate create a rule, while a rule's id makes it update that rule.
	 */
	private AccountRuleForm.Handler createAccountRuleFormHandler(final PopupPanel popup, final Long id) {
		return new AccountRuleForm.Handler() {
			@Override
			public void onOk(final String smartGroupName, final String linuxAccount,
					final String windowsAccount, final String solarisAccount, String awsWindowsAdminAccount, String aixAccount, String macAccount, String comment)
			{
				CAccountRule newRule = new CAccountRule();
				newRule.setId(id);
				newRule.setSmartGroupName(smartGroupName);
				newRule.setLinuxAccountName(linuxAccount);
				newRule.setWindowsAccountName(windowsAccount);
				newRule.setSolarisAccountName(solarisAccount);
				newRule.setAixAccountName(aixAccount);
				newRule.setMacAccountName(macAccount);
				newRule.setAwsWindowsAdminAccountName(awsWindowsAdminAccount);
                newRule.setComment(comment);
				// Only onSuccess closes the popup, so if the call fails the form stays open with
				// what was entered.
				accountRulesService.createOrUpdate(newRule, new DefaultAsyncCallback<CAccountRule>() {

					@Override
					public void onSuccess(CAccountRule result) {
						closeForm(popup);
					}
				});
			}

			@Override
			public void onCancel() {
				closeForm(popup);
			}

			// Clearing ruleForm leaves the field holding no closed form.
			void closeForm(final PopupPanel popup){
				popup.hide();
				ruleForm = null;
			}
		};
	}

	/**
	 * Each text column maps a rule to a string through handleValueToDisplay, so a null field shows
	 * as empty text.
	 */
	private void addLastModifiedDateColumn() {
		createTextEllipsisColumn(
			"account_r_edit_last_modified_date", 
			messages.rulebaseLastModifiedDateColumn(), 
			DEFAULT_COLUMN_WIDTH, 
			true, 
			new Function<CAccountRule, String>() {
				@Override
				public String apply(CAccountRule rule) {
					// The formatted modify date is passed through the same null to empty step.
					return handleValueToDisplay(DateTimeUtils.dateToString(rule.getModifyDate()));
				}
			}, 
			false
		);
	}

	private void addModifyUserColumn() {
		createTextEllipsisColumn(
			"account_r_modifyUser", 
			messages.rulebaseCreateUserColumn(), 
			DEFAULT_COLUMN_WIDTH, 
			true, 
			new Function<CAccountRule, String>() {
				@Override
				public String apply(CAccountRule rule) {
					return handleValueToDisplay(rule.getModifyUser());
				}
			}, 
			false
		);
	}

    private void addWindowsAccountNameColumn() {
        createTextEllipsisColumn(
          "account_r_windows_acnt",
          messages.accountRulebaseWindowsAccount(),
          DEFAULT_COLUMN_WIDTH,
          true,
          new Function<CAccountRule, String>() {
              @Override
              public String apply(CAccountRule rule) {
                  return handleValueToDisplay(rule.getWindowsAccountName());
              }
          },
          false
        );
    }

    private void addSolarisAccountNameColumn() {
        createTextEllipsisColumn(
          "account_r_solaris_acnt",
          messages.accountRulebaseSolarisAccount(),
          DEFAULT_COLUMN_WIDTH,
          true,
          new Function<CAccountRule, String>() {
              @Override
              public String apply(CAccountRule rule) {
                  return handleValueToDisplay(rule.getSolarisAccountName());
              }
          },
          false
        );
    }

    private void addAixAccountNameColumn() {
        createTextEllipsisColumn(
                "account_r_aix_acnt",
                messages.accountRulebaseAixAccount(),
                DEFAULT_COLUMN_WIDTH,
                true,
                new Function<CAccountRule, String>() {
                    @Override
                    public String apply(CAccountRule rule) {
                        return handleValueToDisplay(rule.getAixAccountName());
                    }
                },
                false
        );
    }

    private void addMacAccountNameColumn() {
        createTextEllipsisColumn(
                "account_r_mac_acnt",
                messages.accountRulebaseMacAccount(),
                DEFAULT_COLUMN_WIDTH,
                true,
                new Function<CAccountRule, String>() {
              @Override
              public String apply(CAccountRule rule) {
                  return handleValueToDisplay(rule.getMacAccountName());
              }
          },
          false
        );
    }

	private void addLinuxAccountNameColumn() {
		createTextEllipsisColumn(
			"account_r_linux_acnt",
			messages.accountRulebaseLinuxAccount(), 
			DEFAULT_COLUMN_WIDTH, 
			true, 
			new Function<CAccountRule, String>() {
				@Override
				public String apply(CAccountRule rule) {
					return handleValueToDisplay(rule.getLinuxAccountName());
				}
			}, 
			false
		);
	}

    private void addAwsWindowsAdminAccountNameColumn() {
        createTextEllipsisColumn(
          "account_r_aws_acnt",
          messages.accountRulebaseAwsWindowsAdminAccount(),
          DEFAULT_COLUMN_WIDTH,
          true,
          new Function<CAccountRule, String>() {
              @Override
              public String apply(CAccountRule rule) {
                  return handleValueToDisplay(rule.getAwsWindowsAdminAccountName());
              }
          },
          false
        );
    }

    /**
     * Uses the overload without the fourth boolean argument, like the smart group column.
     */
    private void addCommentColumn() {
        createTextEllipsisColumn(
                "account_r_comment",
				messages.accountRulebaseComments(),
                DEFAULT_COLUMN_WIDTH,
                new Function<CAccountRule, String>() {
                    @Override
                    public String apply(CAccountRule rule) {
                        return handleValueToDisplay(rule.getComment());
                    }
                },
                false
        );
    }

	private void addSmartGroupColumn(){
		createTextEllipsisColumn(
			"account_r_edit_group", 
			messages.rulebaseGroupColumn(),
			DEFAULT_COLUMN_WIDTH, 
			new Function<CAccountRule, String>() {
				@Override
				public String apply(CAccountRule rule) {
					return handleValueToDisplay(rule.getSmartGroupName());
				}
			}, 
			false
		);
	}

	/**
	 * Per-row action icons, 60 wide and centred; addActionsColumnInternal skips the column without
	 * edit permission.
	 */
	private void addActionsColumn(){
		addActionsColumnInternal(Action.ACTIONS_RULE_ICONS, "account_r_actions", "Actions", 60, HasHorizontalAlignment.ALIGN_CENTER);
	}

	/**
	 * Up and down arrows for reordering rules, 40 wide.
	 */
	private void addPriorityColumn(){
		if(canCreateEditDeleted){
			addActionsColumnInternal(Action.PRIORITY_RULE_ARROWS, "account_r_priority", messages.priorityColumn(), 40, HasHorizontalAlignment.ALIGN_CENTER);
		}
	}

	/**
	 * IdentityColumn hands the whole rule to the cell, which renders it with the renderer for the
	 * given action; the column is neither sortable nor filterable.
	 */
	private void addActionsColumnInternal(Action action, String columnKey, String label, int defaultWidth,
			HasHorizontalAlignment.HorizontalAlignmentConstant align)
	{
		if(canCreateEditDeleted){
			CColumnConfigurationImpl<CAccountRule> columnConfig = new CColumnConfigurationImpl<CAccountRule>(columnKey, label, true, columnsConfiguration.size(), defaultWidth);
			IdentityColumn<CAccountRule> column = new IdentityColumn<CAccountRule>(new AccountRulesActionsCell(new AccountRulesActionsRenderer(action)));
			column.setHorizontalAlignment(align);
			doAddNonSortableAndFilterableColumn(columnConfig, column);
		}
	}

	// Option lists offered by the rule form selectors
	private static class FormData{
		List<String> smartGroups = new ArrayList<String>();
		List<String> windowsAccount = new ArrayList<String>();
		List<String> solarisAccount = new ArrayList<String>();
		List<String> linuxAccount = new ArrayList<String>();
        List<String> awsAccount = new ArrayList<String>();
        List<String> aixAccount = new ArrayList<String>();
		List<String> macAccount = new ArrayList<String>();
	}

	/**
	 * Cell whose clicks on rendered elements become delete, edit or priority requests for the
	 * row's rule.
	 */
	private class AccountRulesActionsCell extends ActionsCell<CAccountRule>{ 
		AccountRulesActionsCell(SafeHtmlRenderer<CAccountRule> renderer) {
			super(renderer);
		}

		@Override
		public void browserEventHandler(CAccountRule rule, NativeEvent event) {
			// Only clicks are handled; other browser events pass without effect.
			if(BrowserEventUtils.getInstance().isEventClickedElement(event)){
				Element el = Element.as(event.getEventTarget());
				// Turns a missing id into an empty string so startsWith below works on every
				// element.
				String id = Strings.nullToEmpty(el.getId());


				// Checks run in this order and at most one branch runs: delete only if this rule
				// has no delete sent yet, edit by action or id prefix, and priority only while no
				// priority request is pending.
				if(RulesActionCellUtil.isRuleElementDeleteAction(el) && !requestedRulesToDelete.contains(rule.getId())){
					openDecisionDialogBox(rule);
				} else if(RulesActionCellUtil.isRuleElementEditAction(el) || id.startsWith(EDIT_LINK_ID_PREFIX)){
					createRuleFormPopup(rule);
				} else if(RulesActionCellUtil.isRuleElementPriorityAction(el) && !updatePriorityRequested){
					updatePriority(rule, el);
				}
			}
		}

		/**
		 * The pending flag is set only when a request is actually sent; a priority element that is
		 * neither up nor down leaves it unchanged.
		 */
		private void updatePriority(CAccountRule rule, Element el) {
			if(RulesActionCellUtil.isRuleElementDecreasePriorityAction(el)){
				accountRulesService.updatePriorityDown(rule.getId(), new DefaultAsyncCallback<Void>());
			} else if(RulesActionCellUtil.isRuleElementIncreasePriorityAction(el)){
				accountRulesService.updatePriorityUp(rule.getId(), new DefaultAsyncCallback<Void>());
			} else {
				return;
			}
			updatePriorityRequested = true;
		}

		/**
		 * On yes the id is recorded before the delete call, so a repeat click while the call runs
		 * is ignored; on no only the dialog closes.
		 */
		private void openDecisionDialogBox(final CAccountRule rule){
			final DecisionDialog dialog = new DecisionDialog(messages.accountRulebaseDeleteConfirmation(rule.getSmartGroupName()));
			dialog.setDecisionHandler(new DecisionDialog.Handler() {
				@Override
				public void onYes() {
					requestedRulesToDelete.add(rule.getId());
					hideDialog();
					accountRulesService.delete(rule.getId(), new DefaultAsyncCallback<Void>());
				}

				@Override
				public void onNo() {
					hideDialog();
				}

				private void hideDialog() {
					dialog.hide(true);
				}
			});

			dialog.center();
		}
	}

	/**
	 * Renders either the action icons or the priority arrows for a row, chosen by the Action given
	 * to the constructor.
	 */
	private class AccountRulesActionsRenderer implements SafeHtmlRenderer<CAccountRule>{

		private final Action action;

		AccountRulesActionsRenderer(Action chosenAction){
			this.action = chosenAction;			
		}

		@Override
		public void render(CAccountRule rule, SafeHtmlBuilder builder) {
			builder.append(render(rule));
		}

		@Override
		public SafeHtml render(CAccountRule rule) {
			// Found with equals in the current list; a rule missing from it gives -1.
			int ruleIndex = currentRules.indexOf(rule);
			switch(action){
			case ACTIONS_RULE_ICONS : return RulesActionCellUtil.renderActionIcons(rule.getSmartGroupName(), canCreateEditDeleted);
			// Passes the rule's index and the list size; the third of five rules passes 2 and 5.
			case PRIORITY_RULE_ARROWS : return RulesActionCellUtil.renderPriorityElement(rule.getSmartGroupName(), ruleIndex, currentRules.size(), true);
			default :
				// Any Action other than the two handled values throws.
				throw new IllegalArgumentException("Action "+action+ " is not supported");
			}
		}
	}

	/**
	 * Creates the empty lists first so the callbacks have lists to fill.
	 */
	private void initFormData() {
		ruleFormData = new FormData();
		updateSmartGroupsInFormData();
		updateAccountsInFormData();
	}

	/**
	 * Only the list touched by the event is reloaded: smart group events refresh the group names,
	 * credentials events refresh every account list, and other event types change nothing.
	 */
	private void initEventBusHandler(EventBus eventBus) {
		eventBus.addHandler(RefreshGwtEvent.TYPE, new RefreshGwtEvent.Handler() {
			@Override
			public void onRefresh(RefreshGwtEvent event) {
				RefreshEventType eventType = event.getEventType();
				if (RefreshEventType.SMART_GROUPS.equals(eventType))
					updateSmartGroupsInFormData();
				else if (RefreshEventType.CREDENTIALS.equals(eventType))
					updateAccountsInFormData();
			}
		});
	}

	private void updateSmartGroupsInFormData() {
		// Skipped without permission, leaving the list empty.
		if (canCreateEditDeleted)
            generalService.getAllSmartGroupsNamesForAccountRules(setCallback(ruleFormData.smartGroups));
	}

	private void updateAccountsInFormData() {
		if (canCreateEditDeleted) {
			generalService.getAllPublicLinuxCredentialsNames(setCallback(ruleFormData.linuxAccount));
			generalService.getAllPublicWindowsCredentialsNames(setCallback(ruleFormData.windowsAccount));
			generalService.getAllPublicSolarisCredentialsNames(setCallback(ruleFormData.solarisAccount));
            generalService.getAllPublicAixCredentialsNames(setCallback(ruleFormData.aixAccount));
			generalService.getAllPublicMacCredentialsNames(setCallback(ruleFormData.macAccount));
            generalService.getAllPublicAwsWindowsAdminCredentialsNames(setCallback(ruleFormData.awsAccount));
        }
	}

	/**
	 * The callback clears and refills the given list object, so the FormData field keeps the same
	 * list and the new names replace the old ones.
	 */
	private DefaultAsyncCallback<List<String>> setCallback(final List<String> data) {
		return new DefaultAsyncCallback<List<String>>() {

			@Override
			public void onSuccess(List<String> result) {
				data.clear();
				data.addAll(result);
			}
		};
	}

	/**
	 * Null becomes empty text, and any other value is returned unchanged.
	 */
	private String handleValueToDisplay(String value){
		return Strings.nullToEmpty(value); 
	}
}
