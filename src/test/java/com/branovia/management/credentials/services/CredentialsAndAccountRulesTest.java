package com.branovia.management.credentials.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.management.credentials.entities.KeyInfo;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.model.Credentials;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.PushAccountType;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsPropertiesNormalizer;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.client.model.CAccountRule;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.gwtrpc.AccountRuleGwtServiceImpl;
import com.branovia.vmanage.server.service.VmService;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.web.context.WebApplicationContext;

/**
 * Credentials through the first commit's gwtService as the client calls it, and through the REST
 * API: created, listed, updated, assigned to a server and removed, with their secrets kept
 * encrypted and masked; SSH keys uploaded; account rules made, reordered and applied through
 * AccountRuleGwtServiceImpl.
 */
@SpringBootTest
@ActiveProfiles("test")
class CredentialsAndAccountRulesTest {

    /**
     * Ten spaces: the mask the client receives in place of a stored passphrase. Sending the mask
     * back unchanged keeps the stored value.
     */
    private static final String PASSWORD_MOCK = "          ";

    private static final CCredentials.AccountScope PUBLIC = CCredentials.AccountScope.PUBLIC;

    private static final CCredentials.AccountScope PERSONAL = CCredentials.AccountScope.PERSONAL;

    @Autowired
    private CredentialsService credentialsService;

    @Autowired
    private CredentialsReaderService credentialsReaderService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private AccountRuleGwtServiceImpl accountRuleGwtService;

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private VmService vmService;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer normalizer;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    /**
     * The class is not transactional and data stays in the database. This suffix keeps user,
     * server, account and filter names unique to one run, and the smart group filters match on it.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    /**
     * A random 10.x.y. prefix lowers the chance that server addresses collide with those of
     * earlier runs.
     */
    private final String net = "10." + new Random().nextInt(256) + "." + new Random().nextInt(256) + ".";

    private EndpointServer web;

    private EndpointServer db;

    @BeforeEach
    void signInAndAddTwoServers() throws Exception {
        endpointServerService.registerFieldAliases();
        // Signs in an admin who may use the REST API with key "k3y-" + run; the REST test logs in
        // with the same name and key.
        signInProvider.signIn(users.save(RestApi.allowApi(user("creds-" + run, true), secureStringService, "k3y-" + run)));
        web = vmService.addOrUpdateStandaloneServer(standalone("web-" + run, net + "1", "Ubuntu 22.04.3 LTS"));
        db = vmService.addOrUpdateStandaloneServer(standalone("db-" + run, net + "2",
                "Microsoft Windows Server 2019 Standard"));
    }

    @AfterEach
    void signOut() {
        // Clears the signed-in user so it does not carry over into the next test.
        SecurityContextHolder.clearContext();
    }

