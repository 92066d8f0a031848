/*
 * Holds a user's account fields for the REST API as a plain bean with one getter and setter per
 * field; it does not extend RestResource, so its URL is a field of its own and it carries no
 * links.
 */
package com.branovia.vmanage.server.rest;

/**
 * A user as the REST API reads and writes it. The initial secret is only sent with the first
 * user; the password is never sent back.
 */
public class User {

    private String url;
    private String username;
    /**
     * Stored and returned exactly as set; nothing in this class hides or clears it.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Like the password, a plain string that appears in a message only if a caller has set it.
     */
    private String initialSecret;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInitialSecret() {
        return initialSecret;
    }

    public void setInitialSecret(String initialSecret) {
        this.initialSecret = initialSecret;
    }
}
