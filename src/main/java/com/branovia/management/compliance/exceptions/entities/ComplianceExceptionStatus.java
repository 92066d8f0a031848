/*
 * States of a compliance exception, persisted by name through ComplianceException.status.
 */
package com.branovia.management.compliance.exceptions.entities;

public enum ComplianceExceptionStatus {
    OPEN,
    CLOSED
}
