/*
 * Stores WSUS discovery sources and probes a host for a WSUS server. create and update both reject
 * a blank host and store it trimmed. Each flushes within the transaction and writes an audit
 * entry; update writes one only when the trimmed host differs. test builds the client web service
 * address and turns a bad address, a non-200 answer, an I/O error or an interruption into an
 * IllegalArgumentException.
 */
package com.branovia.management.discovery.wsus.services;

import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.management.discovery.wsus.entities.WsusDiscoverySource;
import com.branovia.management.discovery.wsus.repositories.WsusDiscoverySourceRepository;
import com.branovia.model.shared.DiscoverySourceType;
import com.branovia.model.shared.LogLevel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and changes WSUS discovery sources and checks that a WSUS server answers at the host:
 * its client web service (the one Windows computers report to) must describe itself at
 * http://host:8530/ClientWebService/client.asmx?wsdl (the host may name another port).
 */
@Service
public class WsusDiscoverySourceService {

    private static final Logger logger = LoggerFactory.getLogger(WsusDiscoverySourceService.class);

    private static final int WSUS_PORT = 8530;
    private static final String CLIENT_WEB_SERVICE = "/ClientWebService/client.asmx?wsdl";
    /**
     * The connect timeout is set once on the shared client. REQUEST_TIMEOUT is set on each request
     * and limits the wait for the answer.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    @Autowired
    private WsusDiscoverySourceRepository repository;
    @Autowired
    private LogService logService;
    @Autowired
    private AuthorizationService authorizationService;

    /**
     * One client is built once and reused by every test call; java.net.http.HttpClient can be
     * shared between threads.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public WsusDiscoverySource create(String name, String host) {
        Validate.notEmpty(name, Messages.message("ds.all.err.name.empty"));
        validateHost(host);
        WsusDiscoverySource discoverySource = new WsusDiscoverySource(name);
        // The host is stored trimmed, so ' wsus1 ' is saved as 'wsus1'. validateHost has already
        // rejected null and blank input.
        discoverySource.setHost(host.trim());
        // saveAndFlush writes the row at once, so the generated id is set before the audit entry
        // is written.
        discoverySource = repository.saveAndFlush(discoverySource);
        writeToLog(Messages.message("ds.all.created", discoverySource.getObjectDescription()));
        return discoverySource;
    }

    @PreAuthorize("hasAuthority('MANAGE_DISCOVERY_SOURCE')")
    @Transactional
    public WsusDiscoverySource update(Long id, String host) {
        // A null id is handled like an unknown one rather than passed to findById, which rejects
        // null.
        WsusDiscoverySource discoverySource = id == null ? null : repository.findById(id).orElse(null);
        Validate.notNull(discoverySource, Messages.message("ds.all.err.id.notFound", DiscoverySourceType.WSUS.name(), String.valueOf(id)));
        validateHost(host);
        // Compares against the trimmed input. A host that differs only in surrounding spaces
        // counts as unchanged, so nothing is flushed or logged.
        if (!discoverySource.getHost().equals(host.trim())) {
            // Captured before setHost, so the audit message can show both the old and the new
            // description.
            String oldDescription = discoverySource.getObjectDescription();
            discoverySource.setHost(host.trim());
            repository.flush();
            writeToLog(Messages.message("ds.all.updated", oldDescription, discoverySource.getObjectDescription()));
        }
        return discoverySource;
    }

    /**
     * Asks the WSUS client web service of the host to describe itself.
     *
     * @throws IllegalArgumentException when the host is empty, or no WSUS server answers there in
     *             time
     */
    public void test(String host) {
        validateHost(host);
        String address = host.trim();
        URI uri;
        try {
            uri = URI.create("http://" + address + (hasPort(address) ? "" : ":" + WSUS_PORT) + CLIENT_WEB_SERVICE);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(Messages.message("ds.err.wsus.connection", address, e.getMessage()), e);
        }
        try {
            // The body is discarded and only the status code counts. Only 200 passes, so an error
            // page or an unfollowed redirect fails the test.
            HttpResponse<Void> response = httpClient.send(HttpRequest.newBuilder(uri).timeout(REQUEST_TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() != 200) {
                logger.info("WSUS test of {} answered HTTP {}", uri, response.statusCode());
                throw new IllegalArgumentException(Messages.message("ds.err.wsus.connection", address, "HTTP " + response.statusCode()));
            }
        } catch (IOException e) {
            logger.info("WSUS test of {} failed: {}", uri, e.toString());
            throw new IllegalArgumentException(Messages.message("ds.err.wsus.connection", address,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into the same
            // IllegalArgumentException.
            Thread.currentThread().interrupt();
            throw new IllegalArgumentException(Messages.message("ds.err.wsus.connection", address, "interrupted"), e);
        }
    }

    /**
     * True only for exactly one colon that is not the first character. 'wsus1:8531' has a port;
     * 'wsus1', ':8531' and 'fe80::1' do not, so ':8530' is appended to them.
     */
    private static boolean hasPort(String host) {
        int colon = host.lastIndexOf(':');
        return colon > 0 && host.indexOf(':') == colon;
    }

    private void validateHost(String host) {
        // Blank means null, empty or only whitespace; Validate.isTrue then throws an
        // IllegalArgumentException with the localized message.
        Validate.isTrue(host != null && !host.trim().isEmpty(), Messages.message("ds.err.wsus.host.empty"));
    }

    private void writeToLog(String message) {
        logService.log(LogLevel.AUDIT, message, null, authorizationService.readLoggedInUser());
    }
}
