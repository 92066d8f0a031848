/*
 * Integration test of the first-start flow through MockMvc with Spring Security applied. Before
 * each test the appuser table is emptied and the JPA cache evicted, so each test starts as a fresh
 * installation with no users. Logins and the logout go through the real login form: withCsrf
 * fetches /login for every POST and copies the page's _csrf hidden field and XSRF-TOKEN cookie
 * into the request. A separate test applies WelcomeFileConfig to a bare Tomcat context and checks
 * which welcome file it sets.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.branovia.commons.jpa.TestTables;
import com.branovia.config.CustomMessageDigestPasswordEncoder;
import com.branovia.config.WelcomeFileConfig;
import com.branovia.signin.ServerCsrfTokens;
import com.branovia.core.users.services.NewUserService;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.service.UserService;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.apache.catalina.core.StandardContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The first start: the login page leads to the first-admin setup, the first admin is created
 * once, logs in (and a wrong password does not), is sent to the licence agreement until it has
 * accepted it, and logs out.
 */
@SpringBootTest
@ActiveProfiles("test")
class FirstAdminAndLoginTest {

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private UserService userService;

    @Autowired
    private NewUserService newUserService;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @BeforeEach
    void newInstallation() {
        // ServerCsrfTokens.restore runs before MockMvc is built on the same context, and the
        // Spring Security filters are applied so login, logout and CSRF behave as they do in the
        // server.
        ServerCsrfTokens.restore(context);
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        TestTables.truncate(dataSource, "appuser");
        // The evict follows the truncate so that AppUser entities cached by an earlier test are
        // not served for rows that no longer exist.
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
    }

    @Test
    void theLoginPageLeadsToTheFirstAdminWhoIsCreatedOnce() throws Exception {
        // With no users yet, /login redirects to the first-admin setup page instead of rendering.
        mvc.perform(get("/login")).andExpect(redirectedUrl("/setAdminPassword.html"));

        userService.createFirstUser(firstUser("admin"));
        // A second first user is refused with IllegalStateException once one exists.
        assertThatThrownBy(() -> userService.createFirstUser(firstUser("second")))
                .isInstanceOf(IllegalStateException.class);

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        assertThat(jdbc.queryForList("select username from appuser", String.class)).containsExactly("admin");
        // The stored value carries the {bcrypt} id prefix used by Spring's delegating encoder and
        // does not contain the plain password.
        assertThat(jdbc.queryForObject("select password from appuser", String.class)).doesNotContain("Adm1n-Passw0rd")
                .startsWith("{bcrypt}");
        // Once a user exists, /login renders the login view; withCsrf depends on this, because it
        // expects a 200 page with the form.
        mvc.perform(get("/login")).andExpect(status().isOk()).andExpect(view().name("login"));
    }

    @Test
    void theAdminLogsInWithTheRightPasswordOnlyAcceptsTheLicenceOnceAndLogsOut() throws Exception {
        userService.createFirstUser(firstUser("admin"));

        mvc.perform(loginForm("admin", "wrong-Passw0rd")).andExpect(redirectedUrl("/login.htm?loginError=1"));

        // The first successful login goes to the licence page, with next carrying "/index.html"
        // URL-encoded as %2Findex.html.
        MvcResult login = mvc.perform(loginForm("admin", "Adm1n-Passw0rd"))
                .andExpect(redirectedUrl("/vmanage-server/acceptLicense.html?next=%2Findex.html")).andReturn();
        // The session of the successful login is kept so the logout at the end runs in it.
        MockHttpSession session = (MockHttpSession) login.getRequest().getSession(false);
        assertThat(new JdbcTemplate(dataSource).queryForObject("select lastlogin from appuser", Date.class))
                .as("the login is recorded as the user's last login").isNotNull();

        // After the licence is accepted, the same login goes straight to /index.html.
        newUserService.acceptLicense(newUserService.readByUserName("admin"));
        mvc.perform(loginForm("admin", "Adm1n-Passw0rd")).andExpect(redirectedUrl("/index.html"));
        // a password stored before, as one SHA-1 pass, still logs in
        new JdbcTemplate(dataSource).update("update appuser set password = ?",
                new CustomMessageDigestPasswordEncoder("SHA-1").encode("0ld-Passw0rd"));
        // The update above bypasses JPA, so the cache is evicted; otherwise a cached AppUser with
        // the bcrypt hash could be used for the next login.
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        mvc.perform(loginForm("admin", "0ld-Passw0rd")).andExpect(redirectedUrl("/index.html"));

        // Logout is a POST with a CSRF token in the logged-in session, and it redirects to the
        // login page with loggedout=true.
        mvc.perform(withCsrf(post("/j_spring_security_logout").session(session)))
                .andExpect(redirectedUrl("/login.htm?loggedout=true"));
    }

    @Test
    void theContextRootWhereALoginReturnsToShowsTheHostPage() {
        // The factory is never started; only its Tomcat context customizers, including those added
        // by WelcomeFileConfig, are applied to a bare StandardContext.
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactory();
        context.getBean(WelcomeFileConfig.class).customize(factory);
        StandardContext tomcatContext = new StandardContext();
        factory.getTomcatContextCustomizers().forEach(customizer -> customizer.customize(tomcatContext));
        assertThat(tomcatContext.findWelcomeFiles()).containsExactly("index.html");
    }

    private static AppUser firstUser(String username) {
        AppUser user = new AppUser();
        user.setUsername(username);
        user.setPassword("Adm1n-Passw0rd");
        user.setFirstName("Ada");
        user.setLastName("Admin");
        user.setEmail(username + "@example.com");
        return user;
    }

    /**
     * The login form as the login page serves it, CSRF token included.
     */
    private MockHttpServletRequestBuilder loginForm(String username, String password) throws Exception {
        return withCsrf(post("/login").param("username", username).param("password", password));
    }

    /**
     * Adds the CSRF token as the login page gives it: in the form and in the XSRF-TOKEN cookie.
     */
    private MockHttpServletRequestBuilder withCsrf(MockHttpServletRequestBuilder request) throws Exception {
        // Each call costs a GET of /login that must return 200, so this only works once a first
        // user exists; before that, /login redirects.
        MvcResult page = mvc.perform(get("/login")).andExpect(status().isOk()).andReturn();
        // Captures the value of the hidden _csrf input, which is sent along with the XSRF-TOKEN
        // cookie from the same response.
        Matcher token = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.getResponse().getContentAsString());
        assertThat(token.find()).as("the login form carries the CSRF token").isTrue();
        Cookie cookie = page.getResponse().getCookie("XSRF-TOKEN");
        return request.param("_csrf", token.group(1)).cookie(cookie);
    }
}