    @Test
    void credentialsAreCreatedListedUpdatedAssignedAndRemoved() throws Exception {
        create(credentials("root-" + run, PushAccountType.LINUX, PUBLIC, "s3cret"));
        create(credentials("admin-" + run, PushAccountType.WINDOWS, PERSONAL, "w1n"));

        // listed for the client without the password; the stored password is encrypted
        CCredentials root = listed("root-" + run);
        assertThat(root.getPassword()).isNull();
        assertThat(root.getName()).isEqualTo("user-root-" + run);
        assertThat(root.getCreationDate()).isNotNull();
        Credentials stored = credentialsReaderService.readById(root.getId());
        assertThat(stored.getPassword().getEncryptedContent()).isNotEqualTo("s3cret");
        assertThat(secureStringService.read(stored.getPassword())).isEqualTo("s3cret");
        // the public names per OS, as the account rules form reads them
        assertThat(gwtService.getAllPublicLinuxCredentialsNames()).contains("root-" + run);
        // The Windows account is personal, so it is not among the public names.
        assertThat(gwtService.getAllPublicWindowsCredentialsNames()).doesNotContain("admin-" + run);

        // Uniqueness is checked on the account name, not the user name.
        assertThatThrownBy(() -> create(credentials("root-" + run, PushAccountType.LINUX, PUBLIC, "other")))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessage("An account with this name already exists.");

        // updated as the form sends it: the password left as it was comes back as null and is kept
        root.setName("operator-" + run);
        // root came from the listing with a null password; the update must keep the stored one.
        gwtService.updateCredentials(root);
        stored = credentialsReaderService.readById(root.getId());
        assertThat(stored.getUserName()).isEqualTo("operator-" + run);
        assertThat(secureStringService.read(stored.getPassword())).isEqualTo("s3cret");

        // assigned to the Linux server
        gwtService.supplyCredentialsForAssignAccountCommand(new JSONQueryFilter().setJsonFilter("{\"id\":" + web.getId() + "}"),
                root.getId());
        assertThat(vmService.getVm(web.getId()).getCredentials().getId()).isEqualTo(root.getId());
        assertThat(vmService.getVms(stored)).extracting(EndpointServer::getId).containsExactly(web.getId());

        // personal credentials are their owner's only; public ones need the permission to manage them
        signInProvider.signIn(user("plain-" + run, false));
        assertThat(gwtService.getAllCredentials()).extracting(CCredentials::getAccountName).contains("root-" + run)
                .doesNotContain("admin-" + run);
        assertThatThrownBy(() -> create(credentials("mine-" + run, PushAccountType.LINUX, PUBLIC, "x")))
                .isInstanceOf(PermissionException.class);
        // Sign in as another admin before removing.
        signInProvider.signIn(user("creds2-" + run, true));

        // removed: the server is left without credentials
        gwtService.removeCredentials(root.getId());
        assertThat(credentialsReaderService.readById(root.getId())).isNull();
        assertThat(vmService.getVm(web.getId()).getCredentials()).isNull();
    }

    @Test
    void anSshKeyIsUploadedAndKeptBehindItsSnapshot() throws Exception {
        String pem = rsaKey();
        CCredentials form = credentials("key-" + run, PushAccountType.LINUX, PERSONAL, null);
        form.setUuid(UUID.randomUUID().toString());

        // A string that is not a key gives an invalid result; no exception is thrown. The null id
        // means credentials that do not exist yet, and the upload is tied to the form's uuid.
        assertThat(credentialsService.addKey(null, form.getUuid(), "not a key").isValid()).isFalse();
        KeyInfo uploaded = credentialsService.addKey(null, form.getUuid(), pem);
        assertThat(uploaded.isValid()).isTrue();
        assertThat(uploaded.isEncrypted()).isFalse();
        // The PEM header is 28 characters, so characters 40 to 80 lie inside the base64 body. The
        // snapshot must not contain key material.
        assertThat(uploaded.getSnapshot()).startsWith("PRIVATE KEY SHA256:").doesNotContain(pem.substring(40, 80));

        // the form sends the snapshot back in place of the key
        form.setSshKey(uploaded.getSnapshot());
        // Creating with the snapshot stores the full uploaded key found under the form's uuid.
        create(form);
        CCredentials listed = listed("key-" + run);
        assertThat(listed.getSshKey()).isEqualTo(uploaded.getSnapshot());
        Credentials stored = credentialsReaderService.readById(listed.getId());
        assertThat(secureStringService.read(stored.getSshKey())).isEqualTo(pem);

        // a key protected by a passphrase replaces it; the passphrase goes back to the client masked
        String encryptedKey = encryptedOpenSshKey();
        KeyInfo second = credentialsService.addKey(listed.getId(), listed.getUuid(), encryptedKey);
        assertThat(second.isValid()).isTrue();
        assertThat(second.isEncrypted()).isTrue();
        listed.setSshKey(second.getSnapshot());
        listed.setSshKeyPassphrase("phrase");
        gwtService.updateCredentials(listed);
        listed = listed("key-" + run);
        assertThat(listed.getSshKeyPassphrase()).isEqualTo(PASSWORD_MOCK);
        gwtService.updateCredentials(listed);
        stored = credentialsReaderService.readById(listed.getId());
        assertThat(secureStringService.read(stored.getSshKey())).isEqualTo(encryptedKey);
        assertThat(secureStringService.read(stored.getSshKeyPassphrase())).isEqualTo("phrase");
        // Key-only credentials keep no password.
        assertThat(stored.getPassword()).isNull();

        // a snapshot that names no key is refused
        listed.setSshKey("RSA PRIVATE KEY SHA256:unknown");
        CCredentials unknown = listed;
        assertThatThrownBy(() -> gwtService.updateCredentials(unknown)).isInstanceOf(IllegalArgumentException.class);
        // Removed by hand, since nothing is rolled back.
        gwtService.removeCredentials(listed.getId());
    }

