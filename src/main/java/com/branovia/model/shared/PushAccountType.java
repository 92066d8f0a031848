/*
 * Push account types; SupportingOperatingSystem maps each non-default OS choice to one of these.
 */
package com.branovia.model.shared;

public enum PushAccountType {
    WINDOWS,
    LINUX,
    AWS_WINDOWS_ADMIN,
    SOLARIS,
    AIX,
    MAC
}
