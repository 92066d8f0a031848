/*
 * Carries one console user or user group between server and browser over GWT RPC or Java
 * serialization: login and contact fields, API and directory settings, state flags, and sets of
 * roles, smart groups and tool permissions. Permissions are not stored; getPermissions rebuilds
 * them from the roles on each call. The three sets start empty, though setcRoles and
 * setSmartGroups accept null. duplicate makes an edit copy whose collections are new containers
 * holding the same element objects.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.Permission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A console user or user group, with its roles, the smart groups (server scope) and the tools it
 * may manage.
 */
public class CUser implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String username;
    private String password;
    private String email;
    private String firstName;
    private String lastName;
    /**
     * Boxed, so this may be null when never set, unlike the primitive flags below, which default
     * to false.
     */
    private Boolean apiAccessAllowed;
    private String apiAccessKey;
    private Boolean ldapAuth;
    private AppUserType appUserType;
    private String azureGroupID;
    private String azureGroupName;
    // A user made on the Users screen starts enabled; the table's toggle disables it.
    private boolean enabled = true;
    private boolean groupEnabled;
    private boolean admin;
    private Date lastLogin;
    private List<CLdapGroup> groups;
    /**
     * Starts as an empty set so callers can add to it without a null check; setcRoles can still
     * store null, and getPermissions tolerates that.
     */
    private Set<CRole> cRoles = new HashSet<CRole>();
    private Set<CSmartGroup> smartGroups = new HashSet<CSmartGroup>();
    /**
     * The only setter, setTools, always stores a fresh non-null copy, never the caller's own
     * collection.
     */
    private Set<CToolPermission> toolPermissions = new HashSet<CToolPermission>();

    public CUser() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name; the user name when the user has neither.
     */
    public String getFullName() {
        StringBuilder fullName = new StringBuilder();
        // Blank names are skipped and the rest trimmed: first name " Ann " with a null last name
        // gives "Ann", and two blank names fall back to username, which may itself be null.
        if (firstName != null && !firstName.trim().isEmpty()) {
            fullName.append(firstName.trim());
        }
        if (lastName != null && !lastName.trim().isEmpty()) {
            if (fullName.length() > 0) {
                // The space goes in only after a first name, so a lone last name has no leading
                // space.
                fullName.append(' ');
            }
            fullName.append(lastName.trim());
        }
        return fullName.length() > 0 ? fullName.toString() : username;
    }

    /**
     * Returns the boxed value; unboxing it in a condition throws NullPointerException when it was
     * never set.
     */
    public Boolean isApiAccessAllowed() {
        return apiAccessAllowed;
    }

    public void setApiAccessAllowed(Boolean apiAccessAllowed) {
        this.apiAccessAllowed = apiAccessAllowed;
    }

    public String getApiAccessKey() {
        return apiAccessKey;
    }

    public void setApiAccessKey(String apiAccessKey) {
        this.apiAccessKey = apiAccessKey;
    }

    public Boolean getLdapAuth() {
        return ldapAuth;
    }

    public void setLdapAuth(Boolean ldapAuth) {
        this.ldapAuth = ldapAuth;
    }

    public AppUserType getAppUserType() {
        return appUserType;
    }

    public void setAppUserType(AppUserType appUserType) {
        this.appUserType = appUserType;
    }

    public String getAzureGroupID() {
        return azureGroupID;
    }

    public void setAzureGroupID(String azureGroupID) {
        this.azureGroupID = azureGroupID;
    }

    public String getAzureGroupName() {
        return azureGroupName;
    }

    public void setAzureGroupName(String azureGroupName) {
        this.azureGroupName = azureGroupName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGroupEnabled() {
        return groupEnabled;
    }

    public void setGroupEnabled(boolean groupEnabled) {
        this.groupEnabled = groupEnabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public List<CLdapGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<CLdapGroup> groups) {
        this.groups = groups;
    }

    public Set<CRole> getcRoles() {
        return cRoles;
    }

    /**
     * Stores the given set itself, not a copy; passing null leaves getPermissions returning an
     * empty set.
     */
    public void setcRoles(Set<CRole> cRoles) {
        this.cRoles = cRoles;
    }

    /**
     * The permissions the user has through its roles.
     */
    public Set<Permission> getPermissions() {
        // A new set on every call, so changing it does not reach the roles, and a permission
        // shared by two roles appears once.
        Set<Permission> permissions = new HashSet<Permission>();
        if (cRoles != null) {
            for (CRole role : cRoles) {
                // Null roles and roles with a null permission set are skipped rather than causing
                // a failure.
                if (role != null && role.getPermissions() != null) {
                    permissions.addAll(role.getPermissions());
                }
            }
        }
        return permissions;
    }

    /**
     * Returns the stored set itself, so adding to it changes this user directly.
     */
    public Set<CSmartGroup> getSmartGroups() {
        return smartGroups;
    }

    public void setSmartGroups(Set<CSmartGroup> smartGroups) {
        this.smartGroups = smartGroups;
    }

    public Set<CToolPermission> getToolPermissions() {
        return toolPermissions;
    }

    public void setTools(Collection<CToolPermission> tools) {
        // Copies into a new HashSet so that later changes to the caller's collection do not reach
        // this user; null becomes an empty set. Because of CToolPermission's equals, two entries
        // with the same tool name collapse into one.
        this.toolPermissions = tools == null ? new HashSet<CToolPermission>() : new HashSet<CToolPermission>(tools);
    }

    /**
     * A copy for editing: roles, smart groups and tool permissions are copied into new sets, so
     * changing them on the copy leaves this user as it is.
     */
    public CUser duplicate() {
        CUser copy = new CUser();
        copy.id = id;
        copy.username = username;
        copy.password = password;
        copy.email = email;
        copy.firstName = firstName;
        copy.lastName = lastName;
        copy.apiAccessAllowed = apiAccessAllowed;
        copy.apiAccessKey = apiAccessKey;
        copy.ldapAuth = ldapAuth;
        copy.appUserType = appUserType;
        copy.azureGroupID = azureGroupID;
        copy.azureGroupName = azureGroupName;
        // Copied explicitly; otherwise the new CUser would keep its initial value of true even for
        // a disabled user.
        copy.enabled = enabled;
        copy.groupEnabled = groupEnabled;
        copy.admin = admin;
        copy.lastLogin = lastLogin;
        // A null list stays null; otherwise the copy gets a new list holding the same group
        // objects.
        copy.groups = groups == null ? null : new ArrayList<CLdapGroup>(groups);
        // These are new sets over the same role, smart group and permission objects: adding or
        // removing on the copy leaves this user as it is, but changing an element's fields shows
        // through both.
        copy.cRoles = cRoles == null ? null : new HashSet<CRole>(cRoles);
        copy.smartGroups = smartGroups == null ? null : new HashSet<CSmartGroup>(smartGroups);
        copy.toolPermissions = toolPermissions == null ? null : new HashSet<CToolPermission>(toolPermissions);
        return copy;
    }
}
