/*
 * Runs the popup editor for policy rules: a grouped cell table where the user adds rules through a
 * RuleForm, removes rules and swaps priorities inside a group, then sends every edit in one batch.
 * Each edit changes the rules in initialDataList and is recorded in a ChangeSet of new, modified
 * and removed rules. openEditDialog recreates that ChangeSet and onApply hands it to the policy
 * service. rulesMap holds each group's child rules in display order. The priority arrows and
 * remove links write the rule id, group name and priority into their DOM ids, and the click
 * handlers parse these ids back to find the rule. openEditDialog must run before any handler that
 * touches the changeset, because only it assigns that field.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gwt.cell.client.AbstractSafeHtmlCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.cell.client.ValueUpdater;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.text.shared.SafeHtmlRenderer;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.PolicyRuleStatus;
import com.branovia.model.shared.RefreshEventDetails;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.client.commons.BrowserEventUtils;
import com.branovia.vmanage.server.client.commons.CommonCssResources;
import com.branovia.vmanage.server.client.commons.CommonResources;
import com.branovia.vmanage.server.client.commons.CustomRpcRequestBuilder;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.GinInjector;
import com.branovia.vmanage.server.client.commons.ManagementToolCellTableBuilder;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.commons.UUID;
import com.branovia.vmanage.server.client.controllers.DefaultAsyncCallback;
import com.branovia.vmanage.server.client.controllers.Permissions;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.IllegalPolicyRuleDataException;
import com.branovia.vmanage.server.client.modules.policy.resources.PolicyResources;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtServiceAsync;
import com.branovia.vmanage.server.client.repository.ModelChangeListener;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;
import com.branovia.vmanage.server.client.widgets.DecisionDialog;
import com.branovia.vmanage.server.client.widgets.ErrorDialog;
import com.branovia.vmanage.server.client.widgets.TitledPopupPanel;
import com.branovia.vmanage.server.shared.utils.ChangeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A single shared instance. It is also a listener for rule lists and replaces the shown data
 * whenever the list is pushed in through onModelChanged.
 */
