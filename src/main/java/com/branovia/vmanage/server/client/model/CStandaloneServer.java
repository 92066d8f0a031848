/*
 * Holds what the user enters about one server added by hand, for transfer over GWT RPC or Java
 * serialization: host name, IP address, operating system as free text and as OsInfo, and the
 * credentials used to reach the server. It is a plain bean, so its setters store values unchecked
 * and any field stays null until it is set.
 */
package com.branovia.vmanage.server.client.model;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.branovia.model.shared.OsInfo;

import java.io.Serializable;

/**
 * A server added by hand, not found by a discovery source.
 */
public class CStandaloneServer implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String hostName;
    private String ipAddress;
    /**
     * Kept apart from osInfo; the two are set independently, and nothing here keeps them
     * consistent.
     */
    private String osFullName;
    private OsInfo osInfo;
    /**
     * The field is not transient, so the credentials are serialized along with the rest of the
     * object.
     */
    private CCredentials credentials;

    public CStandaloneServer() {
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOsFullName() {
        return osFullName;
    }

    public void setOsFullName(String osFullName) {
        this.osFullName = osFullName;
    }

    public OsInfo getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(OsInfo osInfo) {
        this.osInfo = osInfo;
    }

    public CCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(CCredentials credentials) {
        this.credentials = credentials;
    }
}
