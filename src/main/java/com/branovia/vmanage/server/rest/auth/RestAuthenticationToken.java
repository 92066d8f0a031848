/*
 * Carries the parts of a signed REST request that the authentication provider needs. The user is
 * the principal, the client digest is the credentials, and the timestamp, HTTP verb, path and body
 * are kept to recompute that digest. isRestTokenValid checks that the required fields are present
 * before any digest work.
 */
package com.branovia.vmanage.server.rest.auth;

import com.google.common.base.Strings;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Spring {@link org.springframework.security.core.Authentication} class for REST api calls. Contains all the data
 * needed to use the RestAuthenticationProvider to authenticate a REST api call.
 */
public class RestAuthenticationToken extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = 3319250593762427578L;
    private String timestamp;
    private String verb;
    private String path;
    private String body;

    /**
     * Uses the two-argument parent constructor, so the token starts unauthenticated.
     */
    public RestAuthenticationToken(String user, String digest, String timestamp, String verb, String path, String body) {
        super(user, digest);
        this.timestamp = timestamp;
        this.verb = verb;
        this.path = path;
        this.body = body;
    }

    /**
     * Leaves timestamp, verb, path and body null, so isRestTokenValid returns false for such a
     * token; the three-argument parent constructor marks it authenticated.
     */
    public RestAuthenticationToken(String user, String digest, Collection<? extends GrantedAuthority> authorities) {
        super(user, digest, authorities);
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getVerb() {
        return verb;
    }

    public String getPath() {
        return path;
    }

    public String getBody() {
        return body;
    }

    public String getDigest() {
        return (String) getCredentials();
    }

    public String getUser() {
        return (String) getPrincipal();
    }

    public boolean isRestTokenValid() {
        // The body is not required; the provider treats a null body as empty when building the
        // digest.
        return !Strings.isNullOrEmpty(getUser())
                && !Strings.isNullOrEmpty(getDigest())
                && !Strings.isNullOrEmpty(getTimestamp())
                && !Strings.isNullOrEmpty(getVerb())
                && !Strings.isNullOrEmpty(getPath());
    }

    // the digest is a credential and is kept out of the string form, which gets logged
    @Override
    public String toString() {
        return "RestAuthenticationToken [timestamp=" + timestamp + ", verb=" + verb + ", path=" + path + ", body=" + body
                        + ", digest=[PROTECTED]" + ", user=" + getUser() + "]";
    }
}
