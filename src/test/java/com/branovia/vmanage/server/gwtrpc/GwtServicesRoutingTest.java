/*
 * Drives real GWT-RPC payloads through MockMvc, with the Spring Security filter chain applied,
 * into a Spring Boot test context, and checks each answer's //OK or //EX prefix and content.
 * Before each test the setup clears four tables and the entity cache, then creates an admin, a
 * role, a credentials entry and a standalone server so the services have something to return. The
 * admin is signed in only while the credentials and server are created. Each request names its own
 * principal through the user post-processor, and only the call through the module path sends a
 * CSRF token.
 */
package com.branovia.vmanage.server.gwtrpc;

import static com.branovia.vmanage.server.gwtrpc.GwtRpcRequests.aLong;
import static com.branovia.vmanage.server.gwtrpc.GwtRpcRequests.call;
import static com.branovia.vmanage.server.gwtrpc.GwtRpcRequests.suggestRequest;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TestTables;
import com.branovia.core.authorization.services.RoleService;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.EndpointServerPowerState;
import com.branovia.model.shared.EndpointServerStatus;
import com.branovia.model.shared.MachineType;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.PushAccountType;
import com.branovia.vmanage.server.client.model.CCredentials;
import com.branovia.vmanage.server.client.modules.library.service.LibraryGwtService;
import com.branovia.vmanage.server.client.modules.policy.service.AccountRuleGwtService;
import com.branovia.vmanage.server.client.modules.policy.service.PolicyGwtService;
import com.branovia.vmanage.server.client.modules.servers.service.ServersGwtService;
import com.branovia.vmanage.server.client.modules.settings.discoverysources.services.DiscoverySourceGwtService;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtService;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.service.UserService;
import com.branovia.vmanage.server.service.VmService;
import com.branovia.os.OsPropertiesNormalizer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.test.context.TestSecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * GwtServicesController hands a signed-in user's GWT-RPC call to the RPC service named in the
 * path, for each of the nine services; each answers from the database. A service's method
 * security holds on the way through.
 */
@SpringBootTest
@ActiveProfiles("test")
class GwtServicesRoutingTest {

    @Autowired
    private WebApplicationContext context;

    /**
     * The read-write data source, through which the tables are cleared.
     */
    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Autowired
    private UserService userService;

    @Autowired
    private NewUserService newUserService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private VmService vmService;

    /**
     * Derives the family, architecture and name fields of the test server from its full OS name.
     */
    @Autowired
    @Qualifier("pgComputerOsPropertiesNormalizer")
    private OsPropertiesNormalizer normalizer;

    /**
     * Rebuilt before each test.
     */
    private MockMvc mvc;

    /**
     * The admin's loaded details; they sign in the setup steps and are the principal on the
     * admin's calls.
     */
    private UserDetails admin;

    @BeforeEach
    void adminWithARoleAndCredentials() throws Exception {
        // springSecurity adds the filter chain, so sign-in redirects and CSRF checks apply as they
        // would to a real request.
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // Clears the tables this test fills, so rows left by an earlier test don't show up in
        // answers.
        TestTables.truncate(dataSource, "appuser, role, credentials, endpointserver");
        // Also evicts the second-level cache, so entities from truncated rows can't be served from
        // it.
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        AppUser user = new AppUser();
        user.setUsername("rpc-admin");
        user.setPassword("Rpc-Adm1n-Passw0rd");
        user.setEmail("rpc-admin@example.com");
        user.setEnabled(true);
        user.setAdmin(true);
        userService.createUser(user);
        // Loaded after creation, so the principal carries the authorities the stored user ends up
        // with.
        admin = newUserService.loadUserByUsername("rpc-admin");

        roleService.create("rpc-operators", Arrays.asList(Permission.VIEW_ACTIVITIES));
        // The credentials and server creation run as the admin; the context is cleared again at
        // the end of setup, so every request brings its own user.
        TestSecurityContextHolder.setAuthentication(new UsernamePasswordAuthenticationToken(admin, null, admin.getAuthorities()));
        CCredentials credentials = new CCredentials();
        credentials.setName("rpc-linux");
        credentials.setAccountName("rpc-linux-account");
        credentials.setAccountType(PushAccountType.LINUX);
        credentials.setAccountScope(CCredentials.AccountScope.PUBLIC);
        credentials.setPassword("Linux-Passw0rd");
        credentials.setActive(true);
        gwtService.createCredentials(credentials);
        vmService.addOrUpdateStandaloneServer(standalone("rpc-web", "10.77.0.1", "Ubuntu 22.04.3 LTS"));
        TestSecurityContextHolder.clearContext();
    }

    @AfterEach
    void signOut() {
        // Runs even when setup or a test throws, so the admin is never left signed in for the next
        // test.
        TestSecurityContextHolder.clearContext();
    }

