/*
 * Authenticates REST calls in two ways. The first is a signed request whose digest is recomputed
 * from the user's API access key; the second is a username/password token whose credentials are
 * compared with that same key. authenticate dispatches on the token type. Each path runs a fixed
 * chain of checks; the first failure logs a warning and throws a Spring Security exception.
 * Success builds a fresh authenticated token whose principal is the AppUser with its authorities.
 * The user, properties, log and secure string services are shared by the checks.
 */
package com.branovia.vmanage.server.rest.auth;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.properties.BranoviaProperties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Spring {@link AuthenticationProvider} that authenticates REST api calls and allows the user to be logged in.
 */
@Component
public class RestAuthenticationProvider implements AuthenticationProvider {
    
    private final NewUserService userService;
    
    private final BranoviaProperties properties;
    
    private final LogService logService;
    
    private final SecureStringService secureStringService;
    
    @Autowired 
    public RestAuthenticationProvider(NewUserService userService, BranoviaProperties properties,
            LogService logService, SecureStringService secureStringService) {
        this.userService = userService;
        this.properties = properties;
        this.logService = logService;
        this.secureStringService = secureStringService;
    }

    @Override
    public Authentication authenticate(Authentication auth) throws AuthenticationException {
        // Order matters: RestAuthenticationToken extends UsernamePasswordAuthenticationToken, so
        // testing the parent type first would send signed requests down the password path.
        if (auth instanceof RestAuthenticationToken) {
            RestAuthenticationToken authentication = (RestAuthenticationToken) auth;
            return doAuthenticate(authentication);
        } else if (auth instanceof UsernamePasswordAuthenticationToken) {
            UsernamePasswordAuthenticationToken authentication = (UsernamePasswordAuthenticationToken) auth;
            return doAuthenticate(authentication);
        } else {
            // This will only happen if this provider was assigned to some other token it doesn't support
            return null;
        }
    }

    /**
     * The checks on the token itself (all required fields present, timestamp inside the clock
     * window) run before the user is looked up. Permission is checked before the digest because
     * the digest needs the stored key.
     */
    private Authentication doAuthenticate(RestAuthenticationToken authentication) {
        checkCompleteness(authentication);
        checkTimestamp(authentication);
        String userName = authentication.getUser();
        AppUser appUser = userService.readByUserName(userName);
        checkUserWasFound(authentication, appUser);
        checkUserApiPermission(authentication, userName, appUser);
        checkDigestMatch(authentication, userName, appUser);
        return createSuccessAuthentication(appUser, authentication);
    }
    
    /**
     * The principal must be a UserDetails, and the loaded user is cast to AppUser, so the user
     * service has to return that type; this path has no completeness or timestamp check.
     */
    private Authentication doAuthenticate(UsernamePasswordAuthenticationToken authentication) {
        UserDetails userDetails = (UserDetails) authentication.getPrincipal();
        String userName = userDetails.getUsername();
        AppUser appUser = (AppUser) userService.loadUserByUsername(userName);
        checkUserWasFound(authentication, appUser);
        checkUserApiPermission(authentication, userName, appUser);
        checkPasswordMatch(authentication, userName, appUser);
        return createSuccessAuthentication(appUser, authentication);
    }

    private void checkPasswordMatch(Authentication authentication, String userName, AppUser appUser) {
        // The supplied credentials are compared with the plain text of the user's API access key,
        // read through the secure string service.
        boolean digestMatches = authentication.getCredentials().equals(
                secureStringService.read(appUser.getApiAccessKey()));
        if (!digestMatches) {
            logService.log(LogLevel.WARN, Messages.message("log_rest_invalid_signature"),
                    authentication.toString(), appUser);
            throw new BadCredentialsException(Messages.message("rest_auth_failed", userName));
        }
    }

    private void checkDigestMatch(RestAuthenticationToken authentication, String userName, AppUser appUser) {
        // The client's digest must equal the Base64 SHA-256 recomputed from the same request
        // fields, so a change to the user, verb, path, body or timestamp changes the digest and
        // fails here.
        boolean digestMatches = authentication.getDigest().equals(calculateAccessDigest(authentication, appUser));
        if (!digestMatches) {
            logService.log(LogLevel.WARN, Messages.message("log_rest_invalid_signature"),
                    authentication.toString(), appUser);
            throw new BadCredentialsException(Messages.message("rest_auth_failed", userName));
        }
    }

