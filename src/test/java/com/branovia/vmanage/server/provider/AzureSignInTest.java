/*
 * Runs the server on a random port, with the OAuth2 client and Azure properties registered before
 * the context starts and pointed at an AzureAdStandIn that serves one user in two groups. Before
 * each test, role and appuser are emptied and the operators' role is created under a manager
 * token. Each test adds an Azure group through azureGroup, then walks the redirect chain with an
 * HttpClient that never follows redirects and carries the JSESSIONID cookie itself. Results are
 * read from the Tomcat session: the SecurityContext after a success and the stored
 * AuthenticationException after a refusal.
 */
package com.branovia.vmanage.server.provider;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.commons.jpa.TestTables;
import com.branovia.azure.standin.AzureAdStandIn;
import com.branovia.model.shared.Permission;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The Azure AD sign-in as a browser goes through it, on the running server with the four
 * properties set and pointed at the identity provider's stand-in (stubs/), whose user is in two
 * groups: known on the Users screen as an Azure group, the user gets in with that group's
 * permissions; in no known group, or only in a disabled one, the user is refused with the code's
 * message. Its own Spring context (the properties), so tagged to run in a JVM of its own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
@Tag("own-context")
class AzureSignInTest {

    private static final String USER = "ada@example.com";
    /**
     * The AzureAdStandIn reports both group ids for USER; only OPERATORS_GROUP appears in
     * allowed-groups below.
     */
    private static final String OPERATORS_GROUP = "3f1c0a52-0d5e-4d8a-9b51-7c2f6a1e9d40";
    private static final String OTHER_GROUP = "8d2b6e11-47a9-4c3e-a0f5-2e9b7d4c1a63";

    private static AzureAdStandIn azureAd;

    @Autowired
    private ServletWebServerApplicationContext context;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Autowired
    private RoleGwtService roles;

    @Autowired
    private UsersGwtService users;

    /**
     * Redirects are not followed, so each 302 can be checked and then followed by redirect() with
     * the session cookie added by get().
     */
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * The name=value pair of the latest JSESSIONID cookie; it is null until the server sets one.
     */
    private String sessionCookie;

    @DynamicPropertySource
    static void azureAdStandIn(DynamicPropertyRegistry registry) throws Exception {
        // The AzureAdStandIn is started here, so that getEndpoint has a value when the provider
        // URIs registered below are resolved.
        azureAd = AzureAdStandIn.start(0, USER, List.of(OPERATORS_GROUP, OTHER_GROUP));
        registry.add("spring.security.oauth2.client.registration.azure.client-id", () -> "management-server");
        registry.add("spring.security.oauth2.client.registration.azure.client-secret", () -> "stand-in-secret");
        // Spring Security fills in the base URL and the registration id, which gives
        // /oauth2/code/azure, the callback that signInWithAzure expects.
        registry.add("spring.security.oauth2.client.registration.azure.redirect-uri", () -> "{baseUrl}/oauth2/code/{registrationId}");
        registry.add("azure.activedirectory.tenant-id", () -> "stand-in-tenant");
        registry.add("azure.activedirectory.user-group.allowed-groups", () -> OPERATORS_GROUP);
        registry.add("azure.activedirectory.allow-telemetry", () -> "false");
        registry.add("spring.security.oauth2.client.provider.azure.authorization-uri", () -> azureAd.getEndpoint() + "/oauth2/authorize");
        registry.add("spring.security.oauth2.client.provider.azure.token-uri", () -> azureAd.getEndpoint() + "/oauth2/token");
        registry.add("spring.security.oauth2.client.provider.azure.jwk-set-uri", () -> azureAd.getEndpoint() + "/discovery/keys");
    }

    @AfterAll
    static void stopStandIn() {
        azureAd.stop();
    }

    @BeforeEach
    void noUsersNorRoles() {
        TestTables.truncate(dataSource, "role, appuser");
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("manager", null, "MANAGE_USERS"));
        // The only role; azureGroup gives it to each group it creates through roles.read().
        roles.createOrUpdate(role("Operators role", Permission.RUN_TASK, Permission.VIEW_ACTIVITIES));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aUserOfAKnownAzureGroupSignsInWithTheGroupsPermissions() throws Exception {
        azureGroup(OPERATORS_GROUP, "Operators", true);
        // The manager token is only needed to set up the group, so it is cleared before the
        // browser requests.
        SecurityContextHolder.clearContext();

        HttpResponse<String> page = get(app("/oauth2/login"));
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).contains("href=\"/oauth2/authorization/azure\"");

        // A success sends the browser to the license page with next set to /index.html,
        // URL-encoded (%2F is '/').
        assertThat(signInWithAzure()).isEqualTo(app("/vmanage-server/acceptLicense.html?next=%2Findex.html"));
        Authentication signedIn = sessionAuthentication();
        assertThat(signedIn.getName()).isEqualTo(USER);
        assertThat(signedIn.getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder("RUN_TASK", "VIEW_ACTIVITIES");
        // With the session cookie, the index page is now served directly instead of redirecting.
        assertThat(get(app("/index.html")).statusCode()).isEqualTo(200);
    }

