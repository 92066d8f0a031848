/*
 * Creates, changes and connection-tests Amazon EC2 discovery sources; create and update require
 * MANAGE_DISCOVERY_SOURCE. Both write paths validate the keys, trim the access key, secure the
 * secret through SecureStringService and reduce the tags through tagsOf. They flush through the
 * repository and only then write audit entries for the logged-in user. testConnection signs its
 * request through one Ec2QueryClient, built at startup from the configured endpoint and region. It
 * turns validation, transport and refusal failures into an IllegalArgumentException with a
 * localized message.
 */
package com.branovia.management.discovery.amazon.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.amazon.entities.AmazonDiscoverySource;
import com.branovia.management.discovery.amazon.entities.TagsImportStrategy;
import com.branovia.management.discovery.amazon.repositories.AmazonDiscoverySourceRepository;
import com.branovia.management.securestrings.entities.SecureString;
import com.branovia.management.securestrings.services.SecureStringService;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and changes Amazon EC2 discovery sources and checks their access keys with EC2
 * (DescribeRegions, which any valid key pair may call).
 */
@Service
public class AmazonDiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(AmazonDiscoverySourceService.class);

    @Autowired
    private AmazonDiscoverySourceRepository repository;
    @Autowired
    private SecureStringService secureStringService;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;

    @Value("${branovia.discovery.aws-ec2-endpoint}")
    private String ec2Endpoint;
    @Value("${branovia.discovery.aws-region}")
    private String region;

    private Ec2QueryClient ec2;

    @PostConstruct
    public void init() {
        ec2 = new Ec2QueryClient(ec2Endpoint, region);
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public AmazonDiscoverySource create(String name, String accessKey, String secretKey, TagsImportStrategy tagsImportStrategy,
                                        List<String> specificTagsToImport) {
        // A null or empty name throws IllegalArgumentException before anything is saved; a name
        // made only of spaces passes.
        Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
        validateKeys(accessKey, secretKey);
        AmazonDiscoverySource discoverySource = new AmazonDiscoverySource(name);
        // Trimming cannot fail here because validateKeys has already rejected a null key; the
        // secret is secured as given, untrimmed.
        discoverySource.setAccessKey(accessKey.trim());
        discoverySource.setSecretKey(secureStringService.secure(secretKey));
        discoverySource.setTagsImportStrategy(tagsImportStrategy);
        discoverySource.setSpecificTagsToImport(tagsOf(tagsImportStrategy, specificTagsToImport));
        // Flushing sends the insert now, so a database failure throws before the audit entry below
        // is written.
        discoverySource = repository.saveAndFlush(discoverySource);
        writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        return discoverySource;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public AmazonDiscoverySource update(Long id, String accessKey, String secretKey, TagsImportStrategy tagsImportStrategy,
                                        List<String> specificTagsToImport) {
        // A null id skips findById and is reported like an unknown id, through the
        // Validate.notNull below.
        AmazonDiscoverySource discoverySource = id == null ? null : repository.findById(id).orElse(null);
        Validate.notNull(discoverySource, Messages.message("ds.all.err.id.notFound", DiscoverySourceType.AMAZON_EC2.name(), String.valueOf(id)));
        validateKeys(accessKey, secretKey);
        List<String> messages = new ArrayList<>();
        // Taken before the setters run. A new access key makes the description differ, which
        // yields one update message.
        String oldDescription = discoverySource.getObjectDescription();
        discoverySource.setAccessKey(accessKey.trim());
        discoverySource.setTagsImportStrategy(tagsImportStrategy);
        discoverySource.setSpecificTagsToImport(tagsOf(tagsImportStrategy, specificTagsToImport));
        if (!oldDescription.equals(discoverySource.getObjectDescription())) {
            messages.add(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }
        // The stored SecureString is replaced, and a secret key message added, only when the newly
        // secured value is not equal to the stored one.
        SecureString secured = secureStringService.secure(secretKey);
        if (!secured.equals(discoverySource.getSecretKey())) {
            discoverySource.setSecretKey(secured);
            messages.add(Messages.message("ds.amazon.updated.secretKey", discoverySource.getName()));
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
     * Asks EC2 for its regions with the key pair.
     *
     * @throws IllegalArgumentException when a key is empty, EC2 refuses the key pair or cannot be
     *             reached in time
     */
    public void testConnection(String accessKey, String secretKey) {
        validateKeys(accessKey, secretKey);
        Ec2QueryClient.Ec2Response response;
        try {
            // Signs with the trimmed access key, as it would be stored, and the secret exactly as
            // given.
            response = ec2.call("DescribeRegions", Collections.emptyMap(), accessKey.trim(), secretKey);
        } catch (IOException e) {
            logger.info("Test connection to Amazon EC2 at {} failed: {}", ec2.getEndpoint(), e.toString());
            throw new IllegalArgumentException(Messages.message("ds.err.amazon.connection", ec2.getEndpoint(),
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; setting it again
            // lets callers still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(Messages.message("ds.err.amazon.connection", ec2.getEndpoint(), "interrupted"), e);
        }
        if (!response.isOk()) {
            logger.info("Amazon EC2 refused access key {}: {} {}", accessKey, response.getErrorCode(), response.getErrorMessage());
            // 401 and 403 are reported as refused credentials naming the access key. Any other
            // non-200 status is reported as a connection failure with EC2's message, or "HTTP"
            // plus the status.
            if (response.getStatus() == 401 || response.getStatus() == 403) {
                throw new IllegalArgumentException(Messages.message("ds.err.amazon.auth", accessKey, response.getErrorMessage()));
            }
            throw new IllegalArgumentException(Messages.message("ds.err.amazon.connection", ec2.getEndpoint(), response.getErrorMessage()));
        }
    }

    /**
     * The access key must contain a non-space character; the secret key only has to be non-null
     * and non-empty.
     */
    private void validateKeys(String accessKey, String secretKey) {
        Validate.isTrue(accessKey != null && !accessKey.trim().isEmpty(), Messages.message("ds.err.amazon.accessKey.empty"));
        Validate.notEmpty(secretKey, Messages.message("ds.err.amazon.secretKey.empty"));
    }

    /**
     * The tags to import are kept only for the strategy that imports specific tags.
     */
    private static List<String> tagsOf(TagsImportStrategy strategy, List<String> tags) {
        // Always returns a new list and never null. Example: SPECIFIC with [" env ", "", null,
        // "team"] gives ["env", "team"], while ALL with the same tags gives []. Duplicates and
        // order are kept.
        List<String> result = new ArrayList<>();
        if (strategy == TagsImportStrategy.SPECIFIC && tags != null) {
            for (String tag : tags) {
                if (tag != null && !tag.trim().isEmpty()) {
                    result.add(tag.trim());
                }
            }
        }
        return result;
    }

    /**
     * Audit-level entry attributed to the user that AuthorizationService reports as logged in.
     */
    private void writeToLog(String message) {
        logService.log(LogLevel.AUDIT, message, null, authorizationService.readLoggedInUser());
    }
}
