/*
 * Exposes two POST endpoints used right after installation: one creates the first user of the
 * system and one records license acceptance for the logged-in user. First-user creation works in a
 * fixed order. It checks the request's initial secret, copies the REST user fields into an AppUser
 * and hands it to userService. It then maps service exceptions to REST errors, converts the stored
 * user back with toRest and asks licence management to adjust. License acceptance records the
 * acceptance, decodes the next parameter and redirects there.
 */
package com.branovia.vmanage.server.rest;

import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.configurations.services.BranoviaSystemMetadataService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.licence.management.service.LicenceManagementService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.rest.RestUtils;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.service.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * REST operations used to init the vManage after its initial installation.
 */
@Controller
@RequestMapping("/rest-api")
public class UserInitRestService extends RESTCommons {

    /**
     * Both paths are relative to the class-level /rest-api mapping, so the full paths are
     * /rest-api/init/user and /rest-api/init/user/acceptLicense.
     */
    public static final String FIRST_USER_INIT_URL = "/init/user";
    public static final String ACCEPT_LICENSE_INIT_URL = "/init/user/acceptLicense";


    @Autowired
    private UserService userService;
    
    @Autowired
    private NewUserService newUserService;
    
    @Autowired
    private AuthorizationService authorizationService;
    
    /** Optional bean; when absent, the initial secret is not validated. */
    @Autowired(required = false)
    private BranoviaSystemMetadataService branoviaSystemMetadataService;
    
    @Autowired
    private RestUtils restUtils;
    
    @Autowired
    LicenceManagementService licenceManagementService;

    /**
     * Creates the first user of the system.
     * When an initial system secret is configured, the request must carry the same secret,
     * otherwise the request is rejected.
     */
    @RequestMapping(value = FIRST_USER_INIT_URL, method = RequestMethod.POST)
    public ResponseEntity<User> addFirstUser(@RequestBody User newUser)
            throws RestApiException {
        // Runs before any user object is built, so a wrong secret is rejected with a forbidden
        // error and the user service is never called.
        validateInitialSecret(newUser.getInitialSecret());
        AppUser user = new AppUser();
        user.setUsername(newUser.getUsername());
        user.setPassword(newUser.getPassword());
        user.setFirstName(newUser.getFirstName());
        user.setLastName(newUser.getLastName());
        user.setEmail(newUser.getEmail());
        try {
            // The returned user replaces the local one, so the response is built from what the
            // service gives back rather than from the raw request.
            user = userService.createFirstUser(user);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the service becomes a forbidden response carrying the
            // same message.
            throw new ForbiddenRequestException(e.getMessage());
        } catch (UsernameBusyException | EmailBusyException | WeakPasswordException e) {
            // A taken username or email, or a password judged too weak, becomes a bad request with
            // the service's message.
            throw new BadRestRequestException(e.getMessage());
        }
        // Conversion happens only after creation succeeded, and licence adjustment only after
        // conversion.
        User restUser = toRest(user);
        // first user created - let licence management adjust
        licenceManagementService.adjustOnFirstLogin();
        // The response carries the vendor media type and status 201, together with the user's URL.
        return returnWithTypeAndStatus(restUser, "vnd.branovia.vmanager.User+json",
            HttpStatus.CREATED, restUser.getUrl());
    }

    private void validateInitialSecret(String providedSecret)
            throws ForbiddenRequestException {
        // no metadata service - no validation
        if (branoviaSystemMetadataService == null) {
            return;
        }
        String expectedSecret = branoviaSystemMetadataService.getInitialSystemSecret();
        if (expectedSecret == null) {
            // no secret configured - no validation
            return;
        }
        // expectedSecret is the receiver, so a missing providedSecret is simply unequal and
        // rejected rather than raising an exception; for example, a configured secret with no
        // secret in the request gives a forbidden error.
        if (!expectedSecret.equals(providedSecret)) {
            throw new ForbiddenRequestException("Initial secret is incorrect.");
        }
    }

    /**
     * Copies username, names and email only; the password is not copied, so it does not appear in
     * the response body.
     */
    protected static User toRest(AppUser input) {
        User user = new User();
        user.setUsername(input.getUsername());
        user.setFirstName(input.getFirstName());
        user.setLastName(input.getLastName());
        user.setEmail(input.getEmail());
        return user;
    }
    
    @RequestMapping(value = ACCEPT_LICENSE_INIT_URL, method = RequestMethod.POST)
    public ResponseEntity<String> acceptLicense(@RequestParam(required = true) String next) throws RestApiException {        
				// Acceptance is recorded for whoever the authorization service reports as logged
				// in, before the redirect target is handled.
				newUserService.acceptLicense(authorizationService.readLoggedInUser());
				// next arrives URL-encoded and is decoded before being used as the redirect path
				// within the web application.
				next = restUtils.urlDecode(next);
        return RestUtils.redirectToAbsolutePathWithinWebapp(next);
    }
}
