/*
 * SNMP versions; SystemSettings stores the chosen one by constant name under snmp_version.
 */
package com.branovia.model.shared;

public enum SnmpVersion {
    SNMP_V1,
    SNMP_V2,
    SNMP_V3
}
