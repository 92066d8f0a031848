/*
 * Stores a management-server user as a JPA entity and hands the same object to Spring Security as
 * its UserDetails. getAuthorities works out the authorities afresh on each call from the admin
 * flag, the user's direct roles and the roles of every linked LDAP group. It merges them in an
 * EnumSet, so duplicates collapse and the order follows the Permission declaration. Expiry and
 * locking are never enforced here, so only the enabled flag can turn a login away at this level.
 * equals and hashCode use the username alone.
 */
package com.branovia.model;

import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.Permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A user of the management server: a local user, a user authenticated by an LDAP directory, or
 * an Azure AD group. The authorities are the plain permission names (no ROLE_ prefix): every
 * permission for an administrator, otherwise those of the user's roles and of the roles of the
 * LDAP groups the user belongs to.
 */
@Entity
@Table(name = "appuser")
public class AppUser implements UserDetails {

    /**
     * UserDetails extends Serializable; changing this value makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique and required in the schema; equals, hashCode and toString all rest on this value.
     */
    @Column(unique = true, nullable = false)
    private String username;

    /**
     * getPassword hands this to Spring Security unchanged; this class neither encodes nor checks
     * it.
     */
    private String password;

    private String email;

    private String firstName;

    private String lastName;

    /**
     * The only one of the four UserDetails status checks that can be false; the other three are
     * fixed at true.
     */
    private boolean enabled;

    /**
     * When true, getAuthorities grants every Permission and ignores roles and groups entirely.
     */
    private boolean admin;

    /**
     * Wrapper type, so the column can hold null and callers must decide how null differs from
     * false; the same holds for apiAccessAllowed.
     */
    private Boolean ldapAuth;

    private Boolean apiAccessAllowed;

    private SecureString apiAccessKey;

    @Enumerated(EnumType.STRING)
    private AppUserType type;

    @Temporal(TemporalType.TIMESTAMP)
    private Date lastLogin;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ldapuser_id")
    private LdapUser ldapUser;

    /**
     * Roles reached through these groups add to the user's own roles; a null list, which setGroups
     * allows, is skipped.
     */
    @ManyToMany
    @JoinTable(name = "appuser_ldapgroup", joinColumns = @JoinColumn(name = "appuser_id"),
            inverseJoinColumns = @JoinColumn(name = "ldapgroup_id"))
    private List<LdapGroup> groups = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "appuser_role", joinColumns = @JoinColumn(name = "appuser_id"),
            inverseJoinColumns = @JoinColumn(name = "role_id"))
    private Set<Role> roles = new HashSet<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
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
     * First and last name separated by a space; a missing part is left out, and a user without
     * either is shown by the user name.
     */
    public String getFullName() {
        // Example: first "Ann" with a null last name gives "Ann"; first "" with last "Lee" gives
        // "Lee" with no leading space; both missing gives the username, which may itself be null.
        StringBuilder fullName = new StringBuilder();
        if (firstName != null && !firstName.isEmpty()) {
            fullName.append(firstName);
        }
        if (lastName != null && !lastName.isEmpty()) {
            if (fullName.length() > 0) {
                fullName.append(' ');
            }
            fullName.append(lastName);
        }
        return fullName.length() > 0 ? fullName.toString() : username;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public Boolean getLdapAuth() {
        return ldapAuth;
    }

    public void setLdapAuth(Boolean ldapAuth) {
        this.ldapAuth = ldapAuth;
    }

    public Boolean getApiAccessAllowed() {
        return apiAccessAllowed;
    }

    public void setApiAccessAllowed(Boolean apiAccessAllowed) {
        this.apiAccessAllowed = apiAccessAllowed;
    }

    public SecureString getApiAccessKey() {
        return apiAccessKey;
    }

    public void setApiAccessKey(SecureString apiAccessKey) {
        this.apiAccessKey = apiAccessKey;
    }

    public AppUserType getType() {
        return type;
    }

    public void setType(AppUserType type) {
        this.type = type;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Date lastLogin) {
        this.lastLogin = lastLogin;
    }

    public LdapUser getLdapUser() {
        return ldapUser;
    }

    public void setLdapUser(LdapUser ldapUser) {
        this.ldapUser = ldapUser;
    }

    public List<LdapGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<LdapGroup> groups) {
        this.groups = groups;
    }

    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Starts empty, so a non-admin with no roles and no groups ends up with no authorities at
        // all.
        Set<Permission> permissions = EnumSet.noneOf(Permission.class);
        if (admin) {
            // Replaces the set instead of adding to it, since allOf already holds every constant.
            permissions = EnumSet.allOf(Permission.class);
        } else {
            addPermissions(permissions, roles);
            if (groups != null) {
                for (LdapGroup group : groups) {
                    addPermissions(permissions, group.getRoles());
                }
            }
        }
        // LinkedHashSet keeps the EnumSet's declaration order in the returned collection, so the
        // authority order is the same from call to call.
        Set<GrantedAuthority> authorities = new LinkedHashSet<>();
        for (Permission permission : permissions) {
            // Each authority is the bare enum name, so access rules must name the permission
            // exactly as declared.
            authorities.add(new SimpleGrantedAuthority(permission.name()));
        }
        return authorities;
    }

    /**
     * Adds into the caller's set in place. A null role collection adds nothing, and a permission
     * held by several roles is kept once.
     */
    private static void addPermissions(Set<Permission> permissions, Collection<Role> roles) {
        if (roles != null) {
            for (Role role : roles) {
                permissions.addAll(role.getPermissions());
            }
        }
    }

    @Override
    public boolean isAccountNonExpired() {
        // Fixed at true, as are the lock and credential checks below, so these states never block
        // a login from this class.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    /**
     * Users are equal by user name, the same rule as Spring Security's own User, so the session
     * registry finds a user's sessions whichever instance logged in.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null username never equals another instance, even one whose username is also null; in
        // that case only the same reference matches.
        return obj instanceof AppUser && username != null && username.equals(((AppUser) obj).username);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null username, which agrees with equals, since both use
        // that same field.
        return Objects.hashCode(username);
    }

    @Override
    public String toString() {
        // Returns null while the username is unset.
        return username;
    }
}
