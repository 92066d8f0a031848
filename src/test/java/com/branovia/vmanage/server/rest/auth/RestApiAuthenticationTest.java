/*
 * Checks the two ways a REST call authenticates with a user's API access key against one URI: HTTP
 * Digest with the key as password, and a request whose X-Api headers carry the user, a timestamp
 * and a SHA-256 signature. Before each test the user table is emptied and two users are created
 * with the same key. One is allowed API access and one is not, so a refusal of the second can only
 * come from that flag. A third test saves the allowed user with the mask string as key and shows
 * the original key still signs.
 */
package com.branovia.vmanage.server.rest.auth;

import static com.branovia.signin.RestServletPath.rest;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TestTables;
import com.branovia.core.users.services.NewUserService;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.service.UserService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * REST calls authenticate with the user's API access key: by HTTP Digest, or by a request signed
 * in the X-Api-* headers; a user without API access, or a wrong key, is refused.
 */
@SpringBootTest
@ActiveProfiles("test")
class RestApiAuthenticationTest {

    private static final String API_KEY = "k3y-of-the-api-user";
    private static final String URI = "/rest/trial-state";

    @Autowired
    private WebApplicationContext context;

    private MockMvc mvc;

    @Autowired
    private UserService userService;

    @Autowired
    private SecureStringService secureStringService;

    @Autowired
    private NewUserService newUserService;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @BeforeEach
    void apiUser() throws Exception {
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // Only appuser is emptied; the second-level cache is then evicted so no user from an
        // earlier test is read back from it.
        TestTables.truncate(dataSource, "appuser");
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
        AppUser user = new AppUser();
        user.setUsername("api-user");
        user.setPassword("Api-Us3r-Passw0rd");
        user.setEnabled(true);
        user.setApiAccessAllowed(true);
        // The key is stored through the secure-string service, while the tests sign with the plain
        // API_KEY.
        user.setApiAccessKey(secureStringService.secure(API_KEY));
        userService.createUser(user);
        AppUser noApi = new AppUser();
        noApi.setUsername("no-api-user");
        noApi.setPassword("N0-Api-Passw0rd");
        noApi.setEnabled(true);
        noApi.setApiAccessAllowed(false);
        // Same key with API access off: only the flag separates this user from api-user.
        noApi.setApiAccessKey(secureStringService.secure(API_KEY));
        userService.createUser(noApi);
    }

    @Test
    void digestAuthenticationWithTheApiKey() throws Exception {
        // Without credentials the server answers 401 with a Digest challenge, from which each
        // answer below takes realm and nonce.
        String challenge = mvc.perform(get(URI).with(rest())).andExpect(status().isUnauthorized())
                .andReturn().getResponse().getHeader("WWW-Authenticate");
        assertThat(challenge).startsWith("Digest ");

        // One challenge is answered three times: the right key is accepted, while a wrong key or a
        // user without API access gets 401.
        mvc.perform(get(URI).with(rest()).header("Authorization", digest(challenge, "api-user", API_KEY)))
                .andExpect(status().isOk());
        mvc.perform(get(URI).with(rest()).header("Authorization", digest(challenge, "api-user", "wrong key")))
                .andExpect(status().isUnauthorized());
        mvc.perform(get(URI).with(rest()).header("Authorization", digest(challenge, "no-api-user", API_KEY)))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void signedRequestWithTheApiKey() throws Exception {
        // Timestamps are Unix seconds, sent as text.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        mvc.perform(signed("api-user", now, sign(API_KEY, now, "api-user"))).andExpect(status().isOk());
        mvc.perform(signed("api-user", now, sign("wrong key", now, "api-user"))).andExpect(status().isUnauthorized());
        // A timestamp 3600 s old is refused even with a correct signature.
        String anHourAgo = String.valueOf(System.currentTimeMillis() / 1000 - 3600);
        mvc.perform(signed("api-user", anHourAgo, sign(API_KEY, anHourAgo, "api-user"))).andExpect(status().isUnauthorized());
        // A correct signature for no-api-user is still refused because that user's API access is
        // off.
        mvc.perform(signed("no-api-user", now, sign(API_KEY, now, "no-api-user"))).andExpect(status().isUnauthorized());
    }

    @Test
    void anEditThatSendsTheMaskKeepsTheKey() throws Exception {
        AppUser edited = new AppUser();
        // Uses the stored user's id so updateUser changes that row; no password is set on the
        // edited object.
        edited.setId(newUserService.readByUserName("api-user").getId());
        edited.setUsername("api-user");
        edited.setEnabled(true);
        edited.setApiAccessAllowed(true);
        // The mask string is sent as the key, as an edit that left the key untouched would send
        // it; the signed call below with the original API_KEY must still pass.
        edited.setApiAccessKey(secureStringService.secure("********"));
        userService.updateUser(edited);

        String now = String.valueOf(System.currentTimeMillis() / 1000);
        mvc.perform(signed("api-user", now, sign(API_KEY, now, "api-user"))).andExpect(status().isOk());
    }

    private org.springframework.test.web.servlet.RequestBuilder signed(String user, String timestamp, String digest) {
        // Header names come from RestAuthenticationFilter; the GET carries no body.
        return get(URI).with(rest()).header(RestAuthenticationFilter.USER_HEADER, user)
                .header(RestAuthenticationFilter.TIMESTAMP_HEADER, timestamp)
                .header(RestAuthenticationFilter.DIGEST_HEADER, digest);
    }

    private static String sign(String key, String timestamp, String user) throws Exception {
        // The signed text is key;timestamp;user;GET;URI;;key, for example
        // K;T;U;GET;/rest/trial-state;;K with the key at both ends. Its 32-byte SHA-256 hash is
        // sent as 44 Base64 characters.
        String source = key + ";" + timestamp + ";" + user + ";GET;" + URI + ";;" + key;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Builds the qop=auth Digest answer for GET on URI: HA1 from user, realm and password, HA2
     * from method and URI. The response is hashed with the fixed nonce count and client nonce that
     * the header repeats.
     */
    private static String digest(String challenge, String user, String password) {
        String realm = field(challenge, "realm");
        String nonce = field(challenge, "nonce");
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5("GET:" + URI);
        String response = md5(ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + ha2);
        return "Digest username=\"" + user + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + URI
                + "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\"" + response + "\"";
    }

    private static String field(String header, String name) {
        // Captures the quoted value of the named field up to the next quote; the assertion fails
        // the test when the challenge lacks it.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        assertThat(matcher.find()).isTrue();
        return matcher.group(1);
    }

    private static String md5(String text) {
        // Lowercase hex MD5 of the UTF-8 bytes.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }
}
