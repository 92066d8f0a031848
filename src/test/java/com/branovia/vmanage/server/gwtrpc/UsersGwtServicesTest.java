/*
 * Covers the Users screen services and the login of domain users, using one application context
 * shared by the class and nested classes. An in-process directory is started once for the whole
 * class. Before each test, the ldapserver, role and appuser tables are emptied, the JPA cache is
 * evicted and a testing token with MANAGE_USERS is set; the token is cleared after each test.
 * Nested classes cover roles, local users whose invitation goes to a GreenMail SMTP server, saving
 * and removing directories with domain-user lookup, and form login through the Spring Security
 * filter chain. Static helpers build the client objects that the screens send.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.branovia.commons.jpa.TestTables;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.vmanage.server.client.model.CLdapGroup;
import com.branovia.vmanage.server.client.model.CLdapServer;
import com.branovia.vmanage.server.client.model.CLdapUser;
import com.branovia.vmanage.server.client.model.CRole;
import com.branovia.vmanage.server.client.model.CUser;
import com.branovia.vmanage.server.client.model.PermissionTableEntry;
import com.branovia.vmanage.server.client.modules.users.directories.service.LdapGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.UserRestriction;
import com.branovia.vmanage.server.client.modules.users.permissions.service.RoleGwtService;
import com.branovia.vmanage.server.client.modules.users.permissions.service.UsersGwtService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The users screens' RPC services (roleGwtService, usersGwtService, ldapGwtService) and the login
 * of domain users, against the in-process directory {@link CorpDirectory} and a mail server. The
 * RPC calls are made by a user with the MANAGE_USERS permission.
 */
@SpringBootTest
@ActiveProfiles("test")
class UsersGwtServicesTest {

    private static CorpDirectory directory;

    @Autowired
    private WebApplicationContext context;

    /**
     * The qualifier selects the read-write source, which the truncation in setup and the count
     * query in Directories both use.
     */
    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Autowired
    private RoleGwtService roles;

    @Autowired
    private LdapGwtService directories;

    @Autowired
    private UsersGwtService users;

    @Autowired
    private SettingsService settingsService;

    /**
     * Called directly in DomainLogin to check the authorities and the DisabledException without
     * going through an HTTP request.
     */
    @Autowired
    @Qualifier("branoviaLdapAuthenticationProvider")
    private AuthenticationProvider ldapAuthenticationProvider;

    @BeforeAll
    static void startDirectory() throws Exception {
        directory = CorpDirectory.start();
    }

    @AfterAll
    static void stopDirectory() {
        directory.stop();
    }

