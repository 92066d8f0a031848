package com.branovia.worker.drivers.vsphere.client.impl;

import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.validator.routines.InetAddressValidator;
import org.springframework.stereotype.Component;

/**
 * Reads what the server keeps of a vCenter virtual machine beyond its plain properties.
 */
@Component
public class VmwareVirtualMachineUtil {

    /**
     * The addresses the guest reports, by which the machine is best reached: its primary address
     * first, then those of its network cards; IPv4 addresses before IPv6 ones; loopback,
     * link-local and unspecified addresses left out. Empty when the guest reports none (no
     * VMware Tools running).
     */
    public List<String> getPreferredIps(VirtualMachine virtualMachine) {
        GuestInfo guest = virtualMachine.getGuest();
        // With no guest info the result is an empty, modifiable list.
        if (guest == null) {
            return new ArrayList<>();
        }
        // The primary address may also be listed on a card. The set drops the repeat and keeps the
        // report order.
        Set<String> candidates = new LinkedHashSet<>();
        if (guest.getIpAddress() != null) {
            candidates.add(guest.getIpAddress());
        }
        GuestNicInfo[] nics = guest.getNet();
        if (nics != null) {
            for (GuestNicInfo nic : nics) {
                if (nic != null && nic.getIpAddress() != null) {
                    for (String ip : nic.getIpAddress()) {
                        candidates.add(ip);
                    }
                }
            }
        }
        InetAddressValidator validator = InetAddressValidator.getInstance();
        List<String> ipv4 = new ArrayList<>();
        List<String> ipv6 = new ArrayList<>();
        for (String candidate : candidates) {
            // Null entries fail both checks, and surrounding spaces are trimmed.
            String ip = candidate == null ? "" : candidate.trim();
            // Only literal addresses reach isUsable, so InetAddress.getByName parses them without
            // a DNS lookup.
            if (validator.isValidInet4Address(ip)) {
                if (isUsable(ip)) {
                    ipv4.add(ip);
                }
            } else if (validator.isValidInet6Address(ip) && isUsable(ip)) {
                ipv6.add(ip);
            }
        }
        // IPv4 first, each family in report order.
        List<String> preferred = new ArrayList<>(ipv4);
        preferred.addAll(ipv6);
        return preferred;
    }

    /**
     * The name as shown in vCenter: vCenter reports the characters '%', '/' and '\' of a name
     * (and some others) escaped as %xx, e.g. "my%2fvm" for "my/vm".
     */
    public String decodeVmName(String name) {
        if (name == null || name.indexOf('%') < 0) {
            return name;
        }
        // Decoding works on bytes, so escapes of a multi-byte UTF-8 character rebuild one
        // character. For example, "%c3%a9" gives "é".
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // An incomplete or non-hex escape, e.g. a trailing "%2" or "%zz", is copied through
            // unchanged.
            if (bytes[i] == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                // For example, %2f is 2*16 + 15 = 47, which is '/'.
                out.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        // Byte runs that are not valid UTF-8 come out as replacement characters.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }

    /**
     * An address that cannot be parsed counts as unusable.
     */
    private static boolean isUsable(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            return !address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isAnyLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
