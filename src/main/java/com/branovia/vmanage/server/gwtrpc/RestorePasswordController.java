/*
 * Runs the password-recovery pages for local accounts through one endpoint, where the `action`
 * parameter picks one of two flows. The restore flow looks up the account by user name, stores a
 * key through ChangePasswordKeyService and mails a link that points back at this endpoint with
 * `action=change` and that key. The change flow resolves the key back to the account, checks the
 * two password fields, removes the key and saves the new password through the older UserService as
 * the system user. A key must therefore be created by a restore request before a change request
 * can get past the error view.
 */
package com.branovia.vmanage.server.gwtrpc;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.services.NewUserService;
import com.branovia.event.AsyncContext;
import com.branovia.model.AppUser;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.service.ChangePasswordKeyService;
import com.branovia.vmanage.server.service.MailManager;
import com.branovia.vmanage.server.service.SettingsService;
import com.branovia.vmanage.server.service.UserService;
import com.branovia.vmanage.server.shared.ValidationUtils;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class RestorePasswordController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Request parameter names and view names; the mail link is built from ACTION_KEY,
     * CHANGE_ACTION and LINK_KEY_KEY, so renaming them breaks links already sent.
     */
    private static final String ACTION_KEY = "action";
    private static final String RESTORE_ACTION = "restore";
    private static final String CHANGE_ACTION = "change";
    private static final String USERNAME_KEY = "username";
    private static final String RESTORE_FILE = "restoreCredentials";
    private static final String CHANGE_FILE = "changePassword";
    private static final String ERROR_FILE = "error";
    private static final String PASSWORD_KEY = "password";
    private static final String PASSWORD_CONFIRMATION_KEY = "passwordConfirmation";
    private static final String ERROR_KEY = "error";
    private static final String INFO_KEY = "success";
    private static final String LINK_KEY_KEY = "key";

    /*
    *  Fields
    */
    private final MailManager mailSender;
    /**
     * The template is injected under the qualifier "templateRestoreMessage" and is only used as
     * the base for each restore mail.
     */
    private final SimpleMailMessage templateErrorMessage;
    private final ChangePasswordKeyService changePasswordKeyService;

    /**
     * Two user services: NewUserService reads accounts by name, while UserService performs the
     * password update.
     */
    private final UserService oldUserService;
    private final NewUserService userService;
    private final AsyncContext asyncContext;
    private final SettingsService settingsService;

    /*
    *  Construction
    */
    @Autowired
    public RestorePasswordController(NewUserService userService, AsyncContext asyncContext, UserService oldUserService, ChangePasswordKeyService changePasswordKeyService,
                                     MailManager mailSender, SettingsService settingsService,
                                     @Qualifier("templateRestoreMessage") SimpleMailMessage templateErrorMessage) {
        this.mailSender = mailSender;
        this.templateErrorMessage = templateErrorMessage;
        this.changePasswordKeyService = changePasswordKeyService;
        this.oldUserService = oldUserService;
        this.asyncContext = asyncContext;
        this.userService = userService;
        this.settingsService = settingsService;
    }


    /**
     * Both paths are mapped here, and only the action parameter, not the path, chooses the flow.
     */
    @RequestMapping(
            method = {RequestMethod.GET, RequestMethod.POST},
            value = {"restoreCredentials.htm", "changePassword.htm"})
    public ModelAndView handleRequestInternal(HttpServletRequest request) {
        String action = request.getParameter(ACTION_KEY);
        // A missing, empty or unknown action returns null instead of any view.
        if (Strings.isNullOrEmpty(action)) {
            return null;
        }
        if (action.equals(RESTORE_ACTION)) {
            return handleRestoreRequest(request);
        } else if (action.equals(CHANGE_ACTION)) {
            return handleChangePasswordRequest(request);
        }
        return null;
    }

    /*
    * FRACTIONS OF REQUESTS
    */
    private ModelAndView handleRestoreRequest(HttpServletRequest request) {
        ModelAndView model = new ModelAndView(RESTORE_FILE);
        String username = request.getParameter(USERNAME_KEY);

        // A null name means the form is being opened for the first time, so it is shown with no
        // message, while an empty submitted name gets an error.
        if (null == username) {
            return model;
        }

        if (Strings.nullToEmpty(username).isEmpty()) {
            model.addObject(ERROR_KEY, Messages.message("gwtrpc_empty_fields"));
            return model;
        }

        // Each request gets its own copy of the shared template, so setTo and setText below never
        // change the injected bean.
        SimpleMailMessage message = new SimpleMailMessage(templateErrorMessage);

        AppUser user = userService.readByUserName(username);

        // Unknown names and LDAP-authenticated accounts get no key and see the same info message
        // as a successful send, so the page looks the same whatever the name matched.
        if (null == user || user.getLdapAuth()) {
            model.addObject(INFO_KEY, Messages.message("gwtrpc_credentials_restore"));
            if(logger.isWarnEnabled()){
                logger.warn("User name is invalid for local user.");
            }
            return model;
        }

        String key = changePasswordKeyService.createKey(user);
        String body = Messages.message("gwtrpc_restore_password_header", user.getFirstName(), user.getUsername());
        // The link names the address set for this server, never a host that the request names
        String host = getHostName(settingsService.getSProperties().getCoreServerURL());
        // A missing, unparseable or localhost address is replaced by a fixed placeholder host.
        if (host == null || host.contains("localhost"))
            host = "<BranoviaServer>";
        String url = request.getScheme() + "://" + host + request.getRequestURI();
        body += url + "?" + ACTION_KEY + "=" + CHANGE_ACTION + "&" + LINK_KEY_KEY + "=" + key + "\r\n";
        body += Messages.message("gwtrpc_restore_password_footer");

        // An account without an e-mail address also ends with the usual info message.
        if (Strings.isNullOrEmpty(user.getEmail())) {
            model.addObject(INFO_KEY, Messages.message("gwtrpc_credentials_restore"));
            if(logger.isWarnEnabled()){
                logger.warn("The account has no email address associated with it.");
            }
            return model;
        }
        message.setTo(user.getEmail());
        message.setText(body);
        try {
            mailSender.send(message);
        } catch (MailException e) {
            model.addObject(INFO_KEY, Messages.message("gwtrpc_credentials_restore"));
            if(logger.isWarnEnabled()){
                logger.warn("Cannot send password reset e-mail, because e-mail settings have not been configured for Branovia or are invalid.");
            }
            return model;
        }
        if(logger.isDebugEnabled()){
            logger.debug("An e-mail with proper instructions was sent.");
        }
        model.addObject(INFO_KEY, Messages.message("gwtrpc_credentials_restore"));
        return model;
    }

    /**
     * Returns the authority part of the URL, meaning host plus any port and user-info, such as
     * "core-host:8443" for a URL with scheme https, that host and port. A null or empty input
     * becomes an empty URI whose authority is null, and a string that URI.create rejects also
     * yields null.
     */
    public static String getHostName(final String serverUrl) {
        try {
            return URI.create(Strings.nullToEmpty(serverUrl)).getAuthority();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private ModelAndView handleChangePasswordRequest(HttpServletRequest request) {
        String key = request.getParameter(LINK_KEY_KEY);
        AppUser user = changePasswordKeyService.findUserByKey(key);
        // An unknown key, or no key at all, shows the error view without looking at the password
        // fields.
        if (null == user) {
            return new ModelAndView(ERROR_FILE);
        }
        ModelAndView model = new ModelAndView(CHANGE_FILE);
        String password = request.getParameter(PASSWORD_KEY);
        String passwordConfirmation = request.getParameter(PASSWORD_CONFIRMATION_KEY);

        // With both fields absent the form is only displayed; if just one is present,
        // Objects.equal fails and the mismatch error is shown.
        if (null != password || null != passwordConfirmation) {
            if (!Objects.equal(password, passwordConfirmation)) {
                model.addObject(ERROR_KEY, Messages.message("gwtrpc_non_equal_passwords"));
                return model;
            }

            // check password strength
            ValidationUtils.PasswordStrength passwordStrength = ValidationUtils.checkPasswordStrength(password);
            // This point is reached only when the fields are equal and at least one is non-null,
            // so the password checked is non-null; strengths other than veryWeak are accepted.
            if (passwordStrength == ValidationUtils.PasswordStrength.veryWeak) {
                model.addObject(ERROR_KEY, Messages.message("gwtrpc_too_simple_passwords"));
                return model;
            }
            // The key is removed before the update runs.
            changePasswordKeyService.removeKey(key);
            user.setPassword(password);
            // Runs the update with system-user rights; the four checked exceptions from
            // updateLocalUser are logged rather than shown to the user.
            asyncContext.runAsSystemUser(() -> {
                try {
                    oldUserService.updateLocalUser(user);
                } catch (BadUserNameException | ElementNotFoundException | EmailBusyException |
                        WeakPasswordException e) {
                    if (logger.isErrorEnabled()) {
                        logger.error("Failed to update user that tried to recover his password since", e);
                    }
                }
            });
        } else {
            return model;
        }
        // The success message is added whether or not the update logged one of those exceptions.
        model.addObject(INFO_KEY, Messages.message("gwtrpc_password_changed"));
        return model;
    }
}
