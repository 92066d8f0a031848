/*
 * Two kinds of policy rule, ACTIVE and PASSIVE, as plain constants.
 */
package com.branovia.model.shared;

public enum PolicyRuleType {
    ACTIVE,
    PASSIVE
}
