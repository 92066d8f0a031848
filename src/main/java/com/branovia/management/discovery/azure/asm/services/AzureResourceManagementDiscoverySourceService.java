/*
 * Creates, changes and connection-tests Azure Resource Manager discovery sources. create and
 * update require MANAGE_DISCOVERY_SOURCE and validate the four values. They store trimmed ids and
 * a SecureString secret, flush, and then write audit entries for the logged-in user.
 * testConnection first posts the client credentials to the tenant's token endpoint on the
 * configured login host. Only once an access token comes back does it read the subscription from
 * the configured management host, using that token as a bearer token. Validation, refusal, an
 * unreadable subscription, network errors, timeouts and interruption all surface as an
 * IllegalArgumentException with a localized message.
 */
package com.branovia.management.discovery.azure.asm.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.azure.asm.entities.AzureResourceManagementDiscoverySource;
import com.branovia.management.discovery.azure.asm.repositories.AzureResourceManagementDiscoverySourceRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and changes Azure Resource Manager discovery sources and checks their settings: the
 * application signs in to its tenant (OAuth 2 client credentials) and reads the subscription
 * through Azure Resource Manager.
 */
@Service
public class AzureResourceManagementDiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(AzureResourceManagementDiscoverySourceService.class);

    private static final String SUBSCRIPTIONS_API_VERSION = "2020-01-01";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    @Autowired
    private AzureResourceManagementDiscoverySourceRepository repository;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;

    @Value("${branovia.discovery.azure-login-endpoint}")
    private String loginEndpoint;
    @Value("${branovia.discovery.azure-management-endpoint}")
    private String managementEndpoint;

    /**
     * Every testConnection shares this client. The connect timeout is set here, while the
     * 30-second limit is set on each request.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public AzureResourceManagementDiscoverySource create(String name, String tenantId, String subscriptionId, String clientId,
                                                         String clientSecret) {
        // A null or empty name fails before any other check; the name itself is stored untrimmed.
        Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
        validate(tenantId, subscriptionId, clientId, clientSecret);
        AzureResourceManagementDiscoverySource discoverySource = new AzureResourceManagementDiscoverySource(name);
        // Trimming is safe because validate has rejected null and blank ids; the secret is secured
        // as given, untrimmed.
        discoverySource.setTenantId(tenantId.trim());
        discoverySource.setSubscriptionId(subscriptionId.trim());
        discoverySource.setClientId(clientId.trim());
        discoverySource.setClientSecret(secureStringService.secure(clientSecret));
        // Flushing sends the insert now, so a database failure throws before the audit entry is
        // written.
        discoverySource = repository.saveAndFlush(discoverySource);
        writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        return discoverySource;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public AzureResourceManagementDiscoverySource update(Long id, String tenantId, String subscriptionId, String clientId,
                                                         String clientSecret) {
        // A null id skips findById and is reported like an unknown id, through the
        // Validate.notNull below.
        AzureResourceManagementDiscoverySource discoverySource = id == null ? null : repository.findById(id).orElse(null);
        Validate.notNull(discoverySource, Messages.message("ds.all.err.id.notFound", DiscoverySourceType.ARM.name(), String.valueOf(id)));
        validate(tenantId, subscriptionId, clientId, clientSecret);
        List<String> messages = new ArrayList<>();
        String oldDescription = discoverySource.getObjectDescription();
        // Compared before the setters overwrite the fields. For example, a new client id with the
        // same tenant and subscription still yields one update message, even though the
        // description text stays the same.
        boolean changed = !discoverySource.getTenantId().equals(tenantId.trim()) || !discoverySource.getClientId().equals(clientId.trim())
                || !discoverySource.getSubscriptionId().equals(subscriptionId.trim());
        discoverySource.setTenantId(tenantId.trim());
        discoverySource.setSubscriptionId(subscriptionId.trim());
        discoverySource.setClientId(clientId.trim());
        if (changed) {
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }
        // The stored SecureString is replaced, and a secret message added, only when the newly
        // secured value is not equal to the stored one.
        SecureString secured = secureStringService.secure(clientSecret);
        if (!secured.equals(discoverySource.getClientSecret())) {
            discoverySource.setClientSecret(secured);
            messages.add(Messages.message("ds.arm.updated.secret", discoverySource.getName()));
        }
        // Audit entries are written only after the flush succeeds, in the order they were
        // collected.
        repository.flush();
        for (String message : messages) {
            writeToLog(message);
        }
        return discoverySource;
    }

    /**
     * Signs the application in to the tenant and reads the subscription with the token got.
     *
     * @throws IllegalArgumentException when a value is empty, the tenant refuses the application,
     *             the subscription cannot be read with it, or Azure cannot be reached in time
     */
    public void testConnection(String tenantId, String subscriptionId, String clientId, String clientSecret) {
        validate(tenantId, subscriptionId, clientId, clientSecret);
        // Dropping the trailing slash makes the scope end in "/.default" and gives the
        // subscription URL a single slash.
        String management = withoutTrailingSlash(managementEndpoint);
        try {
            // Each value is URL-encoded, so a secret containing & or = cannot split the form.
            String form = "grant_type=client_credentials"
                    + "&client_id=" + URLEncoder.encode(clientId.trim(), StandardCharsets.UTF_8)
                    + "&client_secret=" + URLEncoder.encode(clientSecret, StandardCharsets.UTF_8)
                    + "&scope=" + URLEncoder.encode(management + "/.default", StandardCharsets.UTF_8);
            HttpRequest tokenRequest = HttpRequest.newBuilder(URI.create(withoutTrailingSlash(loginEndpoint) + "/"
                            + URLEncoder.encode(tenantId.trim(), StandardCharsets.UTF_8) + "/oauth2/v2.0/token"))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form))
                    .build();
            HttpResponse<String> tokenResponse = httpClient.send(tokenRequest, HttpResponse.BodyHandlers.ofString());
            // readJson never throws, so an empty or non-JSON error body still gives a node to
            // probe.
            JsonNode token = readJson(tokenResponse.body());
            // A 200 reply without access_token also counts as refusal. The reason is
            // error_description, else error, else "HTTP" plus the status; for example, a 400
            // carrying only {"error":"invalid_client"} reports invalid_client.
            if (tokenResponse.statusCode() != 200 || !token.hasNonNull("access_token")) {
                String description = token.path("error_description").asText(token.path("error").asText("HTTP " + tokenResponse.statusCode()));
                logger.info("Azure tenant {} refused application {}: {}", tenantId, clientId, description);
                throw new IllegalArgumentException(Messages.message("ds.err.arm.auth", clientId, description));
            }

            // Runs only after a token was issued; the subscription id is encoded into the path.
            HttpRequest subscriptionRequest = HttpRequest.newBuilder(URI.create(management + "/subscriptions/"
                            + URLEncoder.encode(subscriptionId.trim(), StandardCharsets.UTF_8) + "?api-version=" + SUBSCRIPTIONS_API_VERSION))
                    .timeout(REQUEST_TIMEOUT)
                    .header("Authorization", "Bearer " + token.get("access_token").asText())
                    .GET()
                    .build();
            HttpResponse<String> subscriptionResponse = httpClient.send(subscriptionRequest, HttpResponse.BodyHandlers.ofString());
            // Any non-200 status means the subscription is unreadable. The reason is
            // error.message, else error.code, else "HTTP" plus the status, such as HTTP 404 for a
            // reply with no JSON error.
            if (subscriptionResponse.statusCode() != 200) {
                JsonNode error = readJson(subscriptionResponse.body()).path("error");
                String description = error.path("message").asText(error.path("code").asText("HTTP " + subscriptionResponse.statusCode()));
                logger.info("Azure subscription {} not readable: {}", subscriptionId, description);
                throw new IllegalArgumentException(Messages.message("ds.err.arm.subscription", subscriptionId, description));
            }
        } catch (IOException e) {
            // Also reached on HttpTimeoutException; for failures of either request, the message
            // names the configured login endpoint.
            logger.info("Test connection to Azure failed: {}", e.toString());
            throw new IllegalArgumentException(Messages.message("ds.err.arm.connection", loginEndpoint,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(Messages.message("ds.err.arm.connection", loginEndpoint, "interrupted"), e);
        }
    }

    private JsonNode readJson(String body) {
        try {
            // Null or empty text parses as {}, and unparsable text gives an empty object, so path
            // lookups fall back to their defaults.
            return objectMapper.readTree(body == null || body.isEmpty() ? "{}" : body);
        } catch (IOException e) {
            return objectMapper.createObjectNode();
        }
    }

    private static String withoutTrailingSlash(String url) {
        // Removes a single trailing slash only; a URL ending in // keeps one.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private void validate(String tenantId, String subscriptionId, String clientId, String clientSecret) {
        // Each id must contain a non-space character, while the secret only has to be non-null and
        // non-empty. The checks run in this order, so the message names the first failing value.
        Validate.isTrue(tenantId != null && !tenantId.trim().isEmpty(), Messages.message("ds.err.arm.tenant.empty"));
        Validate.isTrue(subscriptionId != null && !subscriptionId.trim().isEmpty(), Messages.message("ds.err.arm.subscription.empty"));
        Validate.isTrue(clientId != null && !clientId.trim().isEmpty(), Messages.message("ds.err.arm.client.empty"));
        Validate.notEmpty(clientSecret, Messages.message("ds.err.arm.secret.empty"));
    }

    private void writeToLog(String message) {
        // Audit-level entry attributed to the user that AuthorizationService reports as logged in.
        logService.log(LogLevel.AUDIT, message, null, authorizationService.readLoggedInUser());
    }
}
