package com.branovia.core.ldap.utils;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.springframework.stereotype.Component;

/**
 * Helpers for the names used with a directory: account names, base DNs and search filters.
 */
@Component
public class ActiveDirectoryUtils {

    /**
     * The bind account of a directory as it is stored: trimmed, and a distinguished name written
     * in its plain form ("CN=admin,DC=corp,DC=local", without blanks around the separators).
     * Other forms ("admin@corp.local", "CORP\\admin") are kept as typed.
     */
    public String normalizeDomainUserName(String userName) {
        if (userName == null) {
            return null;
        }
        String trimmed = userName.trim();
        // Without '=' the name is not a distinguished name, so it is not parsed.
        if (trimmed.indexOf('=') < 0) {
            return trimmed;
        }
        try {
            // getRdns lists the rightmost RDN first, so the loop walks backwards to keep the
            // written order: " CN = admin , DC=corp" gives "CN=admin,DC=corp".
            List<Rdn> rdns = new LdapName(trimmed).getRdns();
            List<String> parts = new ArrayList<>(rdns.size());
            for (int i = rdns.size() - 1; i >= 0; i--) {
                parts.add(rdns.get(i).toString());
            }
            return String.join(",", parts);
        } catch (InvalidNameException e) {
            return trimmed;
        }
    }

    /**
     * The base DN of a DNS domain: "corp.local" gives "DC=corp,DC=local".
     */
    public String domainToBaseDn(String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        // Empty labels ("corp..local", a leading dot) are skipped; each label is escaped so a ','
        // or '+' in it cannot split the DN.
        for (String label : domain.trim().split("\\.")) {
            if (!label.isEmpty()) {
                parts.add("DC=" + Rdn.escapeValue(label));
            }
        }
        return String.join(",", parts);
    }

    /**
     * A value escaped for use inside an LDAP search filter (RFC 4515).
     */
    public String escapeFilterValue(String value) {
        // value must not be null. Each special character becomes a backslash and its two hex
        // digits: "a*b" gives "a\2ab"; other characters pass unchanged.
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
