package com.branovia.vsphere;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where a vCenter (or ESX host) answers and the account to use: its host (name or address,
 * optionally with ":port"), a port given apart (null for the host's own or the HTTPS default)
 * and the user's name and password. Its web services answer at https://host[:port]/sdk.
 */
public final class VSphereServer {

    private final String host;
    private final Integer port;
    private final String userName;
    private final String password;

    private VSphereServer(String host, Integer port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public static VSphereServer create(String host, Integer port, String userName, String password) {
        return new VSphereServer(host == null ? null : host.trim(), port, userName, password);
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The URL of the server's web services.
     *
     * @throws MalformedURLException when the host is not a host name or address
     */
    public URL getUrl() throws MalformedURLException {
        return new URL("https://" + host + (port != null ? ":" + port : "") + "/sdk");
    }

    @Override
    public String toString() {
        return userName + "@" + host + (port != null ? ":" + port : "");
    }
}