    @Test
    void aUserOfNoKnownGroupIsRefused() throws Exception {
        // This group id is not among the user's groups, so no group known on the Users screen
        // matches the user.
        azureGroup("5a7e0c39-1b64-4f2d-8e93-c6d1f0a2b857", "Someone else's group", true);
        SecurityContextHolder.clearContext();

        assertThat(signInWithAzure()).isEqualTo(app("/login.htm?loginError=1"));
        assertThat(sessionFailure()).hasMessage("User '" + USER + "' is not assigned to any of allowed Azure AD groups");
        assertThat(redirect(get(app("/index.html")))).isEqualTo(app("/login"));
        // A refused user is not stored; no appuser row exists for USER.
        assertThat(new JdbcTemplate(dataSource).queryForObject("select count(*) from appuser where username = ?", Long.class, USER)).isZero();
    }

    @Test
    void aUserWhoseOnlyKnownGroupIsDisabledIsRefused() throws Exception {
        // The user's allowed group is known but disabled, which gives a different message from the
        // case of no known group.
        azureGroup(OPERATORS_GROUP, "Operators", false);
        SecurityContextHolder.clearContext();

        assertThat(signInWithAzure()).isEqualTo(app("/login.htm?loginError=1"));
        assertThat(sessionFailure()).hasMessage("The user has no enabled group and cannot log in.");
        assertThat(redirect(get(app("/index.html")))).isEqualTo(app("/login"));
    }

    /**
     * Follows the sign-in as a browser does, from /oauth2/authorization/azure through the stand-in
     * back to the server; returns where the server sends the browser in the end.
     */
    private String signInWithAzure() throws Exception {
        // The first hop goes from the server to the provider's authorize endpoint, then back to
        // the server's callback with a code, then to the final page.
        String toAzureAd = redirect(get(app("/oauth2/authorization/azure")));
        assertThat(toAzureAd).startsWith(azureAd.getEndpoint() + "/oauth2/authorize?");
        String back = redirect(get(toAzureAd));
        assertThat(back).startsWith(app("/oauth2/code/azure?code="));
        return redirect(get(back));
    }

    /**
     * An Azure AD group added on the Users screen, with the operators' role.
     */
    private void azureGroup(String groupId, String groupName, boolean enabled) throws Exception {
        // The group carries only its Azure id and name; its listed username is the group id, which
        // is how the disable step below finds it.
        CUser group = new CUser();
        group.setAzureGroupID(groupId);
        group.setAzureGroupName(groupName);
        group.setcRoles(Set.copyOf(roles.read()));
        PermissionTableEntry entry = new PermissionTableEntry();
        entry.setUserRestriction(UserRestriction.AZURE_GROUPS);
        entry.setNewUser(true);
        entry.setUser(group);
        users.createOrUpdateUser(entry);
        // To disable the group, the entry is sent again as an update: the stored id is found in
        // the listing, and the new flag is cleared.
        if (!enabled) {
            group.setId(users.getUsers().stream().filter(row -> groupId.equals(row.getUser().getUsername()))
                    .findFirst().orElseThrow().getUser().getId());
            group.setGroupEnabled(false);
            entry.setNewUser(false);
            users.createOrUpdateUser(entry);
        }
    }

    private static CRole role(String name, Permission... permissions) {
        CRole role = new CRole();
        role.setName(name);
        role.setPermissions(List.of(permissions));
        return role;
    }

    private String app(String path) {
        return "http://127.0.0.1:" + context.getWebServer().getPort() + path;
    }

    /**
     * A GET with the server's session cookie, if the server has given one.
     */
    private HttpResponse<String> get(String uri) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(uri)).GET();
        // The cookie goes only to this server, never to the provider's endpoint, just as a browser
        // keeps cookies per host.
        if (sessionCookie != null && uri.startsWith(app("/"))) {
            request.header("Cookie", sessionCookie);
        }
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Keeps the text up to the first ';', which is the name=value pair without attributes such
        // as Path.
        response.headers().allValues("Set-Cookie").stream().filter(cookie -> cookie.startsWith("JSESSIONID="))
                .forEach(cookie -> sessionCookie = cookie.substring(0, cookie.indexOf(';')));
        return response;
    }

    /**
     * Where a redirect leads, as an absolute URI.
     */
    private static String redirect(HttpResponse<String> response) {
        assertThat(response.statusCode()).as("a redirect from " + response.uri()).isEqualTo(302);
        // Location may be relative, so it is resolved against the request's URI before it is
        // compared or requested.
        return response.uri().resolve(response.headers().firstValue("Location").orElseThrow()).toString();
    }

    private Object sessionAttribute(String name) throws Exception {
        TomcatWebServer server = (TomcatWebServer) context.getWebServer();
        // Takes the first context under the host, where the sessions of the requests above are
        // looked up.
        Context application = (Context) server.getTomcat().getHost().findChildren()[0];
        // The session id is the cookie value after "JSESSIONID=", so a request must already have
        // set the cookie.
        Session session = application.getManager().findSession(sessionCookie.substring("JSESSIONID=".length()));
        assertThat(session).as("the browser's session").isNotNull();
        return session.getSession().getAttribute(name);
    }

    private Authentication sessionAuthentication() throws Exception {
        // Spring Security stores the signed-in SecurityContext in the session under this key.
        return ((SecurityContext) sessionAttribute(HttpSessionSecurityContextRepository.SPRING_SECURITY_CONTEXT_KEY)).getAuthentication();
    }

    private AuthenticationException sessionFailure() throws Exception {
        // On a refused login, the failure handling stores the exception in the session under this
        // attribute before redirecting to the error page.
        return (AuthenticationException) sessionAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
    }
}
