package com.branovia.signin;

import static com.branovia.signin.RestServletPath.rest;
import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.AppUser;
import com.branovia.vmanage.server.rest.auth.RestAuthenticationFilter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Calls of the REST API through the security filter chain, signed as an API user signs them with
 * its access key: the X-Api-* headers with the Base64 SHA-256 of
 * "key;timestamp;user;METHOD;path;body;key" that RestAuthenticationFilter checks.
 */
public final class RestApi {

    /**
     * Paths of calls given without a "/rest/" prefix are put under this one.
     */
    public static final String API = "/rest/rest-api";

    private static final ObjectMapper JSON = new ObjectMapper();

    private final MockMvc mvc;
    private final String user;
    private final String key;

    public RestApi(WebApplicationContext context, String user, String key) {
        // springSecurity() sends every call through the filter chain, so RestAuthenticationFilter
        // checks the signature headers.
        this.mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
        this.user = user;
        this.key = key;
    }

    /**
     * Lets the user call the API with the key.
     */
    public static AppUser allowApi(AppUser user, SecureStringService secrets, String key) {
        user.setApiAccessAllowed(true);
        // Only the secured form of the key is stored; the calls sign with the plain key, so both
        // sides must be given the same string.
        user.setApiAccessKey(secrets.secure(key));
        return user;
    }

    /**
     * The signed call, which must answer with the status (any, for 0). The URI is an absolute URL
     * the API gave, a path under /rest, or else a path under the API; headers are given as name,
     * value pairs.
     */
    public MockHttpServletResponse call(HttpMethod method, String uri, String body, int status, String... headers)
            throws Exception {
        String path = uri.replaceFirst("^http://localhost", "");
        // For example "/servers/7" becomes "/rest/rest-api/servers/7", while
        // "/rest/rest-api/tasks/x" is used unchanged.
        path = path.startsWith("/rest/") ? path : API + path;
        // The timestamp is in whole seconds, not milliseconds.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The query string is left out of the signed path but still sent. A null body is signed as
        // empty, giving "k;100;u;GET;/rest/rest-api/tasks/x;;k".
        String source = key + ";" + timestamp + ";" + user + ";" + method.name() + ";" + path.replaceFirst("\\?.*", "") + ";"
                + (body == null ? "" : body) + ";" + key;
        MockHttpServletRequestBuilder request = request(method, path).with(rest())
                .header(RestAuthenticationFilter.USER_HEADER, user).header(RestAuthenticationFilter.TIMESTAMP_HEADER, timestamp)
                .header(RestAuthenticationFilter.DIGEST_HEADER, Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8))));
        // Headers are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        ResultActions result = mvc.perform(request);
        // A status of 0 skips the check, and the response is returned whatever it is.
        if (status != 0) {
            result.andExpect(status().is(status));
        }
        return result.andReturn().getResponse();
    }

    /**
     * The signed call's JSON answer.
     */
    public JsonNode json(HttpMethod method, String uri, String body, int status) throws Exception {
        return JSON.readTree(call(method, uri, body, status).getContentAsString(StandardCharsets.UTF_8));
    }
}
