/*
 * Two states of a policy rule: enabled or disabled.
 */
package com.branovia.model.shared;

public enum PolicyRuleStatus {
    ENABLED,
    DISABLED
}
