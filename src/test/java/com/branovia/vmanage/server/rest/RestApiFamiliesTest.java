/*
 * Drives the REST API end to end through MockMvc with Spring Security applied, starting each test
 * from emptied user, credential, server and health-script tables. One test creates the first admin
 * through the init endpoint and checks that a second one is refused. It then signs in and accepts
 * the licence within the same session. The other test creates an API admin, reads the index by
 * HTTP Digest, then calls each resource family with requests signed by the API key, turning the
 * absolute URLs the API returns into paths for later calls.
 */
package com.branovia.vmanage.server.rest;

import static com.branovia.signin.RestServletPath.rest;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.commons.jpa.TestTables;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.signin.RestApi;
import com.branovia.vmanage.server.service.UserService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.WebApplicationContext;

/**
 * The REST API through its URLs: the first admin and the licence acceptance of a new
 * installation, then a call of each family of resources by an API user, signed with its access
 * key (and once by HTTP Digest).
 */
@SpringBootTest
@ActiveProfiles("test")
class RestApiFamiliesTest {

    private static final String API = "/rest/rest-api";
    /**
     * Name and access key of the user made by apiAdmin; both call and digestSigned authenticate
     * with these, the key serving as the Digest password too.
     */
    private static final String API_USER = "api-admin";
    private static final String API_KEY = "k3y-of-the-api-admin";

    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private WebApplicationContext context;

    @Autowired
    @Qualifier("rwDataSource")
    private DataSource dataSource;

    @Autowired
    private UserService userService;

    @Autowired
    private SecureStringService secureStringService;

    private MockMvc mvc;

    @BeforeEach
    void newInstallation() {
        // A new MockMvc per test over the whole web context, with the security filter chain
        // applied so sign-in, CSRF and API authentication run as in the server.
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        // Emptying appuser makes the database look like a new installation, which the init
        // endpoint needs before it answers 201; the other tables are cleared so earlier servers
        // and credentials don't show up in the lists.
        TestTables.truncate(dataSource, "appuser, credentials, endpointserver, healthscript");
        // Truncation bypasses JPA, so the second-level cache is evicted too; otherwise entities
        // cached by an earlier test could still be read after their rows are gone.
        context.getBean(EntityManagerFactory.class).getCache().evictAll();
    }

    @Test
    void theFirstAdminIsCreatedOnceAndAcceptsTheLicence() throws Exception {
        String admin = "{\"username\":\"admin\",\"password\":\"Adm1n-Passw0rd\",\"firstName\":\"Ada\",\"lastName\":\"Admin\","
                + "\"email\":\"admin@example.com\"}";
        // The init call carries no credentials; it answers 201 with the created user, whose JSON
        // must echo the username but never the password.
        MockHttpServletResponse created = mvc.perform(post(API + "/init/user").with(rest()).contentType(MediaType.APPLICATION_JSON)
                .content(admin)).andExpect(status().isCreated()).andReturn().getResponse();
        assertThat(JSON.readTree(created.getContentAsString()).get("username").asText()).isEqualTo("admin");
        assertThat(created.getContentAsString()).doesNotContain("Adm1n-Passw0rd");
        mvc.perform(post(API + "/init/user").with(rest()).contentType(MediaType.APPLICATION_JSON)
                .content(admin.replace("admin", "second"))).andExpect(status().isForbidden());

        // Form login needs a CSRF token; a new installation sends the admin to the licence page
        // with next holding the encoded /index.html. getSession(false) keeps the session that
        // login created, so the acceptance below is made as this admin.
        HttpSession session = mvc.perform(post("/login").param("username", "admin").param("password", "Adm1n-Passw0rd")
                .with(csrf())).andExpect(redirectedUrl("/vmanage-server/acceptLicense.html?next=%2Findex.html"))
                .andReturn().getRequest().getSession(false);
        // Accepting in that session answers 303 See Other with Location /index.html, the decoded
        // value of next.
        mvc.perform(post(API + "/init/user/acceptLicense").param("next", "%2Findex.html").with(rest())
                .session((MockHttpSession) session)).andExpect(status().isSeeOther()).andExpect(header().string("Location", "/index.html"));
        // A second login now goes straight to /index.html, showing the acceptance was stored and
        // is not asked for again.
        mvc.perform(post("/login").param("username", "admin").param("password", "Adm1n-Passw0rd").with(csrf()))
                .andExpect(redirectedUrl("/index.html"));
    }