    @BeforeEach
    void emptyTablesAndUserManager() {
        TestTables.truncate(dataSource, "ldapserver, role, appuser");
        // Rows removed through plain JDBC are unknown to JPA, so the second-level cache is evicted
        // to keep entities of deleted rows from being read back.
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        // The principal "manager" does not have to exist in appuser; the authority MANAGE_USERS is
        // what the RPC services check for.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("manager", null, "MANAGE_USERS"));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Nested
    class Roles {

        @Test
        void aRoleIsCreatedUpdatedAndDeleted() {
            roles.createOrUpdate(role("Auditors", Permission.ACCESS_LOGS));
            // A second role with the same name is refused even though its permission differs, so
            // read() then holds only the first role.
            assertThatThrownBy(() -> roles.createOrUpdate(role("Auditors", Permission.RUN_TASK))).isInstanceOf(IllegalArgumentException.class);
            CRole created = roles.read().get(0);

            created.setName("Log readers");
            created.setPermissions(List.of(Permission.ACCESS_LOGS, Permission.VIEW_LOGS_AND_ALERTS));
            // created carries the stored id, so this call updates that role: read() still returns
            // a single element, now renamed and with both permissions.
            roles.createOrUpdate(created);
            assertThat(roles.read()).singleElement().satisfies(role -> {
                assertThat(role.getName()).isEqualTo("Log readers");
                assertThat(role.getPermissions()).containsExactlyInAnyOrder(Permission.ACCESS_LOGS, Permission.VIEW_LOGS_AND_ALERTS);
            });

            roles.delete(created.getId());
            assertThat(roles.read()).isEmpty();
        }
    }

    @Nested
    class LocalUsers {

        private GreenMail mailServer;

        @BeforeEach
        void mailServer() {
            // A dynamic port keeps the SMTP server off any port already in use; the settings below
            // point the application's mail at it.
            mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
            mailServer.start();
            setting(SettingsKeys.mailEnabled, "true");
            setting(SettingsKeys.mailSmtpHost, "127.0.0.1");
            setting(SettingsKeys.mailSmtpPort, String.valueOf(mailServer.getSmtp().getPort()));
        }

        @AfterEach
        void stopMailServer() {
            mailServer.stop();
        }

        @Test
        void aLocalUserIsCreatedWithAnInvitationMailAndDeleted() throws Exception {
            CUser user = new CUser();
            user.setUsername("operator");
            user.setPassword("Op3rator-Passw0rd");
            user.setEmail("operator@example.com");
            user.setFirstName("Otto");
            user.setLastName("Operator");
            user.setEnabled(true);
            users.createOrUpdateUser(entry(UserRestriction.LOCAL_USERS, user));

            // Waits up to 10 000 ms for one message to arrive; the assertion fails if none has
            // arrived by then.
            assertThat(mailServer.waitForIncomingEmail(10_000, 1)).isTrue();
            MimeMessage mail = mailServer.getReceivedMessages()[0];
            assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("operator@example.com");
            assertThat(GreenMailUtil.getBody(mail)).contains("Otto Operator").contains("operator");

            PermissionTableEntry listed = find(users.getUsers(), "operator");
            assertThat(listed.getUserRestriction()).isEqualTo(UserRestriction.LOCAL_USERS);
            // The second argument is false for this local user and true for the domain group
            // deleted in DomainLogin.
            users.deleteUserOrGroup(listed.getUser().getId(), false);
            assertThat(users.getUsers()).noneMatch(row -> "operator".equals(row.getUser().getUsername()));
        }
    }

    @Nested
    class Directories {

        @Test
        void aDirectoryIsSavedOnlyWhenItAcceptsItsBindAccountAndIsRemovedWithItsUsers() {
            CLdapServer wrongPassword = corpServer();
            wrongPassword.setPassword("not-the-password");
            // A wrong bind password makes the save throw, and the empty listing that follows shows
            // that nothing was stored.
            assertThatThrownBy(() -> directories.saveLdapServer(wrongPassword)).isInstanceOf(IllegalArgumentException.class);
            assertThat(directories.getLdapServers()).isEmpty();

            directories.saveLdapServer(corpServer());
            CLdapServer saved = directories.getLdapServers().get(0);
            assertThat(saved.getDomain()).isEqualTo("corp.local");
            // a plain list, which GWT-RPC can send to the Users screen (a Hibernate collection it cannot)
            assertThat(saved.getHosts()).isExactlyInstanceOf(ArrayList.class).containsExactly("127.0.0.1");
            // The password read back is not the one that was entered, so the listing never returns
            // the bind password as it was typed.
            assertThat(saved.getPassword()).isNotEqualTo("service-pw");
            // Stores a domain user under this directory, so its removal has a user to take along;
            // the ldapuser count below must then be zero.
            users.testUserExistenceAndPersist("jdoe@corp.local");

            directories.removeLdapServer(saved.getId());
            assertThat(directories.getLdapServers()).isEmpty();
            assertThat(new JdbcTemplate(dataSource).queryForObject("select count(*) from ldapuser", Long.class)).isZero();
        }

        @Test
        void aDomainUserIsFoundAndKeptAndAnUnknownOneRefused() throws Exception {
            directories.saveLdapServer(corpServer());

            CLdapUser kept = users.testUserExistenceAndPersist("jdoe@corp.local");
            assertThat(kept.getId()).isNotNull();
            assertThat(kept.getSamAccountName()).isEqualTo("jdoe");
            assertThat(kept.getDisplayName()).isEqualTo("John Doe");
            assertThat(kept.getDomain()).isEqualTo("corp.local");
            assertThat(users.testUserExistenceAndPersist("CORP\\jdoe").getId()).isEqualTo(kept.getId());

            // kept as a user of the Users screen, named by the directory's display name alone
            CUser domainUser = new CUser();
            domainUser.setId(kept.getId());
            domainUser.setUsername("jdoe@corp.local");
            users.createOrUpdateUser(entry(UserRestriction.DOMAIN_USERS, domainUser));
            CUser listed = find(users.getUsers(), "jdoe@corp.local").getUser();
            // "John Doe" + " " + "" gives the trailing space, so the first name holds the display
            // name and the last name is empty.
            assertThat(listed.getFirstName() + " " + listed.getLastName()).isEqualTo("John Doe ");

            // The three refusals: a name missing from a configured domain, a domain without a
            // directory, and a name in neither accepted form.
            assertThatThrownBy(() -> users.testUserExistenceAndPersist("nobody@corp.local"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessage("Cannot find nobody in the domain corp.local.");
            assertThatThrownBy(() -> users.testUserExistenceAndPersist("jdoe@example.org"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessage("Cannot find jdoe: no LDAP directory is configured for the domain example.org.");
            assertThatThrownBy(() -> users.testUserExistenceAndPersist("nobody"))
                    .isInstanceOf(IllegalArgumentException.class).hasMessage("The user nobody is not in the form user@domain or domain\\user.");
        }
    }

    @Nested
    class DomainLogin {

        private MockMvc mvc;

        @BeforeEach
        void operatorsGroupWithARole() throws Exception {
            // springSecurity() runs the filter chain, so POST /login is handled by the login
            // processing and needs the CSRF token that csrf() adds.
            mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
            roles.createOrUpdate(role("Operators role", Permission.RUN_TASK, Permission.VIEW_ACTIVITIES));
            directories.saveLdapServer(corpServer());
            // The group is looked up in the directory and stored. Its id then identifies the CUser
            // row that receives every role read(), which here is only "Operators role".
            CLdapGroup group = users.testGroupExistenceAndPersist("Operators@corp.local");
            CUser cGroup = new CUser();
            cGroup.setId(group.getId());
            cGroup.setcRoles(Set.copyOf(roles.read()));
            users.createOrUpdateUser(entry(UserRestriction.DOMAIN_GROUPS, cGroup));
            // Clears the manager token so the login requests start unauthenticated and the
            // authorities come only from the directory group.
            SecurityContextHolder.clearContext();
        }

        @Test
        void aMemberOfTheGroupLogsInWithTheDirectoryPasswordAndGetsTheGroupsPermissions() throws Exception {
            // jdoe was never added on the Users screen, yet the login succeeds with exactly the
            // permissions of the group's role.
            mvc.perform(post("/login").param("username", "jdoe@corp.local").param("password", "jdoe-pw").with(csrf()))
                    .andExpect(authenticated().withUsername("jdoe@corp.local").withAuthorities(
                            List.of(new SimpleGrantedAuthority("RUN_TASK"), new SimpleGrantedAuthority("VIEW_ACTIVITIES"))));
            assertThat(ldapAuthenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("CORP\\jdoe", "jdoe-pw")).getAuthorities())
                    .extracting(GrantedAuthority::getAuthority).containsExactlyInAnyOrder("RUN_TASK", "VIEW_ACTIVITIES");

            // The login has listed jdoe with one role, which is marked as inherited from the group
            // rather than assigned directly.
            assertThat(find(users.getUsers(), "jdoe@corp.local").getUser().getcRoles())
                    .singleElement().satisfies(role -> assertThat(role.isInherited()).isTrue());
            PermissionTableEntry group = find(users.getUsers(), "Operators@corp.local");
            // With its only group deleted, jdoe has no group left, and authenticating again ends
            // in a DisabledException.
            users.deleteUserOrGroup(group.getUser().getId(), true);
            assertThat(users.getUsers()).noneMatch(row -> row.getUserRestriction() == UserRestriction.DOMAIN_GROUPS);
            assertThatThrownBy(() -> ldapAuthenticationProvider.authenticate(new UsernamePasswordAuthenticationToken("jdoe@corp.local", "jdoe-pw")))
                    .isInstanceOf(DisabledException.class);
        }

        @Test
        void aWrongPasswordOrAUserOfNoGroupIsRefused() throws Exception {
            // A wrong password and asmith, a directory user whom no stored group grants access,
            // both end on the same error redirect without authentication.
            mvc.perform(post("/login").param("username", "jdoe@corp.local").param("password", "wrong").with(csrf()))
                    .andExpect(redirectedUrl("/login.htm?loginError=1")).andExpect(unauthenticated());
            mvc.perform(post("/login").param("username", "asmith@corp.local").param("password", "asmith-pw").with(csrf()))
                    .andExpect(redirectedUrl("/login.htm?loginError=1")).andExpect(unauthenticated());
        }
    }

    private static CLdapServer corpServer() {
        CLdapServer server = new CLdapServer();
        server.setEnabled(true);
        server.setDomain("corp.local");
        server.setHosts(List.of("127.0.0.1"));
        server.setPort(directory.getPort());
        server.setSsl(false);
        server.setUserName("CN=Service, CN=Users, DC=corp, DC=local");
        server.setPassword("service-pw");
        server.setUsersBaseDn(CorpDirectory.USERS);
        server.setGroupsBaseDn(CorpDirectory.USERS);
        return server;
    }

    private static CRole role(String name, Permission... permissions) {
        CRole role = new CRole();
        role.setName(name);
        role.setPermissions(List.of(permissions));
        return role;
    }

    /**
     * Wraps the user in a row marked as new, with the restriction telling createOrUpdateUser which
     * kind of user or group it is.
     */
    private static PermissionTableEntry entry(UserRestriction restriction, CUser user) {
        PermissionTableEntry entry = new PermissionTableEntry();
        entry.setUserRestriction(restriction);
        entry.setNewUser(true);
        entry.setUser(user);
        return entry;
    }

    /**
     * Returns the first row whose username is exactly the given one; otherwise it throws an
     * AssertionError that names the user, so a missing row fails the test with a readable message.
     */
    private static PermissionTableEntry find(List<PermissionTableEntry> rows, String username) {
        return rows.stream().filter(row -> username.equals(row.getUser().getUsername())).findFirst()
                .orElseThrow(() -> new AssertionError(username + " is not listed"));
    }

    /**
     * getPropertyByKey gives null for a key that has never been stored, and in that case the
     * setting is created rather than updated.
     */
    private void setting(SettingsKeys key, String value) {
        SProperty property = settingsService.getPropertyByKey(key);
        if (property == null) {
            settingsService.create(key, value);
        } else {
            property.setValue(value);
            settingsService.update(property);
        }
    }
}
