package com.branovia.core.ldap.entities;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A directory account as a person types it: "user@domain" (user principal name),
 * "DOMAIN\\user" (domain and account name) or a distinguished name "CN=user,OU=...,DC=corp,DC=local".
 * {@link #build()} parses the text and tells whether it names a domain account at all.
 */
public class DomainUser {

    /**
     * How the account was written.
     */
    public enum AccountStyle {
        /** user@domain */
        PRINCIPAL,
        /** DOMAIN\\user */
        SAM,
        /** a distinguished name */
        DN
    }

    private final String text;

    private AccountStyle accountStyle;

    private String user;

    private String domain;

    private String fullDomain;

    private String login;

    public DomainUser(String text) {
        // The text is trimmed once here. Parsing and toString both use the trimmed text.
        this.text = text == null ? null : text.trim();
    }

    /**
     * Parses the text; false when it is none of the three forms (then the getters return null).
     */
    public boolean build() {
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Example: "CORP\\alice" gives domain CORP and user alice. The SAM form needs exactly one
        // backslash, neither first nor last, and no '@'.
        int backslash = text.indexOf('\\');
        int at = text.lastIndexOf('@');
        if (backslash > 0 && backslash < text.length() - 1 && text.indexOf('\\', backslash + 1) < 0 && at < 0) {
            accountStyle = AccountStyle.SAM;
            domain = text.substring(0, backslash);
            user = text.substring(backslash + 1);
            fullDomain = domain;
            login = text;
            return true;
        }
        // Any '=' sends the text to the distinguished name parser, even when it also has an '@'.
        if (at > 0 && at < text.length() - 1 && backslash < 0 && text.indexOf('=') < 0) {
            accountStyle = AccountStyle.PRINCIPAL;
            user = text.substring(0, at);
            domain = text.substring(at + 1);
            fullDomain = domain;
            login = text;
            return true;
        }
        // Text with both a backslash and an '@' also ends up here, and fails unless it has a '='.
        return buildFromDistinguishedName();
    }

    private boolean buildFromDistinguishedName() {
        if (text.indexOf('=') < 0) {
            return false;
        }
        LdapName name;
        try {
            name = new LdapName(text);
        } catch (InvalidNameException e) {
            return false;
        }
        List<Rdn> rdns = name.getRdns();
        if (rdns.isEmpty()) {
            return false;
        }
        // The components are stored from the right: the last one is the first written.
        List<String> domainComponents = new ArrayList<>();
        // Example: "CN=alice,OU=Staff,DC=corp,DC=local" gives the domain "corp.local".
        for (int i = rdns.size() - 1; i >= 0; i--) {
            Rdn rdn = rdns.get(i);
            if ("DC".equalsIgnoreCase(rdn.getType())) {
                domainComponents.add(String.valueOf(rdn.getValue()));
            }
        }
        // Without DC components no domain can be built, so the text is refused.
        if (domainComponents.isEmpty()) {
            return false;
        }
        accountStyle = AccountStyle.DN;
        // The last Rdn is the leftmost one written, e.g. alice from CN=alice. Its type is not
        // checked.
        user = String.valueOf(rdns.get(rdns.size() - 1).getValue());
        domain = String.join(".", domainComponents);
        fullDomain = domain;
        login = text;
        return true;
    }

    public AccountStyle getAccountStyle() {
        return accountStyle;
    }

    /**
     * The account name: the part before "@", after "\\", or the value of the first component of a
     * distinguished name.
     */
    public String getUser() {
        return user;
    }

    /**
     * The domain as written: the part after "@" or before "\\", or the DC components of a
     * distinguished name joined with dots.
     */
    public String getDomain() {
        return domain;
    }

    /**
     * The domain (or its leading part) that names the user's LDAP server.
     */
    public String getFullDomain() {
        return fullDomain;
    }

    /**
     * The whole account as typed (the user principal name, DOMAIN\\user or the distinguished
     * name).
     */
    public String getLogin() {
        return login;
    }

    @Override
    public String toString() {
        return text;
    }
}