    @Test
    void eachFamilyAnswersTheApiUser() throws Exception {
        // The API user must exist before any call, since both Digest and signed requests
        // authenticate as it.
        apiAdmin();

        JsonNode index = json(mvc.perform(digestSigned(API + "/")).andExpect(status().isOk()));
        assertThat(index.get("servers").asText()).isEqualTo("http://localhost" + API + "/servers");

        // servers, their properties, connector and deployments
        JsonNode server = json(call(HttpMethod.POST, API + "/servers", "{\"name\":\"api-web\",\"hostname\":\"api-web\","
                + "\"dnsname\":\"api-web.example.com\",\"ip\":\"10.88.0.1\",\"os\":\"ubuntu64Guest\",\"osFullName\":\"Ubuntu 22.04.3 LTS\"}",
                201));
        // Later calls on the new server use the path of the URL the POST returned, so the test
        // never builds a server id itself.
        String serverPath = path(server.get("url").asText());
        assertThat(json(call(HttpMethod.GET, API + "/servers", null, 200)).findValuesAsText("name")).contains("api-web");
        // The one ip given at creation comes back as the first element of the ips array.
        assertThat(json(call(HttpMethod.GET, serverPath, null, 200)).get("ips").get(0).asText()).isEqualTo("10.88.0.1");
        assertThat(json(call(HttpMethod.GET, serverPath + "/properties", null, 200)).isArray()).isTrue();
        // A new server has no connector yet, so the connector resource answers 404 with the error
        // code ConnectorNotDeployed in its body.
        assertThat(json(call(HttpMethod.GET, serverPath + "/connector", null, 404)).get("code").asText())
                .isEqualTo("ConnectorNotDeployed");
        assertThat(json(call(HttpMethod.GET, serverPath + "/deployments", null, 200)).isArray()).isTrue();

        // commands on a server and the tasks they make
        JsonNode task = json(call(HttpMethod.POST, serverPath + "/connector/command", "{\"content\":\"uptime\"}", 202));
        // The command is not run inline: it answers 202 with the URL of a task, whose state must
        // be non-empty when fetched.
        assertThat(json(call(HttpMethod.GET, path(task.get("url").asText()), null, 200)).get("state").asText()).isNotEmpty();
        // The command row is found outside the API as the highest id in verificationscript, taken
        // to be the row the command above just added.
        Long commandId = new JdbcTemplate(dataSource).queryForObject("select max(id) from verificationscript", Long.class);
        assertThat(json(call(HttpMethod.GET, API + "/command/" + commandId, null, 200)).get("content").asText()).isEqualTo("uptime");

        // credentials; health scripts, alone and in a configuration package of a vAgent
        assertThat(json(call(HttpMethod.GET, API + "/credentials", null, 200)).isArray()).isTrue();
        assertThat(json(call(HttpMethod.GET, API + "/health-scripts?name=disk-check", null, 200)).isArray()).isTrue();
        // No such vAgent is known here, so the nested resource answers 404 with code
        // VAgentNotFound.
        assertThat(json(call(HttpMethod.GET, API + "/vagents/monitor-1.0/config-packages/base/revisions/1/health-scripts", null, 404))
                .get("code").asText()).isEqualTo("VAgentNotFound");

        // vAgents, discovery resources, logs, access, settings, and the rest
        assertThat(json(call(HttpMethod.GET, API + "/vagents", null, 200)).isArray()).isTrue();
        assertThat(json(call(HttpMethod.GET, API + "/discovery-resources", null, 200)).isArray()).isTrue();
        // Paged listing, page 0 of size 10; its answer must carry totalCount.
        assertThat(json(call(HttpMethod.GET, API + "/logs-and-alerts?page=0&size=10", null, 200)).has("totalCount")).isTrue();
        assertThat(json(call(HttpMethod.GET, API + "/access", null, 200)).get("manageUsers").asBoolean()).isTrue();
        assertThat(json(call(HttpMethod.GET, API + "/conf/vlink-install-path", null, 200)).has("linux")).isTrue();
        assertThat(call(HttpMethod.GET, API + "/debug/archive", null, 200).getContentType()).isEqualTo("application/zip");
        call(HttpMethod.GET, API + "/coffee", null, 418);
        // The ping resource lies outside the API base path and echoes its last path segment as
        // plain text.
        assertThat(call(HttpMethod.GET, "/rest/test/ping/hello", null, 200).getContentAsString()).isEqualTo("hello");

        // removing the server's connector is a task too
        JsonNode removal = json(call(HttpMethod.DELETE, serverPath + "/connector", null, 202));
        // Removing the connector is a task too: 202 and a URL ending in /tasks/activity_ followed
        // by digits, such as .../tasks/activity_12.
        assertThat(removal.get("url").asText()).matches(".*/tasks/activity_\\d+");
    }

