package com.branovia.vmanage.server.service;

import com.branovia.core.localization.services.Messages;
import com.branovia.model.PolicyRule;
import com.branovia.model.SavedFilter;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Checks policy rules before their changes are kept. A refusal is an IllegalArgumentException,
 * which the policy service declares to its client, whose message says what is wrong; thrown
 * inside the transaction of an update, it rolls the whole update back.
 */
@Service
public class PolicyRuleDataValidator {

    /**
     * Refuses a rule whose smart group is not stored (none given, or deleted meanwhile).
     */
    public void validateSavedFilter(SavedFilter savedFilter) {
        if (savedFilter == null) {
            throw new IllegalArgumentException(Messages.message("policy_rule_smart_group_not_found"));
        }
    }

    /**
     * Refuses a rule set in which two rules tie the same package to the same smart group.
     */
    public void validatePolicyRuleData(Collection<PolicyRule> rules) {
        // Each pair is (smart group id, package id). SimpleImmutableEntry equality compares both,
        // so the second rule for the same pair fails to be added.
        Set<Map.Entry<Long, Long>> groupsAndPackages = new HashSet<>();
        for (PolicyRule rule : rules) {
            SavedFilter savedFilter = rule.getSavedFilter();
            // Rules lacking a group or a package are not part of this check.
            if (savedFilter == null || rule.getAgentPackage() == null) {
                continue;
            }
            if (!groupsAndPackages.add(new SimpleImmutableEntry<>(savedFilter.getId(), rule.getAgentPackage().getId()))) {
                // Only the first duplicate pair found is reported.
                throw new IllegalArgumentException(Messages.message("policy_rule_exists", savedFilter.getName(),
                        rule.getAgentPackage().getFullName()));
            }
        }
    }
}