@Singleton
public class PolicyBranoviaEditController extends PolicyBranoviaCommonController
		implements ModelChangeListener<List<CRule>> {
	private PolicyBranoviaEditLayout layout;
	private PolicyGwtServiceAsync policyService;
	private SystemSettings systemSettings;
	private GwtServiceAsync gwtService;
	/**
	 * The pending edits of the current dialog session. A new ChangeSet is created on each
	 * openEditDialog, and the whole set is sent on Apply.
	 */
	private ChangeSet<CRule> changeset;
	/**
	 * Separates the parts of the DOM ids built for the remove links and priority arrows. Group
	 * names therefore must not contain it, or the split positions shift.
	 */
	private static final String DOM_ID_DELIMITER = "_";
	private static final String ARROW_UP_DIRECTION = "up";
	private static final String ARROW_DOWN_DIRECTION = "down";
	private static final String RULE_ACTION_REMOVE_ID_PREFIX = "rule_remove_";
	private CommonCssResources commonCss = CommonResources.INSTANCE.css();
	private final int PRIORITY_COLUMN_WIDTH = 65;
	/**
	 * Non-null only while the add-rule form is open. Both OK and Cancel reset it to null.
	 */
	private RuleForm ruleForm;

	@Inject
	public PolicyBranoviaEditController(final PolicyBranoviaEditLayout layout, final PolicyBranoviaEditTable table,
			final EventBus eventBus, final PolicyGwtServiceAsync policyService, GwtServiceAsync service) {
		// The base controller receives the table, the event bus, the table key and the service,
		// and supplies the shared state used here: initialDataList, rulesMap, messages,
		// columnsConfiguration and the pager.
		super(table, eventBus, ClientTable.RULEBASE_EDIT_TABLE, CRule.class, service);
		gwtService = service;
		this.policyService = policyService;
		this.layout = layout;
		table.setPageSize(DEFAULT_PAGE_SIZE);

		// The table and pager must be handed to the layout before the table builder and sort
		// handler are set on the table.
		layout.init(table, getPager());

		table.setTableBuilder(new ManagementToolCellTableBuilder<CRule>(table));

		// Sorting works on the list returned by getList(), so column sorts reorder that
		// client-side list.
		table.addColumnSortHandler(new ColumnSortEvent.ListHandler<CRule>(getList()));

		((ServiceDefTarget) gwtService).setRpcRequestBuilder(new CustomRpcRequestBuilder());
		((ServiceDefTarget) policyService).setRpcRequestBuilder(new CustomRpcRequestBuilder());

		// Caches the latest system settings. onAdd reads the rules limit from this cached value,
		// so the limit check uses whatever the repository last pushed.
		GinInjector.INSTANCE.getSystemSettingsRepository().addListener(new ModelChangeListener<SystemSettings>() {
			@Override
			public void onModelChanged(SystemSettings model, RefreshEventDetails refreshEventDetails) {
				PolicyBranoviaEditController.this.systemSettings = model;
			}
		});
	}

	/**
	 * Intentionally empty. Resizing in this dialog never persists a column configuration.
	 */
	@Override
	protected void resizeColumnsAndSaveConfig() {
		// prevent columns config saving
	}

	@Override
	protected void resizeColumns() {
		resizeManager.resizeColumns(1000);
	}

	public IsWidget getWidget() {
		return layout;
	}

	/**
	 * Columns are added in display order. Each configuration takes columnsConfiguration.size() as
	 * its position, so the next free index is used at the moment it is added.
	 */
	@Override
	protected void createColumns() {
		// Product
		addProductColumn();

		// Package Name
		addPackageNameColumn();

		// Saved Filter
		addSavedFilterColumn();

		// Comment
		addCommentColumn();

		// Username
		addUserColumn(true);

		// Create Date
		addCreateDateColumn(true);

		// LastModifiedDate
		createTextEllipsisColumn("r_edit_last_modified_date", messages.rulebaseLastModifiedDateColumn(), 200,
				new Function<CRule, String>() {
					@Override
					public String apply(CRule rule) {
						return Strings.nullToEmpty(DateTimeUtils.dateToString(rule.getModifyDate()));
					}
				}, false);

		// Priority
		addPriorityColumn();

		// Actions
		CColumnConfigurationImpl<CRule> actionsColumnConfig = new CColumnConfigurationImpl<>("r_edit_actions", "Actions",
				true, columnsConfiguration.size(), 100, 100);
		actionsColumnConfig.setAutoExpandable(false);

		Column<CRule, CRule> actionsColumn = new IdentityColumn<>(new ActionsCell(new ActionsRenderer()));
		actionsColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		doAddNonSortableAndFilterableColumn(actionsColumnConfig, actionsColumn);
	}

	/**
	 * Builds a fixed-width priority column (65 px, not auto-expandable). Its cell draws the
	 * up/down arrows, and its value provider exposes the numeric priority as text.
	 */
	private void addPriorityColumn() {
		CColumnConfigurationImpl<CRule> priorityColumnConfig = new CColumnConfigurationImpl<CRule>("priority",
				messages.priorityColumn(), true, columnsConfiguration.size(), PRIORITY_COLUMN_WIDTH,
				PRIORITY_COLUMN_WIDTH);
		priorityColumnConfig.setAutoExpandable(false);

		Column<CRule, CRule> priorityColumn = new IdentityColumn<>(
				new PrioritySettingsCell(new PriorityColumnRenderer()));

		priorityColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		priorityColumnConfig.setValueProvider(new Function<CRule, String>() {
			@Override
			public String apply(CRule input) {
				return Strings.nullToEmpty(String.valueOf(input.getPriority()));
			}
		});
		baseTable.setColumnWidth(priorityColumn, PRIORITY_COLUMN_WIDTH, Style.Unit.PX);
		priorityColumn.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		doAddNonSortableAndFilterableColumn(priorityColumnConfig, priorityColumn);
	}

	/**
	 * Opens the edit popup for the given rules. It starts a fresh changeset and wires the layout's
	 * Add, Apply, Cancel and Group buttons. The handler's closures share this popup and changeset.
	 */
	public void openEditDialog(List<CRule> list) {
		this.initialDataList = list;
		changeset = new ChangeSet<CRule>();
		final PopupPanel popup = new TitledPopupPanel(messages.rulebaseEditTitle());

		layout.setHandler(new PolicyBranoviaEditLayout.Handler() {
			@Override
			public void onAdd() {
				policyService.countRules(new DefaultAsyncCallback<Long>() {
					@Override
					public void onSuccess(Long rulesCount) {
						// Counts stored rules plus pending new ones minus pending removals.
						// Example: 95 stored, 3 new, 1 removed and a limit of 97 give 97 >= 97, so
						// the error is shown and no form opens.
						if (rulesCount + changeset.getNew().size() - changeset.getRemoved()
								.size() >= systemSettings.getNumberOfRulesLimit()) {
							new ErrorDialog(messages.servicePolicyNumberOfRulesExceeded(
									String.valueOf(systemSettings.getNumberOfRulesLimit()))).center();
						} else {
							// The form opens only after three calls succeed in sequence: the rule
							// count, the smart groups and the packages. No groups means no form.
							gwtService.getAllSmartGroups(new DefaultAsyncCallback<List<CSmartGroup>>() {
								@Override
								public void onSuccess(final List<CSmartGroup> allGroups) {
									if (allGroups.isEmpty()) {
										new ErrorDialog(messages.rulebaseNoGroupsWarning()).center();
									} else {
										gwtService.getAllBranoviaPackages(new DefaultAsyncCallback<List<CAgentService>>() {
											@Override
											public void onSuccess(List<CAgentService> result) {
												setPopupPanel(allGroups, result);
											}
										});
									}
								}
							});
						}
					}
				});
			}

			@Override
			public void onApply() {
				// The popup is hidden before the server answers, so a failure is reported through
				// a dialog rather than inside the editor.
				popup.hide();
				policyService.updateRules(changeset, new DefaultAsyncCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						GinInjector.INSTANCE.getPolicyBranoviaController().disableEditButton();
					}

					@Override
					public void onFailureDo(Throwable caught) {
						// Rule-data validation errors show the server's message. Every other
						// failure goes to the default handling.
						if (caught instanceof IllegalPolicyRuleDataException) {
							new ErrorDialog(caught.getMessage()).center();
						} else {
							super.onFailureDefault(caught);
						}
					}
				});
			}

			@Override
			public void onCancel() {
				popup.hide();
			}

			@Override
			public void onGroupRules() {
				doUpdateTableContent();
			}
		});
		popup.setWidget(layout);
		popup.center();
		DOM.getElementById("rulebase_loading").addClassName("controller_loading_in_progress");
		DOM.getElementById("rulebase_loading").removeClassName("controller_loading_in_progress");
		doUpdateTableContent();

	}

	/**
	 * Shows the add-rule form in its own popup. On OK it builds the rule and merges it into both
	 * the changeset and the shown data.
	 */
	private void setPopupPanel(List<CSmartGroup> allGroups, Collection<CAgentService> packages) {
		final PopupPanel popup = new TitledPopupPanel(messages.rulebaseCreateTitle());
		ruleForm = new RuleForm(allGroups, packages);
		ruleForm.setHandler(new RuleForm.Handler() {
			@Override
			public void onOk(CSmartGroup group, CAgentService pack, String comment) {
				popup.hide();
				CRule rule = createRule(group, pack, comment);
				updateAddedRule(rule);
				ruleForm = null;
			}

			private CRule createRule(CSmartGroup group, CAgentService pack, String comment) {
				CRule rule = new CRule();
				rule.setGroup(group);
				rule.setAgentService(pack);
				rule.setComment(comment);
				// New rules have no id yet. The uuid is what getRulePredicate matches them by
				// until they are saved.
				rule.setUuid(UUID.uuid());
				rule.setCreateUser(getCurrentUserName());
				// Only rules whose package agent is Branovia start enabled. All other rules start
				// disabled.
				if (pack.getAgent().isBranovia()) {
					rule.setStatus(PolicyRuleStatus.ENABLED);
				} else {
					rule.setStatus(PolicyRuleStatus.DISABLED);
				}
				// The new rule goes after the last child of its group. Example: children with
				// priorities 1, 2, 3 give 4, and an empty or missing group gives 1.
				rule.setPriority(getLastPriorityByProduct(getGroupByAgentName(rule)));
				rule.setCreateDate(new Date());
				return rule;
			}

			// The rule is added both to the changeset (sent on Apply) and to initialDataList
			// (shown now). doUpdateTableContent rebuilds rulesMap as the table redraws.
			private void updateAddedRule(CRule rule) {
				changeset.addNew(rule);
				initialDataList.add(rule);
				applyFilters(false);
				doUpdateTableContent();
			}

			@Override
			public void onCancel() {
				popup.hide();
				ruleForm = null;
			}
		});
		popup.setWidget(ruleForm);
		popup.center();
	}

	public RuleForm getRuleForm() {
		return ruleForm;
	}

	private String getCurrentUserName() {
		return GinInjector.INSTANCE.getMainLayoutContorller().getCurrentUser().getUsername();
	}

	/**
	 * Uses the priority of the last child in the group's current order, not a maximum, so the
	 * group list must be in priority order for the result to follow the others.
	 */
	private long getLastPriorityByProduct(String groupByAgentName) {
		long priority = 1;
		List<CRule> children = getChildRulesFromRulesMapByGroupName(groupByAgentName);
		if (!children.isEmpty()) {
			CRule lastRule = children.get(children.size() - 1);
			priority = lastRule.getPriority() + 1;
		}
		return priority;
	}

	/**
	 * Asks for confirmation, then drops the rule from the pending new and modified lists. Only a
	 * rule with an id is queued for removal, so an unsaved rule simply vanishes.
	 */
	private void removeLinkDown(final CRule rule) {
		final DecisionDialog confirmDelete = new DecisionDialog(messages.rulebaseDeleteConfirm());

		confirmDelete.setDecisionHandler(new DecisionDialog.Handler() {
			@Override
			public void onYes() {
				hideDialog();

				if (!changeset.getNew().isEmpty()) {
					Iterables.removeIf(changeset.getNew(), getRulePredicate(rule));
				}
				if (!changeset.getModified().isEmpty()) {
					Iterables.removeIf(changeset.getModified(), getRulePredicate(rule));
				}
				if (rule.getId() != null) {
					changeset.addRemoved(rule);
				}

				String groupByAgentName = getGroupByAgentName(rule);
				// The index must be taken before the rule leaves initialDataList.
				// updateOtherRulesPriority then walks the group list, which doUpdateTableContent
				// rebuilds only afterwards, from deletedRuleIndex + 1.
				int deletedRuleIndex = getRuleIndexFromRulesMap(rule, groupByAgentName);
				Iterables.removeIf(initialDataList, getRulePredicate(rule));
				applyFilters(false);
				// Closes the priority gap. It decrements the rules after the deleted one, for
				// example 1,2,3,4,5 without 3 become 1,2,3,4, and puts each renumbered rule in the
				// changeset.
				updateOtherRulesPriority(deletedRuleIndex, groupByAgentName);
				doUpdateTableContent();
			}

			@Override
			public void onNo() {
				hideDialog();
			}

			private void hideDialog() {
				confirmDelete.hide(true);
			}
		});
		confirmDelete.center();
	}

	/**
	 * Returns 0 when the group has no children. Otherwise it returns the rule's position from
	 * indexOf, which is -1 when the rule is not in the list.
	 */
	private int getRuleIndexFromRulesMap(CRule cRule, String groupByAgentName) {
		int ruleIndex = 0;
		List<CRule> children = getChildRulesFromRulesMapByGroupName(groupByAgentName);
		if (!children.isEmpty()) {
			ruleIndex = children.indexOf(cRule);
		}
		return ruleIndex;
	}

	/**
	 * Every child after the deleted index is moved up by one priority. Each moved child is
	 * recorded through addToModified.
	 */
	private void updateOtherRulesPriority(int deletedRuleIndex, String groupByAgentName) {
		List<CRule> children = getChildRulesFromRulesMapByGroupName(groupByAgentName);
		if (!children.isEmpty()) {
			for (int i = deletedRuleIndex + 1; i < children.size(); i++) {
				CRule rule = children.get(i);
				long newPriority = rule.getPriority() - 1;
				rule.setPriority(newPriority);
				addToModified(rule);
			}
		}
	}

	/**
	 * Persisted rules are matched by id and unsaved ones by uuid. The choice depends only on
	 * whether the given rule has an id.
	 */
	private Predicate<? super CRule> getRulePredicate(final CRule rule) {
		if (rule.getId() != null) {
			return new Predicate<CRule>() {
				@Override
				public boolean apply(CRule aRule) {
					return rule.getId().equals(aRule.getId());
				}
			};
		} else {
			return new Predicate<CRule>() {
				@Override
				public boolean apply(CRule aRule) {
					return rule.getUuid().equals(aRule.getUuid());
				}
			};
		}
	}

	/**
	 * Every status or priority change goes through here, so it is recorded in the changeset and
	 * the table redraws each time.
	 */
	private void updateRuleStateLinkDown(CRule rule, PolicyRuleStatus status) {
		rule.setStatus(status);
		addToModified(rule);
		doUpdateTableContent();
	}

	/**
	 * A rule already queued as new or modified is not added again. A new rule therefore stays only
	 * in the new list even after later edits.
	 */
	private void addToModified(CRule rule) {
		CRule aRule = Iterables.tryFind(changeset.getNew(), getRulePredicate(rule)).orNull();
		if (null == aRule) {
			aRule = Iterables.tryFind(changeset.getModified(), getRulePredicate(rule)).orNull();
			if (null == aRule) {
				changeset.addModified(rule);
			}
		}
	}

	@Override
	public void onModelChanged(List<CRule> list, RefreshEventDetails refreshEventDetails) {
		DOM.getElementById("rulebase_loading").removeClassName("controller_loading_in_progress");

		this.initialDataList = list;
		doUpdateTableContent();
	}

	@Override
	public ManagementToolGroupLayout getLayout() {
		return layout;
	}

	/**
	 * Handles clicks on the remove link. The rule is looked up again from the link id (group name
	 * and priority) instead of using the row value passed in.
	 */
	private class ActionsCell extends AbstractSafeHtmlCell<CRule> {

		@Override
		public void onBrowserEvent(Context context, Element parent, CRule rule, NativeEvent event,
				ValueUpdater<CRule> valueUpdater) {
			super.onBrowserEvent(context, parent, rule, event, valueUpdater);
			// Only anchors react. Clicks elsewhere in the cell, and keydown events, do nothing
			// after the default handling.
			if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
				Element el = event.getEventTarget().cast();

				if ("a".equalsIgnoreCase(el.getTagName())) {
					AnchorElement e = AnchorElement.as(el);
					RuleElement ruleElement = new RuleElement(e.getId());
					rule = findRuleByElementId(ruleElement);
					if (ruleElement.isActionRemove()) {
						removeLinkDown(rule);
						return;
					}
				}
			}
		}

		private CRule findRuleByElementId(RuleElement rule) {
			return findPositiveRule(rule.priority, rule.agentName);
		}

		public ActionsCell(SafeHtmlRenderer<CRule> renderer) {
			super(renderer, "click", "keydown");
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
			if (data != null) {
				sb.append(data);
			}
		}
	}

	/**
	 * Renders the remove link for ordinary rule rows. CGroupRule rows get empty markup.
	 */
	private class ActionsRenderer implements SafeHtmlRenderer<CRule> {

		@Override
		public SafeHtml render(CRule rule) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			if (!(rule instanceof CGroupRule)) {
				String id = generateRuleDomId(rule);

				sb.appendHtmlConstant("<div class=\"cursor_default\" align=\"left\">");

				String style = getLinkStyle(rule);
				sb.appendHtmlConstant(prepareActionString(RULE_ACTION_REMOVE_ID_PREFIX, id,
						messages.rulebaseRemove(), style));

				sb.appendHtmlConstant("</div>");
			}
			return sb.toSafeHtml();
		}

		/**
		 * Builds id_group_priority_ with a trailing delimiter. Example: id 42, group X, priority 3
		 * becomes 42_X_3_, and prefixed it becomes rule_remove_42_X_3_. A rule without an id puts
		 * the text null in the id part.
		 */
		private String generateRuleDomId(CRule rule) {
			return rule.getId() + DOM_ID_DELIMITER + getGroupByAgentName(rule) + DOM_ID_DELIMITER
					+ rule.getPriority() + DOM_ID_DELIMITER;
		}

		/**
		 * The link gets the disabled style when the user cannot manage all agents and did not
		 * create the rule.
		 */
		private String getLinkStyle(CRule rule) {
			String style = "";
			if (!Permissions.canManageAllAgents() && !rule.getCreateUser().equals(getCurrentUserName())) {
				style = commonCss.disabledHref();
			}
			return style;
		}

		private String prepareActionString(String prefix, String id, String name, String cssClass) {
			return "<a class='" + cssClass + "'  id=\"" + prefix + id + "\">" + name + "</a>";
		}

		@Override
		public void render(CRule object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}
	}
	
	

	/**
	 * Handles clicks on the priority arrows. Each arrow div carries its direction in its title and
	 * id_group_priority in its id.
	 */
	private class PrioritySettingsCell extends AbstractSafeHtmlCell<CRule> {

		@Override
		public void onBrowserEvent(Context context, Element parent, CRule object, NativeEvent event,
				ValueUpdater<CRule> valueUpdater) {
			super.onBrowserEvent(context, parent, object, event, valueUpdater);
			if (event.getType() == null) {
				return;
			}
			if (BrowserEventUtils.getInstance().isEventClickedElement(event)) {
				Element el = event.getEventTarget().cast();
				if ("div".equalsIgnoreCase(el.getTagName())) {
					String direction = el.getTitle();
					String id = el.getId();
					changeProductPriority(id, direction);
				}
			}
		}

		/**
		 * The id is split into id, group and priority. Example: 42_X_3 with title up makes
		 * updatedPriority 2, so the rule at 3 takes 2 and the rule at 2 takes 3. Both are then
		 * recorded as modified.
		 */
		private void changeProductPriority(String idAndAgentName, String direction) {
			String[] array = idAndAgentName.split(PolicyBranoviaEditController.DOM_ID_DELIMITER);
			String groupByAgentName = array[1];
			long priority = Long.valueOf(array[2]);
			// With no entry for the group in rulesMap, nothing is swapped and the table is only
			// redrawn.
			if (rulesMap.get(groupByAgentName) != null) {

				long updatedPriority;

				// A title other than "up" or "down", such as the empty title of a hidden arrow, is
				// ignored, so the arrow markup must keep tooltips exactly "up" or "down".
				if ("up".equals(direction)) {
					updatedPriority = priority - 1;

				} else if ("down".equals(direction)) {
					updatedPriority = priority + 1;
				} else {
					return;
				}
				CRule updatedRule = findPositiveRule(priority, groupByAgentName);
				CRule changedRule = findPositiveRule(updatedPriority, groupByAgentName);

				updatedRule.setPriority(updatedPriority);
				updateRuleStateLinkDown(updatedRule, updatedRule.getStatus());

				changedRule.setPriority(priority);
				updateRuleStateLinkDown(changedRule, changedRule.getStatus());
			}
			doUpdateTableContent();
		}

		public PrioritySettingsCell(SafeHtmlRenderer<CRule> renderer) {
			super(renderer, "click", "keydown");
		}

		@Override
		protected void render(Context context, SafeHtml data, SafeHtmlBuilder sb) {
			if (data != null) {
				sb.append(data);
			}
		}
	}
	
	/**
	 * Finds the rule at the given priority among the group's children, or returns null when none
	 * has it.
	 */
	private CRule findPositiveRule(long priority, String groupByAgentName) {
		return findRuleByPriority(filterPositiveRules(groupByAgentName), priority);
	}

	private CRule findRuleByPriority(List<CRule> rules, final long priority) {
		return findOneByPredicate(rules, new Predicate<CRule>() {

			@Override
			public boolean apply(@Nullable CRule rule) {
				return rule != null && priority == rule.getPriority();
			}

		});
	}

	/**
	 * Returns the first match in list order, or null when nothing matches.
	 */
	private CRule findOneByPredicate(List<CRule> rules, Predicate<CRule> predicate) {
		ImmutableList<CRule> results = FluentIterable.from(rules).filter(predicate).toList();
		return results.size() == 0 ? null : results.get(0);
	}

	/**
	 * Returns the group's child list as is, with no further filtering.
	 */
	private List<CRule> filterPositiveRules(final String groupByAgentName) {
		return filterRulesByType(groupByAgentName);
	}

	private List<CRule> filterRulesByType(final String groupByAgentName) {		
		return getChildRulesFromRulesMapByGroupName(groupByAgentName);
	}

	

	/**
	 * Draws the up/down arrows. The arrow at the first or last position of the group keeps its div
	 * but has an empty title and no arrow class, so clicking it is ignored.
	 */
	private class PriorityColumnRenderer implements SafeHtmlRenderer<CRule> {

		@Override
		public SafeHtml render(CRule object) {
			SafeHtmlBuilder sb = new SafeHtmlBuilder();

			// Priority arrows appear only for non-group rows whose agent is Branovia.
			if (!object.isGroupRow() && object.getAgentService() != null && object.getAgentService().getAgent().isBranovia()) {
				String groupByAgentName = getGroupByAgentName(object);
				
				// Unlike the remove-link id, this one has no trailing delimiter, so
				// changeProductPriority reads the priority from index 2.
				String id = object.getId() + DOM_ID_DELIMITER + groupByAgentName + DOM_ID_DELIMITER
						+ object.getPriority();

				sb.appendHtmlConstant(
						"<div class=\"" + PolicyResources.INSTANCE.css().arrowsContainer() + "\">");

				sb.appendHtmlConstant(getSingleArrow(object, groupByAgentName, id, true));
				sb.appendHtmlConstant(getSingleArrow(object, groupByAgentName, id, false));

				sb.appendHtmlConstant("</div>");
			}

			return sb.toSafeHtml();
		}

		private String getSingleArrow(CRule object,String groupByAgentName, String id, boolean isUpDirection) {
			String tooltipText = "";
			String arrowStyle = "";
			String singelArrowStyle = PolicyResources.INSTANCE.css().singleArrowContainer();
			if(isUpDirection) {				
				if (!isFirstPriority(groupByAgentName, object)) {
					tooltipText = ARROW_UP_DIRECTION;
					arrowStyle =	" " + PolicyResources.INSTANCE.css().arrowUp();
				}
			} else {
				if (!isLastPriority(groupByAgentName, object)) {
					tooltipText = ARROW_DOWN_DIRECTION;
					arrowStyle += " " + PolicyResources.INSTANCE.css().arrowDown();
				}
			}			
			return "<div style=\"cursor: pointer;\" class=\"" + singelArrowStyle + " " + arrowStyle + "\""
					+ "   title=\"" + tooltipText + "\" id=\"" + id + "\"></div>";
		}

		@Override
		public void render(CRule object, SafeHtmlBuilder builder) {
			builder.append(render(object));
		}

		/**
		 * Returns 0 for an empty group, so an empty group counts as first.
		 */
		private int getRuleIndex(String groupByAgentName, CRule cRule) {
			int ruleIndex = 0;
			List<CRule> children = getChildRulesFromRulesMapByGroupName(groupByAgentName);
			if (!children.isEmpty()) {
				ruleIndex = children.indexOf(cRule);
			}
			return ruleIndex;
		}

		/**
		 * True when the rule sits at the last index of its group. An empty group compares -1 with
		 * 0 and yields false.
		 */
		private boolean isLastPriority(String groupByAgentName, CRule cRule) {
			boolean isLastPriority = false;
			int childrenSize = getChildRulesFromRulesMapByGroupName(groupByAgentName).size();
			int ruleIndex = getRuleIndex(groupByAgentName, cRule);
			if (childrenSize - 1 == ruleIndex) {
				isLastPriority = true;
			}
			return isLastPriority;
		}

		private boolean isFirstPriority(String groupByAgentName, CRule cRule) {
			boolean isFirstPriority = false;
			int ruleIndex = getRuleIndex(groupByAgentName, cRule);
			if (ruleIndex == 0) {
				isFirstPriority = true;
			}
			return isFirstPriority;
		}

	}

	/**
	 * Returns the group's children from rulesMap. It returns a new empty list when the map is
	 * empty or has no entry for the group.
	 */
	private List<CRule> getChildRulesFromRulesMapByGroupName(String groupByAgentName) {
		List<CRule> children = new ArrayList<CRule>();
		if (!rulesMap.isEmpty() && rulesMap.get(groupByAgentName) != null) {
			children = rulesMap.get(groupByAgentName).getChildren();
		}
		return children;
	}



	/**
	 * Parses a remove-link id. Example: rule_remove_42_X_3_ splits into rule, remove, 42, X, 3
	 * (split drops the trailing empty token), so agentName is X and priority is 3. The id token is
	 * not read.
	 */
	private class RuleElement {
		private final String actionPrefix;
		private final String agentName;
		private final long priority;

		RuleElement(String elementId) {
			String[] tokens = elementId.split(DOM_ID_DELIMITER);
			actionPrefix = tokens[0] + DOM_ID_DELIMITER + tokens[1];
			agentName = tokens[3];
			priority = Long.valueOf(tokens[4]);
		}

		/**
		 * Checks that the constant rule_remove_ starts with the parsed prefix rule_remove.
		 */
		boolean isActionRemove() {
			return RULE_ACTION_REMOVE_ID_PREFIX.startsWith(actionPrefix);
		}
	}

	/**
	 * Empties the grouped rule lists. The priority lookups then see no children until the table
	 * rebuilds rulesMap.
	 */
	public void clearRulesMap() {
		rulesMap.clear();
	}

}