    /**
     * The API admin is enabled and an admin, with a login password separate from API_KEY. The user
     * goes through RestApi.allowApi with the secure-string service and the key before being saved;
     * the signed calls then authenticate with API_KEY.
     */
    private void apiAdmin() throws Exception {
        AppUser user = new AppUser();
        user.setUsername(API_USER);
        user.setPassword("Api-Adm1n-Passw0rd");
        user.setEmail("api-admin@example.com");
        user.setEnabled(true);
        user.setAdmin(true);
        userService.createUser(RestApi.allowApi(user, secureStringService, API_KEY));
    }

    /**
     * The call signed with the API user's key, which answers with the status.
     */
    private MockHttpServletResponse call(HttpMethod method, String uri, String body, int status) throws Exception {
        // A new RestApi over the same context is made for every call, so helpers pass only the
        // method, URI, JSON body or null, and the expected status.
        return new RestApi(context, API_USER, API_KEY).call(method, uri, body, status);
    }

    /**
     * A GET authenticated by HTTP Digest: the challenge first, then the answer to it.
     */
    private MockHttpServletRequestBuilder digestSigned(String uri) throws Exception {
        // An unauthenticated GET must be refused with 401; its WWW-Authenticate header is the
        // challenge whose realm and nonce the answer reuses.
        String challenge = mvc.perform(get(uri).with(rest())).andExpect(status().isUnauthorized()).andReturn().getResponse()
                .getHeader("WWW-Authenticate");
        String realm = field(challenge, "realm");
        String nonce = field(challenge, "nonce");
        // HTTP Digest with qop=auth: HA1 is MD5 of user:realm:key, HA2 is MD5 of GET:uri. The
        // response is MD5 of HA1:nonce:nc:cnonce:auth:HA2, using the fixed nonce count and client
        // nonce that the header repeats.
        String ha1 = md5(API_USER + ":" + realm + ":" + API_KEY);
        String response = md5(ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + md5("GET:" + uri));
        // Every value used in the hash, the uri included, must appear unchanged in the header, or
        // the server computes a different response and refuses.
        return get(uri).with(rest()).header("Authorization", "Digest username=\"" + API_USER + "\", realm=\"" + realm
                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", qop=auth, nc=00000001, cnonce=\"0a4f113b\", response=\""
                + response + "\"");
    }

    private static String field(String header, String name) {
        // Captures the quoted value after name= up to the next quote; for a header Digest
        // realm="R", nonce="N" the name nonce gives N. A missing field fails the test.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(header);
        assertThat(matcher.find()).isTrue();
        return matcher.group(1);
    }

    private static String md5(String text) {
        // Lowercase hexadecimal MD5 of the UTF-8 bytes, 32 characters, the form Digest uses.
        return DigestUtils.md5DigestAsHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonNode json(MockHttpServletResponse response) throws Exception {
        return JSON.readTree(response.getContentAsString());
    }

    private static JsonNode json(ResultActions result) throws Exception {
        return json(result.andReturn().getResponse());
    }

    /**
     * The path of an absolute URL the API gave.
     */
    private static String path(String url) {
        assertThat(url).startsWith("http://localhost" + API + "/");
        return url.substring("http://localhost".length());
    }
}