    @Test
    void eachOfTheNineServicesAnswersByItsName() throws Exception {
        // //OK is GWT-RPC's success marker; where setup seeded a value, the answer must also
        // contain it.
        assertThat(answer("gwtService", GwtService.class, "getAllCredentials")).startsWith("//OK")
                .contains("rpc-linux-account");
        // the same through the GWT module's path, where the client sends its XSRF token as a header
        assertThat(mvc.perform(call("/" + GwtRpcRequests.MODULE + "/services", "gwtService", GwtService.class,
                "getAllCredentials").with(user(admin)).with(csrf().asHeader())).andReturn().getResponse().getContentAsString())
                .startsWith("//OK").contains("rpc-linux-account");
        assertThat(answer("usersGwtService", UsersGwtService.class, "getUsers")).startsWith("//OK").contains("rpc-admin");
        assertThat(answer("roleGwtService", RoleGwtService.class, "read")).startsWith("//OK").contains("rpc-operators");
        // No LDAP server is seeded, so only the success marker is checked, as for the policy, rule
        // and discovery calls.
        assertThat(answer("ldapGwtService", LdapGwtService.class, "getLdapServers")).startsWith("//OK");
        // Query rpc-web with limit 5; the seeded server shows up as its name followed by its IP in
        // parentheses.
        assertThat(answer("libraryGwtService", LibraryGwtService.class, "getSuggestions", suggestRequest("rpc-web", 5)))
                .startsWith("//OK").contains("rpc-web (10.77.0.1)");
        assertThat(answer("accountRuleGwtService", AccountRuleGwtService.class, "read")).startsWith("//OK");
        assertThat(answer("policyGwtService", PolicyGwtService.class, "getRules")).startsWith("//OK");
        assertThat(answer("discoverySourceGwtService", DiscoverySourceGwtService.class, "readAll")).startsWith("//OK");
        // no such report: the service's own error comes back as the RPC's declared exception
        assertThat(answer("serversGwtService", ServersGwtService.class, "isDiscoveryReportReady", aLong(4711L)))
                .startsWith("//EX").contains("GwtServerException");
    }

    @Test
    void anUnknownNameIsNotFoundAndASignedOutCallIsNotServed() throws Exception {
        // An unknown service name is a 404 even for a signed-in admin.
        mvc.perform(call("noSuchGwtService", GwtService.class, "getAllCredentials").with(user(admin)))
                .andExpect(status().isNotFound());
        // Without a user, the request is redirected to a URL ending in /login.
        mvc.perform(call("gwtService", GwtService.class, "getAllCredentials"))
                .andExpect(status().is3xxRedirection()).andExpect(redirectedUrlPattern("**/login"));
    }

    @Test
    void aServiceMethodsPermissionHoldsThroughTheController() throws Exception {
        // A non-admin user who is given no role.
        AppUser user = new AppUser();
        user.setUsername("rpc-plain");
        user.setPassword("Rpc-Pla1n-Passw0rd");
        user.setEmail("rpc-plain@example.com");
        user.setEnabled(true);
        userService.createUser(user);
        // This user signs the call, and the permission denial comes back as a 500 rather than a
        // 403.
        UserDetails plain = newUserService.loadUserByUsername("rpc-plain");
        // getLdapServers needs MANAGE_USERS
        mvc.perform(call("ldapGwtService", LdapGwtService.class, "getLdapServers").with(user(plain)))
                .andExpect(status().isInternalServerError());
    }

    /**
     * Calls as the admin and requires status 200; a service error still comes back as 200 with an
     * //EX body, as the serversGwtService check shows.
     */
    private String answer(String name, Class<?> service, String method, GwtRpcRequests.Arg... args) throws Exception {
        return mvc.perform(call(name, service, method, args).with(user(admin))).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * Builds an unsaved standalone server with its OS fields taken from the normaliser, so they
     * agree with the full name; power is ON and status UNKNOWN.
     */
    private EndpointServer standalone(String name, String ip, String osFullName) {
        EndpointServer vm = new EndpointServer();
        vm.setName(name);
        vm.setHostName(name);
        vm.setDnsName(name + ".example.com");
        vm.setIp(ip);
        vm.setGuestOSFullName(osFullName);
        vm.setOsFamily(normalizer.normalizeFamily(osFullName));
        vm.setOsArchitecture(normalizer.normalizeArchitecture(osFullName));
        vm.setOsName(normalizer.normalizeName(osFullName));
        vm.setType(MachineType.STANDALONE);
        vm.setPowerState(EndpointServerPowerState.ON);
        vm.setStatus(EndpointServerStatus.UNKNOWN);
        return vm;
    }
}
