package com.branovia.vmanage.server.client.modules.policy.commons;

/**
 * This is an enumeration of the actions that can be called through the policy rule grid.
 * 
 */
public enum Action {

    /**
     * This action is used to trigger the rule action icons.
     */
    ACTIONS_RULE_ICONS, 
    
    /**
     * This action is used to trigger the rule priority arrows.
     */
    PRIORITY_RULE_ARROWS,

    /**
     * Triggers the rule owner edit action; it has no icon prefix check in the shown cell utility.
     */
    EDIT_RULE_OWNER,
    
}
