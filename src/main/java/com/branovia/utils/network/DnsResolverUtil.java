package com.branovia.utils.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Resolves host names, so that a host given by name and by address can be recognised as one.
 */
@Component
public class DnsResolverUtil {

    private static final Logger logger = LoggerFactory.getLogger(DnsResolverUtil.class);

    /**
     * The address of the host (IPv4 or IPv6 text); the host as given when it does not resolve (an
     * address stays as it is). A ":port" after the host is kept.
     */
    public String resolveIp(String host) {
        if (host == null || host.trim().isEmpty()) {
            return host;
        }
        String name = host.trim();
        String port = "";
        int colon = name.lastIndexOf(':');
        // Only a single colon after the first character is a port; IPv6 text has several colons
        // and is resolved whole.
        if (colon > 0 && name.indexOf(':') == colon) {
            port = name.substring(colon);
            name = name.substring(0, colon);
        }
        try {
            return InetAddress.getByName(name).getHostAddress() + port;
        } catch (UnknownHostException e) {
            logger.debug("Host {} does not resolve", name);
            // The input as given, untrimmed and with its port.
            return host;
        }
    }
}
