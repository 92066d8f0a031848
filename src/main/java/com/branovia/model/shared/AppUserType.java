/*
 * Lists how an application user signs in.
 */
package com.branovia.model.shared;

public enum AppUserType {
    LOCAL_USER,
    LDAP_AUTH,
    AZURE_GROUP_OAUTH2
}
