package com.branovia.utils.network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers.
 */
public final class NetUtils {

    private NetUtils() {
    }

    /**
     * An address of this machine that other hosts can reach: the first IPv4 address of an interface
     * that is up and not a loopback, link-local or virtual one; an IPv6 address of such an interface
     * when there is no IPv4 one; null when there is none.
     */
    public static InetAddress getLocalInetAddress() throws SocketException {
        InetAddress fallback = null;
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces other hosts cannot reach through are skipped whole.
            if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // The wildcard address is skipped as well.
                if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()) {
                    continue;
                }
                // An IPv4 address wins at once; only the first IPv6 address seen is kept as the
                // fallback.
                if (address instanceof Inet4Address) {
                    return address;
                }
                if (fallback == null) {
                    fallback = address;
                }
            }
        }
        return fallback;
    }
}
