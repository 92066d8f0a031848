package com.branovia.vmanage.server.client.modules.policy.branovia;

import com.branovia.vmanage.server.client.commons.GroupManagementTool;
import com.branovia.vmanage.server.client.model.CAgentService;
import com.branovia.vmanage.server.client.model.CRule;

import java.util.ArrayList;
import java.util.List;

/**
 * A group row in the rules table: the rules of one product, with counts of its enabled and
 * disabled rules. It has no rule data of its own and stands in for its children.
 */
public class CGroupRule extends CRule implements GroupManagementTool<CRule> {

    /**
     * Changing this value makes instances serialized under the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String productNameGroup;
    private boolean expanded;
    /**
     * The counts are stored as set, not derived from children, so callers must update them when
     * the children change.
     */
    private int enabled;
    private int disabled;
    /**
     * This list is never reassigned. getChildren returns it itself, so callers add and remove
     * children through that list.
     */
    private List<CRule> children = new ArrayList<CRule>();

    public CGroupRule() {
    }

    @Override
    public String getProductNameGroup() {
        return productNameGroup;
    }

    public void setProductNameGroup(String productNameGroup) {
        this.productNameGroup = productNameGroup;
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }

    @Override
    public List<CRule> getChildren() {
        return children;
    }

    @Override
    public boolean isGroupRow() {
        return true;
    }

    /**
     * The package of the first child rule, or null when the group has no rules.
     */
    @Override
    public CAgentService getAgentService() {
        // Only the first child is asked, so children with other packages are not looked at.
        return children.isEmpty() ? null : children.get(0).getAgentService();
    }
}
