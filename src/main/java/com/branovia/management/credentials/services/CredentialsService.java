package com.branovia.management.credentials.services;

import com.google.common.base.Strings;
import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.time.services.TimeService;
import com.branovia.management.credentials.entities.KeyInfo;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AccountScope;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;
import com.branovia.vmanage.server.gwtrpc.CConvertor;
import com.branovia.vmanage.server.service.VControllerManager;
import com.branovia.vmanage.server.shared.EndpointServerRefreshDetailsEvent;
import com.branovia.vmanage.server.utils.ModelHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates, changes and removes the credentials used to reach servers. Public credentials may be
 * changed only by users allowed to manage global accounts, personal ones only by the user who made
 * them.
 * <p>
 * Secrets are stored encrypted and never go back to the client in clear: the client gets a
 * placeholder for a password or passphrase and a snapshot for an SSH key, and sends them back
 * unchanged when the secret is to be kept. An SSH key file is uploaded before the credentials are
 * saved ({@link #addKey}); the credentials then name it by its snapshot.
 */
@Service
public class CredentialsService {

    /**
     * Group 1 is the label, and the END label must repeat it. DOTALL lets the body span lines, and
     * the lazy body stops at the first matching END.
     */
    private static final Pattern PEM = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----",
            Pattern.DOTALL);

    /**
     * These are the labels taken as private keys: PKCS#1 RSA and DSA, SEC1 EC, OpenSSH, and PKCS#8
     * both plain and encrypted.
     */
    private static final List<String> PRIVATE_KEY_TYPES = Arrays.asList("RSA PRIVATE KEY", "DSA PRIVATE KEY",
            "EC PRIVATE KEY", "OPENSSH PRIVATE KEY", "PRIVATE KEY", "ENCRYPTED PRIVATE KEY");

    /**
     * An OpenSSH key body starts with this text and its terminating zero byte. The cipher name
     * follows as a 4-byte length and then its bytes.
     */
    private static final byte[] OPENSSH_MAGIC = "openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private CredentialsReaderService readerService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private TimeService timeService;

    @Autowired
    private TransactionalExecutor txExec;

    @Autowired
    private ModelChangeInformer modelChangeInformer;

    @Autowired
    private VControllerManager vControllerManager;

    /**
     * Uploaded SSH keys not yet saved with their credentials, encrypted, by "id:" credentials id
     * and by "uuid:" credentials uuid.
     */
    private final Map<String, SecureString> uploadedKeys = new ConcurrentHashMap<>();

    /**
     * Stores new credentials for the logged-in user. An account name in use fails with
     * IllegalArgumentException; public credentials without the permission to manage global
     * accounts fail with AccessDeniedException.
     */
    @Transactional
    public Credentials create(Credentials credentials) {
        AppUser user = authorizationService.readLoggedInUser();
        // A missing scope becomes personal. It is set before the permission check, which restricts
        // public credentials only.
        if (credentials.getScope() == null) {
            credentials.setScope(AccountScope.PERSONAL);
        }
        checkMayManage(credentials.getScope(), user);
        // With no own id, any stored credentials with the same name are a clash.
        checkAccountNameFree(credentials.getAccountName(), null);
        // The id is cleared, so persist always inserts a new row even when the client sent an id.
        credentials.setId(null);
        // The owner is taken as a reference only and not loaded. System work leaves the owner
        // null, and then only system work can see the credentials.
        credentials.setOwner(user == null ? null : entityManager.getReference(AppUser.class, user.getId()));
        credentials.setCreationDate(new Date(timeService.readCurrentTimeMs()));
        // A uuid from the client is kept, since keys uploaded before the first save are filed
        // under it.
        if (Strings.isNullOrEmpty(credentials.getUuid())) {
            credentials.setUuid(UUID.randomUUID().toString());
        }
        // The old values are null here, so a placeholder password stores no password.
        applySecrets(credentials, credentials, null, null, null);
        entityManager.persist(credentials);
        // Keys are dropped by uuid only; new credentials had no id when their key was uploaded.
        forgetUploadedKeys(null, credentials.getUuid());
        return credentials;
    }

    /**
     * Changes the stored credentials with the id of the given ones to the given values. A password
     * or passphrase left as the placeholder, and an SSH key given by its snapshot, keep the stored
     * secret. The owner, the creation date and the uuid stay as stored.
     */
    @Transactional
    public Credentials update(Credentials credentials) {
        AppUser user = authorizationService.readLoggedInUser();
        // This checks the stored scope and the next check covers the new one, so moving
        // credentials into or out of public needs the permission.
        Credentials stored = readForChange(credentials.getId(), user);
        AccountScope scope = credentials.getScope() != null ? credentials.getScope() : stored.getScope();
        checkMayManage(scope, user);
        // The credentials' own id is excluded, so keeping the same name is not a clash.
        checkAccountNameFree(credentials.getAccountName(), stored.getId());

        // The stored secrets are read in clear before anything changes, so kept values can be told
        // from new ones.
        String oldPassword = secureStringService.read(stored.getPassword());
        String oldKey = secureStringService.read(stored.getSshKey());
        String oldPassphrase = secureStringService.read(stored.getSshKeyPassphrase());
        stored.setAccountName(credentials.getAccountName());
        stored.setAccountType(credentials.getAccountType());
        stored.setUserName(credentials.getUserName());
        stored.setActive(credentials.isActive());
        stored.setScope(scope);
        // Rows without a uuid get the client's uuid or a random one; a stored uuid is never
        // replaced.
        if (Strings.isNullOrEmpty(stored.getUuid())) {
            stored.setUuid(Strings.isNullOrEmpty(credentials.getUuid()) ? UUID.randomUUID().toString()
                    : credentials.getUuid());
        }
        applySecrets(stored, credentials, oldPassword, oldKey, oldPassphrase);
        // Uploaded keys are dropped under the id and under the uuid the client sent.
        forgetUploadedKeys(stored.getId(), credentials.getUuid());
        return stored;
    }

    /**
     * Removes the credentials; the servers using them are left without credentials (and the
     * execution server is told so), account rules no longer give them. Nothing happens for
     * credentials the user may not see.
     */
    public void delete(Long id) {
        AppUser user = authorizationService.readLoggedInUser();
        // An array, so the lambda can add to the count; it decides whether account rules are
        // announced.
        int[] changedRules = {0};
        // The database work runs through txExec. The events and the execution server call come
        // only after it returns.
        List<EndpointServer> servers = txExec.invoke(() -> {
            Credentials credentials = id == null ? null : entityManager.find(Credentials.class, id);
            if (credentials == null || !readerService.isVisible(credentials, user)) {
                // Missing or invisible credentials give null: nothing is removed or announced.
                return null;
            }
            // Visible public credentials without the permission fail here, before anything
            // changes.
            checkMayManage(credentials.getScope(), user);
            List<EndpointServer> using = entityManager
                    .createQuery("select e from EndpointServer e where e.credentials = :credentials",
                            EndpointServer.class)
                    .setParameter("credentials", credentials)
                    .getResultList();
            // Managed servers are changed in place and written at flush.
            for (EndpointServer server : using) {
                server.setCredentials(null);
            }
            // Each account rule column that can name credentials is cleared with a bulk update.
            // Bulk updates bypass rules already loaded in the persistence context.
            for (String field : new String[] {"linuxCredentials", "windowsCredentials",
                    "awsWindowsAdminCredentials", "solarisCredentials", "aixCredentials", "macCredentials"}) {
                changedRules[0] += entityManager.createQuery("update AccountPolicyRule r set r." + field
                        + " = null where r." + field + " = :credentials")
                        .setParameter("credentials", credentials).executeUpdate();
            }
            // The credentials are removed only after every reference to them above is cleared.
            entityManager.remove(credentials);
            forgetUploadedKeys(id, credentials.getUuid());
            return using;
        });
        // Account rules are announced once for all of them, and only when some row changed.
        if (changedRules[0] > 0) {
            modelChangeInformer.modelChanged(RefreshEventType.POLICY_ACCOUNT_RULES);
        }
        // servers is null when nothing was deleted.
        if (servers != null && !servers.isEmpty()) {
            EndpointServerRefreshDetailsEvent event = new EndpointServerRefreshDetailsEvent();
            for (EndpointServer server : servers) {
                event.getChanged().add(server.getId());
            }
            modelChangeInformer.modelChanged(event);
            vControllerManager.informCoreServerAboutCredentials(servers);
        }
    }

    /**
     * The credentials the logged-in user may see: the public ones and the user's personal ones.
     */
    public List<Credentials> read() {
        return readerService.readVisible();
    }

    public List<Credentials> readPublic() {
        return readerService.readPublic();
    }

    /**
     * Takes an uploaded SSH key file for the credentials with this id or, for credentials not yet
     * saved, this uuid. A private key is kept until the credentials are saved with the snapshot
     * returned; anything else is answered as not valid and not kept.
     */
    public KeyInfo addKey(Long credentialsId, String uuid, String fileContent) {
        // Null content is taken as empty, which describeKey answers as not valid.
        String key = fileContent == null ? "" : fileContent.trim();
        KeyInfo keyInfo = describeKey(key);
        if (keyInfo.isValid()) {
            // The key is kept encrypted in memory only until the credentials are saved or deleted.
            SecureString secured = secureStringService.secure(key);
            // The key is filed under the id, the uuid or both, so it can be found before and after
            // the first save.
            if (credentialsId != null) {
                uploadedKeys.put("id:" + credentialsId, secured);
            }
            if (!Strings.isNullOrEmpty(uuid)) {
                uploadedKeys.put("uuid:" + uuid, secured);
            }
        }
        // An invalid file is not kept, but its KeyInfo still goes back.
        return keyInfo;
    }

    private Credentials readForChange(Long id, AppUser user) {
        Credentials stored = id == null ? null : entityManager.find(Credentials.class, id);
        // Missing and invisible credentials fail with the same not-found message.
        if (stored == null || !readerService.isVisible(stored, user)) {
            throw new IllegalArgumentException(Messages.message("credentials_not_found", String.valueOf(id)));
        }
        checkMayManage(stored.getScope(), user);
        return stored;
    }

    /**
     * Public credentials need the permission to manage global accounts; system work (no user) may
     * change any.
     */
    private void checkMayManage(AccountScope scope, AppUser user) {
        // Personal credentials pass this check; only their owner or system work can see them to
        // change them.
        if (user != null && AccountScope.PUBLIC.equals(scope)
                && !authorizationService.hasPermission(user, Permission.MANAGE_GLOBAL_ACCOUNTS)) {
            throw new AccessDeniedException(Messages.message("credentials_public_not_permitted", user.getUsername()));
        }
    }

    private void checkAccountNameFree(String accountName, Long ownId) {
        // A null name is never checked for clashes.
        if (accountName == null) {
            return;
        }
        List<Long> ids = entityManager
                .createQuery("select c.id from Credentials c where c.accountName = :accountName", Long.class)
                .setParameter("accountName", accountName)
                .getResultList();
        // Any other row with the name fails. With no own id, every match fails.
        for (Long id : ids) {
            if (!id.equals(ownId)) {
                throw new IllegalArgumentException(
                        Messages.message("credentials_account_name_not_unique", accountName));
            }
        }
    }

    /**
     * Sets the secrets of target from the given credentials, the old values being the stored
     * ones (null for new credentials). Credentials use either a password or an SSH key (with its
     * passphrase): a given key without a new password, or a changed key with the password left as
     * stored, makes them key based; a changed password with the key left as stored makes them
     * password based.
     */
    private void applySecrets(Credentials target, Credentials given, String oldPassword, String oldKey,
            String oldPassphrase) {
        String password = secureStringService.read(given.getPassword());
        // An empty password or the placeholder means the password was not changed.
        boolean passwordGiven = !Strings.isNullOrEmpty(password) && !CConvertor.isPasswordMock(password);
        // A snapshot, the stored key or pasted key text becomes clear key text here; the result is
        // null when no key was given.
        String key = resolveSshKey(secureStringService.read(given.getSshKey()), target.getId(), given.getUuid(),
                oldKey);
        String passphrase = secureStringService.read(given.getSshKeyPassphrase());

        String newPassword = passwordGiven ? password : oldPassword;
        // Key as stored with a new password switches to password only. For example, stored key K
        // and password p1, with K's snapshot and p2 sent: the key is dropped and p2 kept.
        if (key != null && passwordGiven && key.equals(oldKey) && !password.equals(oldPassword)) {
            key = null;
        }
        // A kept key drops the password when none was given, or when the key is new and the
        // password is as stored. For example, new key K2 with p1 unchanged stores K2 and no
        // password. When both are new, both are kept.
        if (key != null && (!passwordGiven || (!key.equals(oldKey) && password.equals(oldPassword)))) {
            newPassword = null;
        }
        // A placeholder passphrase keeps the stored one.
        if (CConvertor.isPasswordMock(passphrase)) {
            passphrase = oldPassphrase;
        }
        // A passphrase is kept only together with a key.
        if (key == null) {
            passphrase = null;
        }
        // Empty values are stored as null, never as an encrypted empty string.
        target.setPassword(secure(newPassword));
        target.setSshKey(secure(key));
        target.setSshKeyPassphrase(secure(passphrase));
    }

    /**
     * The SSH key named by the given text: the uploaded key or the stored key when the text is
     * its snapshot, else the text itself when it is a private key. Null for no key; any other text
     * fails with IllegalArgumentException.
     */
    private String resolveSshKey(String given, Long id, String uuid, String oldKey) {
        // Blank text means no key.
        if (given == null || given.trim().isEmpty()) {
            return null;
        }
        // An uploaded key is used only when the given text is its snapshot; otherwise the stored
        // key and pasted text are tried.
        SecureString uploaded = uploadedKey(id, uuid);
        if (uploaded != null) {
            String key = secureStringService.read(uploaded);
            if (given.equals(ModelHelper.getSshKeySnapshot(key))) {
                return key;
            }
        }
        // The stored key is kept whether it is sent in full or by its snapshot.
        if (oldKey != null && (given.equals(oldKey) || given.equals(ModelHelper.getSshKeySnapshot(oldKey)))) {
            return oldKey;
        }
        // Pasted key text is accepted trimmed.
        if (describeKey(given.trim()).isValid()) {
            return given.trim();
        }
        // Text that is neither key's snapshot nor a private key fails.
        throw new IllegalArgumentException(Messages.message("credentials_ssh_key_not_valid"));
    }

    private SecureString uploadedKey(Long id, String uuid) {
        // The entry under the id is looked up before the one under the uuid.
        SecureString key = id == null ? null : uploadedKeys.get("id:" + id);
        if (key == null && !Strings.isNullOrEmpty(uuid)) {
            key = uploadedKeys.get("uuid:" + uuid);
        }
        return key;
    }

    private void forgetUploadedKeys(Long id, String uuid) {
        if (id != null) {
            uploadedKeys.remove("id:" + id);
        }
        if (!Strings.isNullOrEmpty(uuid)) {
            uploadedKeys.remove("uuid:" + uuid);
        }
    }

    private SecureString secure(String clearText) {
        return Strings.isNullOrEmpty(clearText) ? null : secureStringService.secure(clearText);
    }

    /**
     * Whether the text is a PEM private key (PKCS#1, PKCS#8, SEC1 or OpenSSH) and whether a
     * passphrase protects it.
     */
    private KeyInfo describeKey(String key) {
        Matcher matcher = PEM.matcher(key);
        // Only the first PEM block counts; a public key or a certificate is not valid.
        if (!matcher.find() || !PRIVATE_KEY_TYPES.contains(matcher.group(1))) {
            return new KeyInfo(false, null, false);
        }
        String type = matcher.group(1);
        // A PKCS#8 encrypted key is known by its label alone.
        boolean encrypted = "ENCRYPTED PRIVATE KEY".equals(type);
        StringBuilder base64 = new StringBuilder();
        for (String line : matcher.group(2).split("\\r?\\n")) {
            line = line.trim();
            // Lines with a colon are headers, not base64, and are left out of the body.
            if (line.contains(":")) {
                // a header of a traditional PEM key: "Proc-Type: 4,ENCRYPTED", "DEK-Info: ..."
                encrypted |= line.startsWith("Proc-Type:") && line.contains("ENCRYPTED");
            } else {
                base64.append(line);
            }
        }
        byte[] body;
        try {
            // Malformed base64 gives not valid instead of an exception.
            body = Base64.getDecoder().decode(base64.toString());
        } catch (IllegalArgumentException e) {
            return new KeyInfo(false, null, false);
        }
        // An empty body gives not valid.
        if (body.length == 0) {
            return new KeyInfo(false, null, false);
        }
        if ("OPENSSH PRIVATE KEY".equals(type)) {
            ByteBuffer buffer = ByteBuffer.wrap(body);
            // The body must hold the magic text and four length bytes; a shorter or different body
            // is not valid.
            if (body.length < OPENSSH_MAGIC.length + 4
                    || !Arrays.equals(Arrays.copyOf(body, OPENSSH_MAGIC.length), OPENSSH_MAGIC)) {
                return new KeyInfo(false, null, false);
            }
            buffer.position(OPENSSH_MAGIC.length);
            // ByteBuffer reads the length big-endian. A negative length, or one past the end,
            // gives not valid instead of an exception.
            int cipherNameLength = buffer.getInt();
            if (cipherNameLength < 0 || cipherNameLength > buffer.remaining()) {
                return new KeyInfo(false, null, false);
            }
            byte[] cipherName = new byte[cipherNameLength];
            buffer.get(cipherName);
            // Any cipher other than none means a passphrase is needed.
            encrypted = !"none".equals(new String(cipherName, StandardCharsets.US_ASCII));
        }
        // The snapshot is made from the whole trimmed text, headers included.
        return new KeyInfo(true, ModelHelper.getSshKeySnapshot(key), encrypted);
    }
}
