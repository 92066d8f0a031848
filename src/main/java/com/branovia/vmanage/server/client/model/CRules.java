package com.branovia.vmanage.server.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Policy rules handed to the server for one kind of change.
 */
public class CRules {

    private List<CRule> positiveRules;

    /**
     * Keeps the rules themselves and leaves out the group rows of the rules table.
     */
    public CRules(Iterable<? extends CRule> rules) {
        // The list is never null: a null argument gives no rules, and null entries are skipped
        // along with group rows.
        positiveRules = new ArrayList<CRule>();
        if (rules != null) {
            for (CRule rule : rules) {
                if (rule != null && !rule.isGroupRow()) {
                    positiveRules.add(rule);
                }
            }
        }
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes these rules.
     */
    public List<CRule> getPositiveRules() {
        return positiveRules;
    }
}
