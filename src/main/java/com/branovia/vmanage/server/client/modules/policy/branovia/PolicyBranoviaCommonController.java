/*
 * Turns a flat list of rules into a table model for the policy views, and adds the shared columns.
 * doUpdateTableContent groups initialDataList by product name into CGroupRule rows held in
 * rulesMap. Each group counts its enabled and disabled rules and keeps the expanded flag it had
 * before the rebuild. The table then shows either the group rows or the flat list, depending on
 * the grouping checkbox of the layout that getLayout returns. A subclass sets initialDataList,
 * then calls doUpdateTableContent; the add*Column helpers are called while the subclass builds its
 * columns.
 */
package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.cellview.client.AbstractCellTable;
import com.google.gwt.user.cellview.client.IdentityColumn;
import com.google.inject.Inject;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.commons.DateTimeUtils;
import com.branovia.vmanage.server.client.commons.ManagementToolGroupLayout;
import com.branovia.vmanage.server.client.controllers.ConfigurableTableController;
import com.branovia.vmanage.server.client.model.CColumnConfigurationImpl;
import com.branovia.vmanage.server.client.model.CRule;
import com.branovia.vmanage.server.client.modules.library.commands.EditAgentConfigCommand;
import com.branovia.vmanage.server.client.modules.library.managementpackages.ServiceGroupCell;
import com.branovia.vmanage.server.client.modules.policy.messages.PolicyMessages;
import com.branovia.vmanage.server.client.service.GwtServiceAsync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public abstract class PolicyBranoviaCommonController extends ConfigurableTableController<CRule>{

    /**
     * The flat rule list. A subclass replaces it and then calls doUpdateTableContent, which is the
     * only place that derives rulesMap from it.
     */
    protected List<CRule> initialDataList = new ArrayList<CRule>();
    /**
     * Keyed by the product name from getGroupByAgentName. Each refresh builds a new map, but the
     * expanded flags of the old one are carried over.
     */
    protected HashMap<String, CGroupRule> rulesMap = new HashMap<String, CGroupRule>();
    /**
     * The product column passes these two sizes as the last two size arguments of its column
     * configuration.
     */
    protected static final int PRODUCT_COLUMN_SIZE = 250;
    protected static final int CUSTOMIZE_COLUMN_SIZE = 150;
    /**
     * Prefix for the debug ids of the buttons in PolicyBranoviaLayout.
     */
    public static final String POLICY_TAB_POLICIES_TABLE_ID = "policyTab_policiesTable_";

    @Inject
    protected PolicyMessages messages;

    /**
     * Supplies the grouping switch read in doUpdateTableContent and the layout given to
     * ServiceGroupCell.
     */
    public abstract ManagementToolGroupLayout getLayout();

    public PolicyBranoviaCommonController(final AbstractCellTable<CRule> table,
                                         final EventBus eventBus,
                                         ClientTable clientTable,
                                         Class<CRule> type,
                                         GwtServiceAsync service
                                 ) {
        super(table, eventBus, clientTable, type, service);

    }

    /**
     * Rebuilds rulesMap and the rows shown in the table from initialDataList. With grouping off
     * the raw list is shown as is. With grouping on, only group rows are passed to updateContent,
     * each carrying its rules as children.
     */
    protected void doUpdateTableContent() {
        List<CRule> result = initialDataList;
        // The expanded flags are copied before rulesMap is replaced. For example, if group "X" was
        // expanded, the new CGroupRule for "X" is created with expanded set to true.
        HashMap<String, Boolean> copyOfCGroupRules = copyCGroupRules();
        rulesMap = new HashMap<String, CGroupRule>();
        for (CRule rule : initialDataList) {
            String groupByAgentName = getGroupByAgentName(rule);
            CGroupRule groupRule = rulesMap.get(groupByAgentName);
            if (groupRule == null) {
                groupRule = new CGroupRule();
                groupRule.setProductNameGroup(groupByAgentName);
                // On the first build, and for any product not in the old map, a group keeps the
                // default expanded state of a new CGroupRule.
                if (!copyOfCGroupRules.isEmpty()) {
                    if (copyOfCGroupRules.get(groupByAgentName) != null) {
                        groupRule.setExpanded(copyOfCGroupRules.get(groupByAgentName).booleanValue());
                    }
                }
                rulesMap.put(groupByAgentName, groupRule);
            }
            // A rule with a null status, or with a status that has no case here, is added as a
            // child but counted in neither total.
            if(rule.getStatus() != null) {
                switch(rule.getStatus()) {
                    case DISABLED:
                        groupRule.setDisabled(groupRule.getDisabled() + 1);
                        break;
                    case ENABLED:
                        groupRule.setEnabled(groupRule.getEnabled() + 1);
                        break;
                }
            }
            // Children are added in the order of initialDataList, then put into priority order
            // below.
            groupRule.getChildren().add(rule);
        }
        // For example, rules A1 and A2 of product "A" and B1 of product "B" give two rows when
        // grouped and three when not.
        if (getLayout().isManagementToolGroupped()) {
            result = new ArrayList<CRule>(rulesMap.values());
        }
        sortByBranoviaService(result);
        // The groups' children are sorted whether or not they are shown: adding, moving and
        // removing a rule look rules up in rulesMap by their place in the group.
        sortResultByPriority(new ArrayList<CRule>(rulesMap.values()));
        // The inherited initialList gets the flat list even when group rows are shown.
        initialList = initialDataList;
        updateContent(result);
        resizeManager.resizeColumns();
    }

    /**
     * Maps each group's product name to its expanded flag. The names are unique because they are
     * the rulesMap keys.
     */
    private HashMap<String, Boolean> copyCGroupRules() {
        HashMap<String, Boolean> copyOfGroupRules = new HashMap<String, Boolean>();
        for(CGroupRule currentCGroupRule : rulesMap.values()) {
            copyOfGroupRules.put(currentCGroupRule.getProductNameGroup(), currentCGroupRule.isExpanded());
        }
        return copyOfGroupRules;
    }

    private void sortResultByPriority(List<CRule> result) {
        for (CRule cRule : result) {
            // ungrouped rows have no children to sort
            if (!(cRule instanceof CGroupRule)) {
                continue;
            }
            CGroupRule cGroupRule = (CGroupRule) cRule;
            List<CRule> children = cGroupRule.getChildren();
            Collections.sort(children, new Comparator<CRule>() {
                @Override
                public int compare(final CRule o1,final CRule o2) {
                    // Sorts in ascending priority, so priorities 3, 1, 2 become 1, 2, 3.
                    // Collections.sort is stable, so rules with equal priority keep their input
                    // order.
                    return (o1.getPriority() == o2.getPriority() ?0:o1.getPriority() > o2.getPriority() ? 1 : -1);

                }
            });
        }
    }

    /**
     * Tries to move groups whose first child's agent is Branovia ahead of the others. Only group
     * pairs are compared, so in an ungrouped list every pair is equal and the order does not
     * change.
     */
    private void sortByBranoviaService(List<CRule> result) {
        Collections.sort(result, new Comparator<CRule>() {
            @Override
            public int compare(CRule o1, CRule o2) {
                if (o1 instanceof CGroupRule && o2 instanceof CGroupRule) {
                    CGroupRule group1 = (CGroupRule) o1;
                    CGroupRule group2 = (CGroupRule) o2;
                    // get(0) cannot fail, because a group is only created while a rule is being
                    // added to it.
                    CRule children1 = group1.getChildren().get(0);
                    CRule children2 = group2.getChildren().get(0);
                    // When both groups are Branovia this returns -1 in both directions. The
                    // comparator is then inconsistent, and Collections.sort may throw
                    // IllegalArgumentException when it detects that.
                    if(children1.getAgentService().getAgent().isBranovia()) {
                        return -1;
                    } else if (children2.getAgentService().getAgent().isBranovia()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
    }

    /**
     * The cell is a ServiceGroupCell built on the layout, and the value is the agent's full name.
     * A click on a group row toggles the group open or closed.
     */
    protected void addProductColumn() {

        final CColumnConfigurationImpl<CRule> packageColumnConfig = new CColumnConfigurationImpl<CRule>("r_edit_agent_package", messages.rulebaseManagementToolColumn(), true, columnsConfiguration.size(), PRODUCT_COLUMN_SIZE, CUSTOMIZE_COLUMN_SIZE);
        packageColumnConfig.setAutoExpandable(false);
        packageColumnConfig.setChangeable(false);
        final Function<CRule, String> valueProvider = new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {

                String result = null;
                if (rule.getAgentService() != null) {
                    // When an agent service is present, its agent is expected to be non-null.
                    result = rule.getAgentService().getAgent().getFullName();
                }
                return Strings.nullToEmpty(result);
            }
        };

        final IdentityColumn<CRule> groupColumn = new IdentityColumn<CRule>(new ServiceGroupCell<CRule>(getLayout(),true));
        groupColumn.setFieldUpdater(new FieldUpdater<CRule, CRule>() {
            @Override
            public void update(int index, CRule object, CRule value) {
                if(object instanceof CGroupRule) {
                    CGroupRule groupRule = (CGroupRule) object;
                    // Only the flag changes and the table is redrawn, without regrouping.
                    // copyCGroupRules keeps the new state through the next rebuild.
                    groupRule.setExpanded(!groupRule.isExpanded());
                    baseTable.redraw();
                }
            }
        });

        packageColumnConfig.setValueProvider(valueProvider);

        doAddNonSortableAndFilterableColumn(packageColumnConfig, groupColumn);
    }

    /**
     * A link column with the agent service name. Group rows get empty text and an empty id, so
     * they have nothing to open.
     */
    protected void addPackageNameColumn() {
        final CColumnConfigurationImpl<CRule> packageNameColumnConfig = new CColumnConfigurationImpl<CRule>("r_edit_package_name", messages.rulebaseManagementServiceNameColumn(), true, columnsConfiguration.size(), 300);
        final Function<CRule, String> packageNameValueProvider = new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {
                // A non-group row is expected to have an agent service, or this throws.
                return !rule.isGroupRow() ? Strings.nullToEmpty(rule.getAgentService().getFullName()) : "";
            }
        };

        packageNameColumnConfig.setValueProvider(packageNameValueProvider);
        PackageNameColumn<CRule> packageNameColumn = new PackageNameColumn<CRule>(packageNameValueProvider) {

            @Override
            protected String getId(CRule object) {
                String result = null;
                if (!object.isGroupRow()) {
                    result = String.valueOf(object.getAgentService().getId());
                }
                return Strings.nullToEmpty(result);
            }

            @Override
            protected void onLinkClick(Long id) {
                // scheduleFinally runs the edit command once the current event has been handled,
                // not inside the click handler.
                Scheduler.get().scheduleFinally(new EditAgentConfigCommand(id));
            }

            @Override
            protected String getDomId(CRule object) {
                return "";
            }

        };

        doAddNonSortableAndFilterableColumn(packageNameColumnConfig, packageNameColumn);
    }

    protected void addSavedFilterColumn() {
        // Shows the name of the rule's group, or an empty string when the rule has none.
        createTextEllipsisColumn("r_edit_group", messages.rulebaseGroupColumn(), 150, new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {

                String result = null;
                if (rule.getGroup() != null) {
                    result = rule.getGroup().getName();
                }
                return Strings.nullToEmpty(result);
            }
        }, false);
    }

    protected void addCommentColumn() {
        createTextEllipsisColumn("r_edit_comment", messages.rulebaseCommentColumn(), 150, new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {
                return Strings.nullToEmpty(rule.getComment());
            }
        }, false);
    }

    protected void addUserColumn(boolean displayed) {
        // The displayed flag is forwarded to createTextEllipsisColumn. PolicyBranoviaController
        // passes false for this column and the create-date column.
        createTextEllipsisColumn("r_edit_create_user", messages.rulebaseCreateUserColumn(), 100, displayed, new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {
                return Strings.nullToEmpty(rule.getCreateUser());
            }
        }, false);
    }

    protected void addCreateDateColumn(boolean displayed) {
        createTextEllipsisColumn("r_edit_create_date", messages.rulebaseCreateDateColumn(), 100, displayed, new Function<CRule, String>() {
            @Override
            public String apply(CRule rule) {
                // A null result from dateToString becomes an empty string.
                return Strings.nullToEmpty(DateTimeUtils.dateToString(rule.getCreateDate()));
            }
        }, false);
    }

    /**
     * The grouping key for doUpdateTableContent. Every rule needs a non-null agent service, agent
     * and tool, or the rebuild throws.
     */
    protected String getGroupByAgentName(CRule rule) {
        return rule.getAgentService().getAgent().getTool().getProductName();
    }
}
