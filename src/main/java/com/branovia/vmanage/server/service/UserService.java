package com.branovia.vmanage.server.service;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.AppUserType;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.WeakPasswordException;
import com.branovia.vmanage.server.client.model.BadUserNameException;
import com.branovia.vmanage.server.client.model.EmailBusyException;
import com.branovia.vmanage.server.client.model.UsernameBusyException;
import com.branovia.vmanage.server.shared.ValidationUtils;

import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and updates users: the first user of the installation, local users and Azure AD groups
 * made in the Users screen, domain users, and a password set from a restore link. Passwords are
 * stored encoded by the login's password encoder.
 */
@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    /** What the Users screen shows, and sends back unchanged, for a stored API access key. */
    private static final String API_KEY_MASK = "********";

    @Autowired
    private AppUserRepository userRepository;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    @Lazy
    private PasswordEncoder passwordEncoder;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * True while the installation has no user at all.
     */
    @Transactional(readOnly = true)
    public boolean isAllowedToCreateFirstUser() {
        // Any user, enabled or not and of any type, ends first-user creation.
        return userRepository.count() == 0;
    }

    /**
     * Creates the first user, an enabled local administrator; refused with an
     * IllegalStateException once any user exists.
     */
    @Transactional
    public synchronized AppUser createFirstUser(AppUser user) throws UsernameBusyException, EmailBusyException, WeakPasswordException {
        // The check runs inside the synchronized method, so calls on this service run the check
        // and the save one at a time.
        if (!isAllowedToCreateFirstUser()) {
            throw new IllegalStateException(Messages.message("service_first_user_exists"));
        }
        // This throws an IllegalArgumentException rather than BadUserNameException, which this
        // method does not declare.
        if (ValidationUtils.validateUsername(user.getUsername()) != ValidationUtils.UsernameValidation.valid) {
            throw new IllegalArgumentException(Messages.message("service_bad_username"));
        }
        validateEmail(user.getEmail());
        checkUsernameFree(user.getUsername(), null);
        checkEmailFree(user.getEmail(), null);
        // The id is cleared so saveAndFlush inserts a new row whatever id the client sent.
        user.setId(null);
        // A very weak password is refused here, before any row is written.
        user.setPassword(encodeNewPassword(user.getPassword()));
        // These values are forced whatever the request held: a local, enabled administrator
        // without API access.
        user.setType(AppUserType.LOCAL_USER);
        user.setLdapAuth(false);
        user.setEnabled(true);
        user.setAdmin(true);
        user.setApiAccessAllowed(false);
        // Flushed so that database constraint errors are raised in this call.
        AppUser saved = userRepository.saveAndFlush(user);
        log.info("First user {} created", saved.getUsername());
        return saved;
    }

    /**
     * Creates a local user, or an Azure AD group when the user's type says so.
     */
    @Transactional
    public AppUser createUser(AppUser user) throws BadUserNameException, UsernameBusyException, EmailBusyException, WeakPasswordException {
        // All checks run before the user is changed or saved.
        checkUsername(user.getUsername());
        validateEmail(user.getEmail());
        checkUsernameFree(user.getUsername(), null);
        checkEmailFree(user.getEmail(), null);
        user.setId(null);
        user.setPassword(encodeNewPassword(user.getPassword()));
        // A type or LDAP flag given by the caller is kept; only missing ones get a default.
        if (user.getType() == null) {
            user.setType(AppUserType.LOCAL_USER);
        }
        if (user.getLdapAuth() == null) {
            user.setLdapAuth(false);
        }
        return userRepository.saveAndFlush(user);
    }

    /**
     * Updates a local user or Azure AD group from the Users screen: name, e-mail, names, API
     * access, enabled flag, and the password when one is given.
     */
    @Transactional
    public AppUser updateUser(AppUser user) throws BadUserNameException, ElementNotFoundException, UsernameBusyException,
            EmailBusyException, WeakPasswordException {
        AppUser stored = readStored(user);
        checkUsername(user.getUsername());
        // The stored id is passed, so keeping one's own name does not count as busy.
        checkUsernameFree(user.getUsername(), stored.getId());
        // stored is managed, so these changes are written at commit without a save call.
        stored.setUsername(user.getUsername());
        copyLocalFields(user, stored);
        stored.setApiAccessAllowed(user.getApiAccessAllowed());
        // When the mask comes back, the key stays as stored.
        stored.setApiAccessKey(keepOrReplaceApiKey(stored.getId(), user.getApiAccessKey()));
        stored.setEnabled(user.isEnabled());
        // A null type keeps the stored type.
        if (user.getType() != null) {
            stored.setType(user.getType());
        }
        return stored;
    }

    /**
     * Updates a local user's own data (e-mail, names and, when one is given, the password); the
     * user name stays.
     */
    @Transactional
    public AppUser updateLocalUser(AppUser user) throws BadUserNameException, ElementNotFoundException, EmailBusyException,
            WeakPasswordException {
        AppUser stored = readStored(user);
        // Users with LDAP login are refused with BadUserNameException.
        if (Boolean.TRUE.equals(stored.getLdapAuth())) {
            throw new BadUserNameException(Messages.message("service_not_local_user", stored.getUsername()));
        }
        copyLocalFields(user, stored);
        return stored;
    }

    /**
     * Stores what the Users screen changes on a domain user: enabled flag and API access.
     */
    @Transactional
    public AppUser updateLdapUser(AppUser user) throws ElementNotFoundException {
        AppUser stored = readStored(user);
        // Only these three fields change; names, e-mail and password are left as stored.
        stored.setEnabled(user.isEnabled());
        stored.setApiAccessAllowed(user.getApiAccessAllowed());
        stored.setApiAccessKey(keepOrReplaceApiKey(stored.getId(), user.getApiAccessKey()));
        return stored;
    }

    private void copyLocalFields(AppUser user, AppUser stored) throws EmailBusyException, WeakPasswordException {
        validateEmail(user.getEmail());
        checkEmailFree(user.getEmail(), stored.getId());
        stored.setEmail(user.getEmail());
        stored.setFirstName(user.getFirstName());
        stored.setLastName(user.getLastName());
        String password = user.getPassword();
        // A null or empty password keeps the stored one. So does a value equal to the stored
        // encoded password, which is what the client got and sent back; any other value is checked
        // and encoded.
        if (password != null && !password.isEmpty() && !password.equals(stored.getPassword())) {
            stored.setPassword(encodeNewPassword(password));
        }
    }

    private AppUser readStored(AppUser user) throws ElementNotFoundException {
        // A null id is reported as not found without a query.
        AppUser stored = user.getId() == null ? null : userRepository.findById(user.getId()).orElse(null);
        if (stored == null) {
            throw new ElementNotFoundException(Messages.message("service_user_not_found", String.valueOf(user.getId())));
        }
        return stored;
    }

    private String encodeNewPassword(String password) throws WeakPasswordException {
        // Only veryWeak is refused; weak passwords pass.
        if (ValidationUtils.checkPasswordStrength(password) == ValidationUtils.PasswordStrength.veryWeak) {
            throw new WeakPasswordException(Messages.message("gwtrpc_too_simple_passwords"));
        }
        return passwordEncoder.encode(password);
    }

    /**
     * The sent key, or the stored one when the mask came back. The stored key is read from the
     * table, since the user given may be the attached entity with the mask already set on it.
     */
    private SecureString keepOrReplaceApiKey(Long userId, SecureString sent) {
        // A null key is returned as null, which clears the stored key.
        if (sent != null && API_KEY_MASK.equals(secureStringService.read(sent))) {
            // The native query reads the column itself, not the entity that may already carry the
            // mask. COMMIT flush mode keeps that pending mask from being written before the read.
            List<?> stored = entityManager.createNativeQuery("select apiaccesskey from appuser where id = ?1")
                    .setParameter(1, userId).setFlushMode(FlushModeType.COMMIT).getResultList();
            // No row, or a null column, gives null.
            Object content = stored.isEmpty() ? null : stored.get(0);
            return content == null ? null : new SecureString(content.toString());
        }
        return sent;
    }

    private static void checkUsername(String username) throws BadUserNameException {
        if (ValidationUtils.validateUsername(username) != ValidationUtils.UsernameValidation.valid) {
            throw new BadUserNameException(Messages.message("service_bad_username"));
        }
    }

    private static void validateEmail(String email) {
        // A null or empty e-mail is allowed. A malformed one throws an unchecked
        // IllegalArgumentException.
        if (email != null && !email.isEmpty() && !ValidationUtils.validateEmail(email)) {
            throw new IllegalArgumentException(Messages.message("service_bad_email", email));
        }
    }

    private void checkUsernameFree(String username, Long ownId) throws UsernameBusyException {
        // For a new user ownId is null, so any holder of the name makes it busy.
        AppUser other = userRepository.findByUsername(username);
        if (other != null && !Objects.equals(other.getId(), ownId)) {
            throw new UsernameBusyException(Messages.message("service_username_busy", username));
        }
    }

    private void checkEmailFree(String email, Long ownId) throws EmailBusyException {
        if (email == null || email.isEmpty()) {
            return;
        }
        for (AppUser other : userRepository.findByEmailIgnoreCase(email)) {
            if (!Objects.equals(other.getId(), ownId)) {
                throw new EmailBusyException(Messages.message("service_email_busy", email));
            }
        }
    }
}
