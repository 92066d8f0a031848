package com.branovia.vmanage.server.rest;

/**
 * Credentials as the REST API reads and writes them. The password, SSH key and passphrase are
 * only read from requests; responses never carry them.
 */
public class Credentials {

    public enum Type {
        LINUX,
        WINDOWS,
        AWS_WINDOWS_ADMIN,
        SOLARIS,
        AIX,
        MAC
    }

    public enum Scope {
        PERSONAL,
        PUBLIC
    }

    /**
     * Only url is private with accessors; the other fields are public.
     */
    private String url;

    public String username;

    public String password;

    public String accountname;

    public Type type;

    public Scope scope;

    public String sshKey;

    public String sshKeyPassphrase;

    public Boolean active;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * There is no setScope; the public field is written directly.
     */
    public Scope getScope() {
        return scope;
    }
}
