/*
 * Starts an UnboundID in-memory LDAP server on a free loopback port and seeds it with a domain
 * entry, a Users container, three user entries and one group. Callers get an instance only through
 * start, read getPort to point a client at it, and call stop when done. Schema checking is off, so
 * the Active Directory object classes and attributes are stored as given.
 */
package com.branovia.vmanage.server.gwtrpc;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * An in-process directory that looks like the Active Directory domain corp.local: the bind
 * account Service (password service-pw), the user jdoe (jdoe-pw, member of the group Operators)
 * and the user asmith (asmith-pw, in no group), all under CN=Users.
 */
public final class CorpDirectory {

    public static final String BASE = "DC=corp,DC=local";
    public static final String USERS = "CN=Users," + BASE;
    public static final String SERVICE = "CN=Service," + USERS;
    public static final String JDOE = "CN=John Doe," + USERS;

    private final InMemoryDirectoryServer server;

    private CorpDirectory(InMemoryDirectoryServer server) {
        this.server = server;
    }

    public static CorpDirectory start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // A null schema turns off schema checking, so entries can use classes such as user and
        // group and attributes such as sAMAccountName without any schema defining them.
        config.setSchema(null);
        // Port 0 lets the system pick a free port on the loopback address, and the null argument
        // means no TLS; getPort reports the port that was picked.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parents are added before their children: the base, then Users, then the entries under
        // Users. The group comes after JDOE, so its member value names an entry that is already
        // present.
        server.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: corp");
        server.add("dn: " + USERS, "objectClass: top", "objectClass: container", "cn: Users");
        server.add("dn: " + SERVICE, "objectClass: top", "objectClass: person", "objectClass: user", "cn: Service",
                "sAMAccountName: service", "userPassword: service-pw");
        server.add("dn: " + JDOE, "objectClass: top", "objectClass: person", "objectClass: organizationalPerson", "objectClass: user",
                "cn: John Doe", "sAMAccountName: jdoe", "userPrincipalName: jdoe@corp.local", "displayName: John Doe", "userPassword: jdoe-pw");
        server.add("dn: CN=Alice Smith," + USERS, "objectClass: top", "objectClass: person", "objectClass: user",
                "cn: Alice Smith", "sAMAccountName: asmith", "userPrincipalName: asmith@corp.local", "userPassword: asmith-pw");
        server.add("dn: CN=Operators," + USERS, "objectClass: top", "objectClass: group", "cn: Operators",
                "sAMAccountName: Operators", "member: " + JDOE);
        // Listening starts only after every entry is added, so a client never sees a partly seeded
        // directory.
        server.startListening();
        return new CorpDirectory(server);
    }

    public int getPort() {
        return server.getListenPort();
    }

    /**
     * true also closes any client connections that are still open.
     */
    public void stop() {
        server.shutDown(true);
    }
}
