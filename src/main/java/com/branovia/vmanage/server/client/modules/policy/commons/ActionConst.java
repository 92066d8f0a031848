/*
 * Holds the rule grid's column widths and the DOM id prefixes that RulesActionCellUtil puts on
 * action icons and priority arrows and later matches.
 */
package com.branovia.vmanage.server.client.modules.policy.commons;

public class ActionConst {

    public static final int ACTION_COLUMN_WIDTH = 60;
    public static final int PRIORITY_COLUMN_WIDTH = 40;

    static final String DELETE_ICON_ID_PREFIX = "rule_delete_icon_";
    static final String EDIT_ICON_ID_PREFIX = "rule_edit_icon_";
    static final String EDIT_OWNER_ICON_ID_PREFIX = "rule_edit_owner_icon_";

    /**
     * Both arrow prefixes start with this one, so it matches either arrow.
     */
    static final String PRIORITY_ARROW_ID_PREFIX = "rule_priority_arrow_";
    static final String PRIORITY_ARROW_UP_ID_PREFIX = "rule_priority_arrow_up_";
    static final String PRIORITY_ARROW_DOWN_ID_PREFIX = "rule_priority_arrow_down_";

    private ActionConst() {
    }
    
}
