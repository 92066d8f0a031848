/*
 * Swaps a successful OAuth2 login for a local application user. On each attempt it first takes the
 * AuthenticationManager from the shared HttpSecurity objects, if it has not done so yet, and then
 * lets the parent filter finish the OAuth2 exchange. When the result is an
 * OAuth2AuthenticationToken, the user's "assigned_groups" attribute decides access: at least one
 * group must be enabled. The enabled groups, ordered by getSortedEnabledGroups, are passed with
 * the user's attributes to NewUserService to create or update the AppUser. The token returned
 * carries that AppUser, its password and authorities, and the original request details.
 */
package com.branovia.vmanage.server.filters;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.client.model.AppAuthenticationException;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.client.web.OAuth2LoginAuthenticationFilter;
import org.springframework.security.oauth2.core.user.OAuth2User;

public class CustomOAuth2LoginAuthenticationFilter extends OAuth2LoginAuthenticationFilter {

    /**
     * Needed only until the shared AuthenticationManager can be read from it; set to null after
     * that.
     */
    private HttpSecurity http;
    /**
     * Stays false while the shared AuthenticationManager is still null, so each later request
     * tries the lookup again until it succeeds once.
     */
    private boolean isAuthenticationManagerSet = false;
    private final NewUserService userService;

    public CustomOAuth2LoginAuthenticationFilter(ClientRegistrationRepository clientRegistrationRepository,
                                                 OAuth2AuthorizedClientRepository authorizedClientRepository,
                                                 String filterProcessesUrl,
                                                 HttpSecurity http,
                                                 NewUserService userService) {
        super(clientRegistrationRepository, authorizedClientRepository, filterProcessesUrl);
        this.http = http;
        this.userService = userService;
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException {
        // The manager is looked up on a request rather than in the constructor; if it is still
        // null here, nothing is set and the parent filter runs with whatever manager it already
        // has.
        if (!isAuthenticationManagerSet) {
            AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManager.class);
            if (authenticationManager != null) {
                isAuthenticationManagerSet = true;
                setAuthenticationManager(authenticationManager);
                // http is no longer needed once the manager is set
                http = null;
            }
        }

        // Any AuthenticationException from the parent's OAuth2 exchange propagates unchanged.
        Authentication authentication = super.attemptAuthentication(request, response);

        if (authentication instanceof OAuth2AuthenticationToken) {
            OAuth2User oAuth2User = ((OAuth2AuthenticationToken) authentication).getPrincipal();
            // The cast is unchecked: the entries must be UserDetails, and getSortedEnabledGroups
            // also requires each enabled entry to be an AppUser, or the later cast fails.
            List<UserDetails> userGroups = (List<UserDetails>) oAuth2User.getAttribute("assigned_groups");
            boolean hasAnyActiveGroup = userGroups.stream().anyMatch(UserDetails::isEnabled);
            // An empty group list also lands here, because anyMatch on an empty stream is false.
            if (!hasAnyActiveGroup) {
                throw new AppAuthenticationException(Messages.message("gwtrpc_ldap_user_disabled"));
            }
            List<AppUser> assignedGroups = getSortedEnabledGroups(userGroups);
            AppUser appUser = userService.createOrUpdateAzureUser(oAuth2User.getAttributes(), assignedGroups);
            UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(appUser, appUser.getPassword(), appUser.getAuthorities());
            // Copying the details keeps the request information the parent attached to the OAuth2
            // token.
            usernamePasswordAuthenticationToken.setDetails(authentication.getDetails());
            return usernamePasswordAuthenticationToken;
        }
        // Any other kind of result is returned as the parent produced it.
        return authentication;
    }

    /**
     * Get all enabled AppUsers (that are groups)
     * Sorted by: admins first and then by number of authorities, descending
     *
     * @param groupAssigned List of assigned groups for current user
     * @return List of the enabled groups as app users
     */
    private List<AppUser> getSortedEnabledGroups(List<UserDetails> groupAssigned) {
        // Example: A (admin, 2 authorities), B (not admin, 5), C (not admin, 3) and disabled D
        // give [A, B, C]. reversed() puts Boolean true before false, then larger authority counts
        // come first, and D is filtered out. Ties keep input order, because sorting an ordered
        // stream is stable.
        return groupAssigned.stream()
                .filter(UserDetails::isEnabled)
                .map(group -> (AppUser) group)
                .sorted(Comparator.comparing(AppUser::isAdmin).reversed()
                        .thenComparing(appUser -> appUser.getAuthorities().size(), Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }
}