    @Test
    void accountRulesAreReorderedAndGiveTheServersOfTheirSmartGroupTheirCredentials() throws Exception {
        // "all" matches both servers through the run suffix; "web" matches only the Linux server.
        savedFilterService.create("all-" + run, "{\"name\":{\"$like_nocase\":\"" + run + "\"}}");
        savedFilterService.create("web-" + run, "{\"name\":{\"$like_nocase\":\"web-" + run + "\"}}");
        for (String name : new String[] {"lin-a-" + run, "lin-b-" + run}) {
            create(credentials(name, PushAccountType.LINUX, PUBLIC, "pw"));
        }
        create(credentials("win-" + run, PushAccountType.WINDOWS, PUBLIC, "pw"));

        CAccountRule first = accountRuleGwtService.createOrUpdate(new CAccountRule().setSmartGroupName("web-" + run)
                .setLinuxAccountName("lin-a-" + run).setComment("web servers"));
        CAccountRule second = accountRuleGwtService.createOrUpdate(new CAccountRule().setSmartGroupName("all-" + run)
                .setLinuxAccountName("lin-b-" + run).setWindowsAccountName("win-" + run));
        assertThat(second.getModifyUser()).isEqualTo("creds-" + run);
        // containsSubsequence, because rules left by other runs may also be in the list.
        assertThat(ruleIds()).containsSubsequence(first.getId(), second.getId());
        // the first rule wins for the Linux server in both groups; the Windows server gets the second's
        assertThat(accountOf(web)).isEqualTo("lin-a-" + run);
        assertThat(accountOf(db)).isEqualTo("win-" + run);

        // Moving the first rule below the second makes the second rule win for web.
        accountRuleGwtService.updatePriorityDown(first.getId());
        assertThat(ruleIds()).containsSubsequence(second.getId(), first.getId());
        assertThat(accountOf(web)).isEqualTo("lin-b-" + run);

        accountRuleGwtService.updatePriorityUp(first.getId());
        assertThat(ruleIds()).containsSubsequence(first.getId(), second.getId());
        assertThat(accountOf(web)).isEqualTo("lin-a-" + run);

        // A smart group may have only one account rule.
        assertThatThrownBy(() -> accountRuleGwtService.createOrUpdate(new CAccountRule().setSmartGroupName("web-" + run)
                .setLinuxAccountName("lin-b-" + run))).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("The smart group web-" + run + " already has an account rule.");

        accountRuleGwtService.delete(first.getId());
        accountRuleGwtService.delete(second.getId());
        assertThat(ruleIds()).doesNotContain(first.getId(), second.getId());
    }

    @Test
    void theRestApiCreatesReadsUpdatesAndDeletesCredentials() throws Exception {
        RestApi api = new RestApi(context, "creds-" + run, "k3y-" + run);
        String linux = "{\"username\":\"root\",\"password\":\"s3cret\",\"accountname\":\"api-" + run + "\",\"type\":\"LINUX\","
                + "\"scope\":\"PUBLIC\"}";
        JsonNode created = api.json(POST, "/credentials", linux, 201);
        String url = created.get("url").asText();
        assertThat(created.toString()).doesNotContain("s3cret");
        assertThat(api.json(GET, "/credentials", null, 200).findValuesAsText("accountname")).contains("api-" + run);
        JsonNode read = api.json(GET, url, null, 200);
        assertThat(read.get("username").asText()).isEqualTo("root");
        assertThat(read.get("scope").asText()).isEqualTo("PUBLIC");
        // The id is the last path segment of the returned URL.
        Credentials stored = credentialsReaderService.readById(Long.valueOf(url.replaceAll(".*/", "")));
        assertThat(secureStringService.read(stored.getPassword())).isEqualTo("s3cret");

        // refused: a duplicate account name, a Windows account without a password, a URL given
        assertThat(api.json(POST, "/credentials", linux, 400).get("message").asText())
                .isEqualTo("An account with this name already exists.");
        // A Windows account with an empty password is refused.
        assertThat(api.json(POST, "/credentials", linux.replace("s3cret", "").replace("LINUX", "WINDOWS"), 400).get("message")
                .asText()).isEqualTo("No password provided!");
        // A create body that already carries a URL is refused.
        api.call(POST, "/credentials", linux.replace("{", "{\"url\":\"" + url + "\","), 400);

        // A partial update; the password is not sent, and it must stay as it was.
        api.call(PUT, url, "{\"username\":\"operator\",\"active\":false}", 204);
        read = api.json(GET, url, null, 200);
        assertThat(read.get("username").asText()).isEqualTo("operator");
        assertThat(read.get("active").asBoolean()).isFalse();
        assertThat(secureStringService.read(credentialsReaderService.readById(stored.getId()).getPassword())).isEqualTo("s3cret");

        api.call(DELETE, url, null, 204);
        assertThat(api.json(GET, url, null, 404).get("code").asText()).isEqualTo("CredentialsNotFound");
        // An id that is not a number also gives the not-found code rather than another error.
        assertThat(api.json(GET, "/credentials/none", null, 404).get("code").asText()).isEqualTo("CredentialsNotFound");
    }

