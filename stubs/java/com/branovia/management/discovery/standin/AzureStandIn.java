/*
 * Stand-in for Azure: a small HTTP endpoint answering the two calls the project's Azure Resource
 * Manager discovery sources make to test their settings: the sign-in of an application to its
 * tenant (POST /{tenant}/oauth2/v2.0/token, client credentials) and the reading of a subscription
 * with the token got (GET /subscriptions/{id}). Tenants, applications and subscriptions come from
 * its tenants file, e.g. stubs/azure-tenants.json (read again on every request): an unknown
 * tenant, client id or a wrong secret is refused (400/401), an unknown subscription is not found
 * (404).
 *
 * Start on its own (after mvn compile): mvn -q exec:java
 *   -Dexec.mainClass=com.branovia.management.discovery.standin.AzureStandIn
 *   -Dexec.args="stubs/azure-tenants.json 8991"
 * and point the server at it: branovia.discovery.azure-login-endpoint and
 * branovia.discovery.azure-management-endpoint = http://127.0.0.1:8991 (environment:
 * BRANOVIA_DISCOVERY_AZURE_LOGIN_ENDPOINT, BRANOVIA_DISCOVERY_AZURE_MANAGEMENT_ENDPOINT). Tests
 * start it with start(file, 0).
 */
package com.branovia.management.discovery.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AzureStandIn {

    private final Path tenantsFile;
    private final HttpServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    /** The tenant each token was given for. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private AzureStandIn(Path tenantsFile, int port) throws IOException {
        this.tenantsFile = tenantsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AzureStandIn start(Path tenantsFile, int port) throws IOException {
        return new AzureStandIn(tenantsFile, port);
    }

    /**
     * The endpoint to configure for both sign-in and Resource Manager: http://127.0.0.1:PORT.
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/azure-tenants.json");
        AzureStandIn standIn = start(file, args.length > 1 ? Integer.parseInt(args[1]) : 8991);
        System.out.println("Azure stand-in answering at " + standIn.getEndpoint() + " (tenants " + file.toAbsolutePath() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if ("POST".equals(exchange.getRequestMethod()) && parts.length == 5 && "oauth2".equals(parts[2]) && path.endsWith("/v2.0/token")) {
                token(exchange, parts[1]);
            } else if ("GET".equals(exchange.getRequestMethod()) && parts.length == 3 && "subscriptions".equals(parts[1])) {
                subscription(exchange, parts[2]);
            } else {
                send(exchange, 404, armError("NotFound", "No route for " + path));
            }
        } catch (Exception e) {
            send(exchange, 500, armError("InternalServerError", String.valueOf(e)));
        }
    }

    private void token(HttpExchange exchange, String tenantId) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        JsonNode tenant = tenant(tenantId);
        if (tenant == null) {
            send(exchange, 400, tokenError("invalid_request", "Tenant '" + tenantId + "' not found."));
            return;
        }
        // Only grant_type, client_id and client_secret are read. The scope parameter, which the
        // v2.0 token endpoint requires for client credentials, is ignored here, as are certificate
        // assertions.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            send(exchange, 400, tokenError("unsupported_grant_type", "The grant type is not supported."));
            return;
        }
        JsonNode application = null;
        for (JsonNode candidate : tenant.path("applications")) {
            if (candidate.path("clientId").asText().equals(form.get("client_id"))) {
                application = candidate;
            }
        }
        if (application == null) {
            send(exchange, 400, tokenError("unauthorized_client", "Application with identifier '" + form.get("client_id")
                    + "' was not found in the directory '" + tenantId + "'."));
            return;
        }
        if (!application.path("clientSecret").asText().equals(form.get("client_secret"))) {
            send(exchange, 401, tokenError("invalid_client", "Invalid client secret provided."));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, tenantId);
        ObjectNode answer = mapper.createObjectNode();
        answer.put("token_type", "Bearer");
        answer.put("expires_in", 3599);
        answer.put("access_token", token);
        send(exchange, 200, answer.toString());
    }

    private void subscription(HttpExchange exchange, String subscriptionId) throws IOException {
        // The api-version query parameter, which Resource Manager requires on every call, is
        // neither read nor checked here.
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String tenantId = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
        if (tenantId == null) {
            send(exchange, 401, armError("InvalidAuthenticationToken", "The access token is invalid."));
            return;
        }
        JsonNode tenant = tenant(tenantId);
        for (JsonNode subscription : tenant == null ? mapper.createArrayNode() : tenant.path("subscriptions")) {
            if (subscription.path("subscriptionId").asText().equals(subscriptionId)) {
                ObjectNode answer = mapper.createObjectNode();
                answer.put("id", "/subscriptions/" + subscriptionId);
                answer.put("subscriptionId", subscriptionId);
                answer.put("tenantId", tenantId);
                answer.put("displayName", subscription.path("displayName").asText());
                // The state is always Enabled and only these five fields are returned, whereas
                // Resource Manager reports the subscription's actual state and further properties.
                answer.put("state", "Enabled");
                send(exchange, 200, answer.toString());
                return;
            }
        }
        send(exchange, 404, armError("SubscriptionNotFound", "The subscription '" + subscriptionId + "' could not be found."));
    }

    private JsonNode tenant(String tenantId) throws IOException {
        for (JsonNode tenant : mapper.readTree(tenantsFile.toFile()).path("tenants")) {
            if (tenant.path("tenantId").asText().equals(tenantId)) {
                return tenant;
            }
        }
        return null;
    }

    private String tokenError(String error, String description) {
        ObjectNode node = mapper.createObjectNode();
        node.put("error", error);
        node.put("error_description", description);
        return node.toString();
    }

    private String armError(String code, String message) {
        ObjectNode node = mapper.createObjectNode();
        ObjectNode error = node.putObject("error");
        error.put("code", code);
        error.put("message", message);
        return node.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