    private void checkUserApiPermission(Authentication authentication, String userName, AppUser appUser) {
        // Boolean.TRUE.equals treats a null flag as not allowed. Both the flag and a non-empty key
        // are required, and the later password and digest checks both read that key.
        boolean isApiAccessAllowed = Boolean.TRUE.equals(appUser.getApiAccessAllowed());
        boolean haveApiKey = !SecureString.isNullOrEmpty(appUser.getApiAccessKey());
        if (!isApiAccessAllowed || !haveApiKey) {
            logService.log(LogLevel.WARN, Messages.message("log_rest_account_disabled"),
                    authentication.toString(), appUser);
            throw new DisabledException(Messages.message("rest_auth_failed", userName));
        }
    }

    private void checkUserWasFound(Authentication authentication, AppUser appUser) {
        // A disabled user is reported the same way as an unknown one, with the principal's string
        // form in the message.
        if (appUser == null || !appUser.isEnabled()) {
            logService.log(LogLevel.WARN,
                    Messages.message("log_rest_invalidname", authentication.getPrincipal().toString()),
                    authentication.toString(), null);
            throw new UsernameNotFoundException(Messages.message("rest_auth_failed", authentication.getPrincipal().toString()));
        }
    }

    private void checkTimestamp(RestAuthenticationToken authentication) {
        if (!isTimestampValid(authentication.getTimestamp())) {
            logService.log(LogLevel.WARN, Messages.message("log_rest_invalid_timestamp"), authentication.toString(), null);
            throw new BadCredentialsException(Messages.message("rest_auth_bad_timestamp"));
        }
    }

    private void checkCompleteness(RestAuthenticationToken token) {
        if (!token.isRestTokenValid()) {
            logService.log(LogLevel.WARN, Messages.message("log_rest_incomplete_token"), token.toString(), null);
            throw new BadCredentialsException(Messages.message("rest_auth_missed_headers"));
        }
    }

    private boolean isTimestampValid(String timestamp) {
        if (Strings.isNullOrEmpty(timestamp)) {
            return false;
        }
        try {
            // A non-numeric value throws NumberFormatException, which is caught below and treated
            // as invalid.
            long time = Long.valueOf(timestamp);
            long allowedDelta = TimeUnit.MINUTES.toSeconds(properties.getApiAuthClockAccuracyMinutes());
            // Timestamps are Unix seconds. With a clock accuracy of 5 minutes the window is 300
            // seconds: a timestamp 299 seconds off in either direction passes, and one 300 seconds
            // off fails because the comparison is strict.
            return Math.abs(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - time) < allowedDelta;
        } catch (NumberFormatException e) {
            return false;
        }
    }



    private Object calculateAccessDigest(RestAuthenticationToken token, AppUser appUser) {
        // The source is key, timestamp, user, verb, path and body (null becoming empty) joined
        // with semicolons, with the key repeated at the end; clients must build the identical
        // string for the digest to match.
        String source =
                secureStringService.read(appUser.getApiAccessKey())
                        + ";" + token.getTimestamp()
                        + ";" + token.getUser()
                        + ";" + token.getVerb()
                        + ";" + token.getPath()
                        + ";" + Strings.nullToEmpty(token.getBody())
                        + ";" + secureStringService.read(appUser.getApiAccessKey());
        // Calculate SHA-256 digest, Base64 encoded
        // The Base64 output is what is compared with the client's digest string.
        return Base64.getEncoder().encodeToString(Hashing.sha256().hashString(source, StandardCharsets.UTF_8).asBytes());
    }

    private Authentication createSuccessAuthentication(AppUser appUser, Authentication srcAuthentication) {
        // The original credentials and details are carried over. The principal becomes the loaded
        // AppUser, so later code sees the full user and its authorities rather than the raw name.
        UsernamePasswordAuthenticationToken result
            = new UsernamePasswordAuthenticationToken(appUser, srcAuthentication.getCredentials(),
                appUser.getAuthorities());
        result.setDetails(srcAuthentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Exact class equality is used, so subclasses other than these two are not claimed, even
        // though authenticate would accept them by instanceof.
        return RestAuthenticationToken.class.equals(authentication)
                || UsernamePasswordAuthenticationToken.class.equals(authentication);
    }
}