    private void create(CCredentials credentials) throws Exception {
        gwtService.createCredentials(credentials);
    }

    private AppUser user(String username, boolean admin) {
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setAdmin(admin);
        user.setEnabled(true);
        return users.save(user);
    }

    private CCredentials credentials(String accountName, PushAccountType type, CCredentials.AccountScope scope,
            String password) {
        CCredentials credentials = new CCredentials();
        credentials.setAccountName(accountName);
        credentials.setName("user-" + accountName);
        credentials.setAccountType(type);
        credentials.setAccountScope(scope);
        credentials.setPassword(password);
        credentials.setActive(true);
        return credentials;
    }

    private CCredentials listed(String accountName) {
        // Fails the test when the account is not listed.
        return gwtService.getAllCredentials().stream()
                .filter(credentials -> accountName.equals(credentials.getAccountName())).findFirst().orElseThrow();
    }

    private List<Long> ruleIds() {
        return accountRuleGwtService.read().stream().map(CAccountRule::getId).collect(Collectors.toList());
    }

    private String accountOf(EndpointServer server) {
        Credentials credentials = vmService.getVm(server.getId()).getCredentials();
        return credentials == null ? null : credentials.getAccountName();
    }

    private EndpointServer standalone(String name, String ip, String osFullName) {
        EndpointServer vm = new EndpointServer();
        vm.setName(name);
        vm.setHostName(name);
        vm.setDnsName(name + ".example.com");
        vm.setIp(ip);
        vm.setGuestOSFullName(osFullName);
        // The OS fields come from the full name through the same normalizer the server uses.
        vm.setOsFamily(normalizer.normalizeFamily(osFullName));
        vm.setOsArchitecture(normalizer.normalizeArchitecture(osFullName));
        vm.setOsName(normalizer.normalizeName(osFullName));
        vm.setType(MachineType.STANDALONE);
        vm.setPowerState(EndpointServerPowerState.ON);
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        return vm;
    }

    private static String rsaKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // getEncoded() gives PKCS#8 DER, which goes with the "PRIVATE KEY" PEM type.
        return pem("PRIVATE KEY", generator.generateKeyPair().getPrivate().getEncoded());
    }

    /** The start of an OpenSSH key file whose private part is encrypted with aes256-ctr. */
    private static String encryptedOpenSshKey() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII));
        byte[] cipher = "aes256-ctr".getBytes(StandardCharsets.US_ASCII);
        // ByteBuffer writes big-endian, so the cipher name's length of 10 goes out as 00 00 00 0a
        // ahead of the name.
        body.write(ByteBuffer.allocate(4).putInt(cipher.length).array());
        body.write(cipher);
        byte[] rest = new byte[200];
        new Random().nextBytes(rest);
        body.write(rest);
        return pem("OPENSSH PRIVATE KEY", body.toByteArray());
    }

    private static String pem(String type, byte[] der) {
        // A MIME encoder with 64-character lines and "\n" separators gives the usual PEM layout.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(der) + "\n-----END " + type + "-----";
    }
}
