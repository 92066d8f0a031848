/*
 * Integration test of the password-restore flow. Before each test, a GreenMail SMTP server starts
 * on a dynamic port, the mail settings are pointed at it, and the appuser table is emptied and
 * given one user, "forgetful". The test asks for the restore mail and takes the key from the link
 * in its body. It then opens and submits the change-password form with that key, checks that only
 * the new password logs in, and checks that the key afterwards leads to the error view. setting
 * creates or updates a settings property, and withCsrfOf copies the CSRF token of a page already
 * served into a POST.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.branovia.commons.jpa.TestTables;
import com.branovia.signin.ServerCsrfTokens;
import com.branovia.management.settings.entities.SProperty;
import com.branovia.management.settings.services.SettingsService;
import com.branovia.model.AppUser;
import com.branovia.model.shared.SettingsKeys;
import com.branovia.vmanage.server.service.UserService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManagerFactory;
import javax.servlet.http.Cookie;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A user who forgot the password asks for the restore e-mail, follows its link and sets a new
 * password, which then logs in; the link works once.
 */
@SpringBootTest
@ActiveProfiles("test")
class RestorePasswordTest {

    private GreenMail mailServer;

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private UserService userService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @BeforeEach
    void userAndMailServer() throws Exception {
        ServerCsrfTokens.restore(context);
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // The port is read from the server after start, since it is dynamic, and is written into
        // the mail settings.
        mailServer = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mailServer.start();
        setting(SettingsKeys.mailEnabled, "true");
        setting(SettingsKeys.mailSmtpHost, "127.0.0.1");
        setting(SettingsKeys.mailSmtpPort, String.valueOf(mailServer.getSmtp().getPort()));

        // Emptying the table and evicting the cache ensure that "forgetful" is the only user and
        // its creation does not clash with an earlier test's row.
        TestTables.truncate(dataSource, "appuser");
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        AppUser user = new AppUser();
        user.setUsername("forgetful");
        user.setPassword("0ld-Passw0rd");
        user.setEmail("forgetful@example.com");
        user.setEnabled(true);
        userService.createUser(user);
    }

    @AfterEach
    void stopMailServer() {
        // Stopped after each test, since each test starts a new server.
        mailServer.stop();
    }

    @Test
    void theRestoreMailsKeySetsANewPasswordOnce() throws Exception {
        // The mail link must be built from this configured coreServerURL.
        setting(SettingsKeys.coreServerURL, "https://branovia.example.org:8443");
        // The request carries a different Host and x-forwarded-server header, which the link in
        // the mail must not use.
        mvc.perform(get("/restoreCredentials.htm").param("action", "restore").param("username", "forgetful")
                        .header("x-forwarded-server", "attacker.example").header("Host", "attacker.example"))
                .andExpect(status().isOk()).andExpect(view().name("restoreCredentials"));
        // Waits up to 10 s for exactly one incoming mail; the restore request may be mailed
        // asynchronously.
        assertThat(mailServer.waitForIncomingEmail(10_000, 1)).isTrue();
        MimeMessage mail = mailServer.getReceivedMessages()[0];
        assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("forgetful@example.com");
        // The key is taken as the alphanumeric run after "key=" in the link.
        Matcher link = Pattern.compile("action=change&key=([A-Za-z0-9]+)").matcher(GreenMailUtil.getBody(mail));
        assertThat(link.find()).isTrue();
        assertThat(GreenMailUtil.getBody(mail)).as("the link names the server's set address, not the request's host")
                .contains("://branovia.example.org:8443/restoreCredentials.htm?action=change").doesNotContain("attacker");
        String key = link.group(1);

        // The served form is kept so its CSRF token can be sent with the POST.
        MvcResult form = mvc.perform(get("/changePassword.htm").param("action", "change").param("key", key))
                .andExpect(view().name("changePassword")).andReturn();
        // Password and confirmation are the same, and the response stays on the changePassword
        // view.
        mvc.perform(withCsrfOf(form, post("/changePassword.htm").param("action", "change").param("key", key)
                        .param("password", "N3w-Passw0rd!").param("passwordConfirmation", "N3w-Passw0rd!")))
                .andExpect(view().name("changePassword"));

        // One login page is fetched, and its token and cookie are reused for both login attempts
        // below.
        MvcResult loginPage = mvc.perform(get("/login")).andReturn();
        mvc.perform(withCsrfOf(loginPage, post("/login").param("username", "forgetful").param("password", "N3w-Passw0rd!")))
                .andExpect(redirectedUrl("/vmanage-server/acceptLicense.html?next=%2Findex.html"));
        mvc.perform(withCsrfOf(loginPage, post("/login").param("username", "forgetful").param("password", "0ld-Passw0rd")))
                .andExpect(redirectedUrl("/login.htm?loginError=1"));

        // The key has been used once already, so opening the form again with it gives the error
        // view.
        mvc.perform(get("/changePassword.htm").param("action", "change").param("key", key))
                .andExpect(view().name("error"));
    }

    /**
     * getPropertyByKey returns null for a key that was never stored; in that case the property is
     * created, otherwise the existing entity is updated in place.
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

    /**
     * The CSRF token of a served form: the hidden field and the XSRF-TOKEN cookie.
     */
    private static MockHttpServletRequestBuilder withCsrfOf(MvcResult page, MockHttpServletRequestBuilder request) throws Exception {
        // The page must contain the hidden _csrf field, or the assertion fails; its value is sent
        // together with the page's XSRF-TOKEN cookie.
        Matcher token = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page.getResponse().getContentAsString());
        assertThat(token.find()).as("the form carries the CSRF token").isTrue();
        Cookie cookie = page.getResponse().getCookie("XSRF-TOKEN");
        return request.param("_csrf", token.group(1)).cookie(cookie);
    }
}
