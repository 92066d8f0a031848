/*
 * Lists how an alert is delivered: not at all, by email or by SNMP.
 */
package com.branovia.model.shared;

public enum AlertOption {
    NONE,
    EMAIL,
    SNMP
}
