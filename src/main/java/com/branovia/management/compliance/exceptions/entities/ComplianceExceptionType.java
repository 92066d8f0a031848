package com.branovia.management.compliance.exceptions.entities;

/**
 * Why a server is out of compliance with a rule: the rule could not be evaluated, the remediation
 * failed, or it did not finish in time.
 */
public enum ComplianceExceptionType {
    EVALUATION("Evaluation exception"),
    REMEDIATION("Remediation exception"),
    TIMEOUT("Timeout");

    /**
     * Text for display only; stored rows hold the constant name.
     */
    private final String displayName;

    ComplianceExceptionType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
