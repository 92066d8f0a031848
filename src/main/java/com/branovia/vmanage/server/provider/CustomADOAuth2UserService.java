/*
 * Decides at Azure AD sign-in which local group accounts a user maps to, and builds the signed-in
 * OIDC user from them. It reads the user name and the groups claim from the ID token, looks up
 * each group as a local user by name, and rejects the sign-in when none matches. The first match
 * supplies the granted authorities, and the whole match list is exposed as the assigned_groups
 * user-info attribute.
 */
package com.branovia.vmanage.server.provider;

import com.google.common.base.Strings;
import com.branovia.core.users.services.NewUserService;
import com.microsoft.azure.spring.autoconfigure.aad.AADAuthenticationProperties;
import com.microsoft.azure.spring.autoconfigure.aad.AADOAuth2UserService;
import com.microsoft.azure.spring.autoconfigure.aad.ServiceEndpointsProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class CustomADOAuth2UserService implements OAuth2UserService<OidcUserRequest, OidcUser> {
	/**
	 * ID-token claim that lists the user's group identifiers; when it is absent, the user is
	 * treated as having no groups.
	 */
	private static final String CLAIMS_GROUPS_ATTRIBUTE = "groups";
	
	AADOAuth2UserService aadoAuth2UserService;
	@Autowired
    private NewUserService userService;

	public CustomADOAuth2UserService(AADAuthenticationProperties aadAuthProps, ServiceEndpointsProperties serviceEndpointsProps) {
		this.aadoAuth2UserService = new AADOAuth2UserService(aadAuthProps, serviceEndpointsProps);
		
	}

	@Override
	public OidcUser loadUser(OidcUserRequest userRequest) throws OAuth2AuthenticationException {
        String userNameAttr = getUserNameAttrName(userRequest);
        Map<String, Object> oAuth2TokenClaims = userRequest.getIdToken().getClaims();
        // Used only for the rejection message; the claim name comes from the client registration,
        // or is "name" by default.
        String userName = (String) oAuth2TokenClaims.get(userNameAttr);
        List<String> userGroups = (List<String>) oAuth2TokenClaims.get(CLAIMS_GROUPS_ATTRIBUTE);
		List<UserDetails> assignedGroups = getCorrespondingJetPatchAzureGroups(userGroups, userService);
		if(assignedGroups.isEmpty()) {
			throw new BadCredentialsException("User '" + userName +"' is not assigned to any of allowed Azure AD groups");
		}
		
		// With several matches, the order of the groups claim decides: for claims [g1, g2, g3]
		// where only g2 and g3 have local users, g2's authorities are granted.
		UserDetails admin = assignedGroups.get(0);

		// DefaultOidcUser requires the name attribute key among the token and user-info claims,
		// otherwise its constructor throws IllegalArgumentException.
		return new DefaultOidcUser(admin.getAuthorities(), userRequest.getIdToken(),
		 new OidcUserInfo(Map.of("assigned_groups", assignedGroups)), userNameAttr);
	}
	
	 /**
	  * Returns the local users whose user name equals a group id, in the claim's order. A null
	  * list gives an empty result, a group whose lookup throws or returns null is skipped, and a
	  * group id listed twice adds its user twice.
	  */
	 public static List<UserDetails> getCorrespondingJetPatchAzureGroups(List<String> userGroups, NewUserService userService) {
	        List<UserDetails> groupAssigned = new ArrayList<>();
	        if (userGroups != null) {
				userGroups.forEach(group -> {
				    try {
						UserDetails userDetails = userService.loadUserByUsername(group);
	        			if(userDetails != null) {
                            groupAssigned.add(userDetails);
                        }
					}catch(Exception e) {
						// groups without a matching local user are skipped
                }});
            }
            return groupAssigned;
        }
	
    /**
     * Reads the user-name attribute configured for the provider's user-info endpoint, falling back
     * to "name" when none is set.
     */
    private String getUserNameAttrName(OAuth2UserRequest userRequest) {
        String userNameAttrName = userRequest.getClientRegistration()
                .getProviderDetails()
                .getUserInfoEndpoint()
                .getUserNameAttributeName();
        if (Strings.isNullOrEmpty(userNameAttrName)) {
            userNameAttrName = "name";
        }
        return userNameAttrName;
    }
}
