/*
 * Stand-in for a vCenter server: a small HTTPS endpoint at https://HOST:PORT/sdk that answers the
 * vim25 SOAP calls the project's vCenter client (yavijava) makes: RetrieveServiceContent, Login,
 * Logout, RetrieveProperties(Ex) over the inventory (with traversal specs), CreateFilter,
 * WaitForUpdatesEx, DestroyPropertyFilter, FindByUuid and CurrentTime. Its inventory (the account
 * that may log in, the ESX hosts and the virtual machines) comes from a JSON file, e.g.
 * stubs/vcenter-inventory.json, read again on every request: editing the file changes what the
 * stand-in reports, and a machine removed from it is reported as gone at the next WaitForUpdatesEx.
 * A wrong user name or password is refused with InvalidLogin, calls without a session with
 * NotAuthenticated. The certificate is a self-signed one made at start (with the JDK's keytool).
 *
 * Start on its own (after mvn compile): mvn -q exec:java
 *   -Dexec.mainClass=com.branovia.management.discovery.standin.VCenterStandIn
 *   -Dexec.args="stubs/vcenter-inventory.json 8989"
 * then use 127.0.0.1:8989 as the vCenter's host. Tests start it with VCenterStandIn.start(file, 0).
 */
package com.branovia.management.discovery.standin;

import com.branovia.management.discovery.standin.VCenterInventory.ManagedObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.ObjectUpdateKind;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyChangeOp;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VirtualMachineConfigInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Accepts each SOAP request on /sdk, ties it to a session by cookie, takes the first element of
 * the body as the operation and dispatches it, building answers from a fresh read of the inventory
 * file. Retrieval walks traversal specs from the start objects and collects the requested
 * properties. Filters keep their last collected state per session, and WaitForUpdatesEx polls the
 * file, comparing serialized values to report enter, modify and leave updates. Unlike a vCenter,
 * it answers only the operations in its dispatch switch and answers any other with NotSupported.
 */
public final class VCenterStandIn {

    private static final String SESSION_COOKIE = "vmware_soap_session";
    private static final String KEYSTORE_PASSWORD = "stand-in";

    private final Path inventoryFile;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * A client session: whether it has logged in, and its property filters with what they last
     * reported.
     */
    private static final class Session {
        private String userName;
        private int version;
        private int filterCount;
        private final Map<String, Filter> filters = new LinkedHashMap<>();
    }

    private static final class Filter {
        private final ManagedObjectReference mor;
        private final PropertyFilterSpec spec;
        private Map<String, Map<String, Object>> reported;

        Filter(ManagedObjectReference mor, PropertyFilterSpec spec) {
            this.mor = mor;
            this.spec = spec;
        }
    }

    private VCenterStandIn(Path inventoryFile, int port) throws Exception {
        this.inventoryFile = inventoryFile;
        VCenterInventory.read(inventoryFile);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.setExecutor(executor);
        server.createContext("/sdk", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1 (port 0: any free port).
     */
    public static VCenterStandIn start(Path inventoryFile, int port) throws Exception {
        return new VCenterStandIn(inventoryFile, port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The host to give a vCenter discovery source: 127.0.0.1:PORT.
     */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/vcenter-inventory.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8989;
        VCenterStandIn standIn = start(file, port);
        System.out.println("vCenter stand-in answering at https://" + standIn.getHost() + "/sdk (inventory " + file.toAbsolutePath() + ")");
    }

    private static SSLContext selfSignedContext() throws Exception {
        Path dir = Files.createTempDirectory("vcenter-stand-in");
        Path keystore = dir.resolve("stand-in.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException("keytool could not make the stand-in's certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        Files.delete(keystore);
        Files.delete(dir);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        String sessionId = sessionIdOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, new Session());
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=\"" + sessionId + "\"; Path=/; HttpOnly");
        }
        int status = 200;
        String body;
        try {
            Element operation = operationOf(exchange.getRequestBody());
            body = dispatch(sessionId, operation);
        } catch (Fault fault) {
            status = 500;
            body = VimXml.fault(fault.type, fault.getMessage());
        } catch (Exception e) {
            status = 500;
            body = VimXml.fault("SystemError", String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sessionIdOf(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String cookie = part.trim();
            if (cookie.startsWith(SESSION_COOKIE + "=")) {
                return cookie.substring(SESSION_COOKIE.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static Element operationOf(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
        Element body = VimXml.child(envelope, "Body");
        for (org.w3c.dom.Node node = body.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        throw new Fault("InvalidRequest", "No operation in the request");
    }

    private String dispatch(String sessionId, Element request) throws Exception {
        String operation = request.getLocalName();
        Session session = sessions.get(sessionId);
        switch (operation) {
            case "RetrieveServiceContent":
                return VimXml.response(operation, ServiceContent.class, serviceContent());
            case "CurrentTime":
                return VimXml.response(operation, Calendar.class, Calendar.getInstance());
            case "Login":
                // The locale the client sends is ignored; the session always reports en.
                return VimXml.response(operation, UserSession.class, login(session, VimXml.text(request, "userName"),
                        VimXml.text(request, "password")));
            default:
                break;
        }
        if (session.userName == null) {
            throw new Fault("NotAuthenticated", "The session is not authenticated.");
        }
        VCenterInventory inventory = VCenterInventory.read(inventoryFile);
        synchronized (session) {
            switch (operation) {
                case "Logout":
                    sessions.remove(sessionId);
                    return VimXml.response(operation, Void.class, null);
                case "RetrieveProperties":
                    return VimXml.response(operation, ObjectContent[].class, retrieve(inventory, request));
                // All matching objects come back in one result with no token, and maxObjects is
                // ignored, so ContinueRetrievePropertiesEx is never needed and would be answered
                // NotSupported.
                case "RetrievePropertiesEx": {
                    ObjectContent[] contents = retrieve(inventory, request);
                    RetrieveResult result = null;
                    if (contents.length > 0) {
                        result = new RetrieveResult();
                        result.setObjects(contents);
                    }
                    return VimXml.response(operation, RetrieveResult.class, result);
                }
                case "CreateFilter": {
                    ManagedObjectReference mor = VCenterInventory.mor("PropertyFilter", "session[" + sessionId + "]" + (++session.filterCount));
                    // The partialUpdates argument of CreateFilter is ignored.
                    session.filters.put(mor.getVal(), new Filter(mor, VimXml.filterSpec(VimXml.child(request, "spec"))));
                    return VimXml.response(operation, ManagedObjectReference.class, mor);
                }
                case "DestroyPropertyFilter": {
                    ManagedObjectReference mor = VimXml.mor(VimXml.child(request, "_this"));
                    session.filters.remove(mor.getVal());
                    return VimXml.response(operation, Void.class, null);
                }
                case "WaitForUpdatesEx":
                case "CheckForUpdates":
                    return VimXml.response(operation, UpdateSet.class, waitForUpdates(session, request));
                case "FindByUuid":
                    return VimXml.response(operation, ManagedObjectReference.class, findByUuid(inventory, request));
                default:
                    throw new Fault("NotSupported", "The stand-in does not answer " + operation);
            }
        }
    }

    /**
     * Only the root folder, property collector, session manager and search index are set, with
     * fixed AboutInfo; a vCenter's ServiceContent also names its view, event, task and other
     * managers, which stay null here.
     */
    private static ServiceContent serviceContent() {
        ServiceContent content = new ServiceContent();
        content.setRootFolder(VCenterInventory.ROOT_FOLDER);
        content.setPropertyCollector(VCenterInventory.mor("PropertyCollector", "propertyCollector"));
        content.setSessionManager(VCenterInventory.mor("SessionManager", "SessionManager"));
        content.setSearchIndex(VCenterInventory.mor("SearchIndex", "SearchIndex"));
        AboutInfo about = new AboutInfo();
        about.setName("vCenter stand-in");
        about.setFullName("vCenter stand-in 6.7.0");
        about.setVendor("stand-in");
        about.setVersion("6.7.0");
        about.setBuild("1");
        about.setOsType("linux-x64");
        about.setApiType("VirtualCenter");
        about.setApiVersion("6.7");
        about.setInstanceUuid("00000000-0000-0000-0000-000000000001");
        content.setAbout(about);
        return content;
    }

    private UserSession login(Session session, String userName, String password) throws Exception {
        if (!VCenterInventory.read(inventoryFile).accepts(userName, password)) {
            throw new Fault("InvalidLogin", "Cannot complete login due to an incorrect user name or password.");
        }
        session.userName = userName;
        UserSession userSession = new UserSession();
        userSession.setKey(UUID.randomUUID().toString());
        userSession.setUserName(userName);
        userSession.setFullName(userName);
        userSession.setLocale("en");
        userSession.setMessageLocale("en");
        return userSession;
    }

    /**
     * Only virtual machines are searched, and the datacenter and vmSearch arguments are ignored,
     * whereas a vCenter with vmSearch false looks for hosts.
     */
    private static ManagedObjectReference findByUuid(VCenterInventory inventory, Element request) {
        String uuid = VimXml.text(request, "uuid");
        boolean instanceUuid = Boolean.parseBoolean(VimXml.text(request, "instanceUuid"));
        for (ManagedObject object : inventory.all()) {
            if ("VirtualMachine".equals(object.mor.getType())) {
                VirtualMachineConfigInfo config = (VirtualMachineConfigInfo) object.properties.get("config");
                String candidate = instanceUuid ? config.getInstanceUuid() : config.getUuid();
                if (uuid != null && uuid.equalsIgnoreCase(candidate)) {
                    return object.mor;
                }
            }
        }
        return null;
    }

    // ---- property collector

    private static ObjectContent[] retrieve(VCenterInventory inventory, Element request) throws Fault {
        List<ObjectContent> contents = new ArrayList<>();
        for (Element specSet : VimXml.children(request, "specSet")) {
            for (Map.Entry<String, Map<String, Object>> entry : collect(inventory, VimXml.filterSpec(specSet)).entrySet()) {
                ObjectContent content = new ObjectContent();
                content.setObj(inventory.get(morOf(entry.getKey())).mor);
                List<DynamicProperty> properties = new ArrayList<>();
                for (Map.Entry<String, Object> property : entry.getValue().entrySet()) {
                    DynamicProperty dynamicProperty = new DynamicProperty();
                    dynamicProperty.setName(property.getKey());
                    dynamicProperty.setVal(VCenterInventory.reported(property.getValue()));
                    properties.add(dynamicProperty);
                }
                content.setPropSet(properties.isEmpty() ? null : properties.toArray(new DynamicProperty[0]));
                contents.add(content);
            }
        }
        return contents.toArray(new ObjectContent[0]);
    }

    /**
     * The objects the filter covers (in the order reached) with the values of the properties it
     * asks for that are set.
     */
    private static Map<String, Map<String, Object>> collect(VCenterInventory inventory, PropertyFilterSpec spec) throws Fault {
        Map<String, TraversalSpec> named = new HashMap<>();
        for (ObjectSpec objectSpec : spec.getObjectSet()) {
            nameTraversals(objectSpec.getSelectSet(), named);
        }
        Set<String> reached = new java.util.LinkedHashSet<>();
        for (ObjectSpec objectSpec : spec.getObjectSet()) {
            ManagedObject start = inventory.get(objectSpec.getObj());
            if (start == null) {
                throw new Fault("ManagedObjectNotFound", "The object " + objectSpec.getObj() + " has already been deleted or has not been completely created");
            }
            traverse(inventory, start, objectSpec.getSelectSet(), !Boolean.TRUE.equals(objectSpec.getSkip()), named, reached, new HashSet<>());
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (String key : reached) {
            ManagedObject object = inventory.get(morOf(key));
            Map<String, Object> values = null;
            for (PropertySpec propertySpec : spec.getPropSet()) {
                if (!VCenterInventory.isA(object.mor.getType(), propertySpec.getType())) {
                    continue;
                }
                if (values == null) {
                    values = new LinkedHashMap<>();
                }
                String[] paths = Boolean.TRUE.equals(propertySpec.getAll()) || propertySpec.getPathSet() == null
                        ? (Boolean.TRUE.equals(propertySpec.getAll()) ? object.properties.keySet().toArray(new String[0]) : new String[0])
                        : propertySpec.getPathSet();
                for (String path : paths) {
                    Object value = VCenterInventory.valueAt(object, path);
                    if (value != null) {
                        values.put(path, value);
                    }
                }
            }
            if (values != null) {
                result.put(key, values);
            }
        }
        return result;
    }

    private static void nameTraversals(SelectionSpec[] selections, Map<String, TraversalSpec> named) {
        if (selections == null) {
            return;
        }
        for (SelectionSpec selection : selections) {
            if (selection instanceof TraversalSpec) {
                TraversalSpec traversal = (TraversalSpec) selection;
                if (traversal.getName() != null && !named.containsKey(traversal.getName())) {
                    named.put(traversal.getName(), traversal);
                    nameTraversals(traversal.getSelectSet(), named);
                } else if (traversal.getName() == null) {
                    nameTraversals(traversal.getSelectSet(), named);
                }
            }
        }
    }

    private static void traverse(VCenterInventory inventory, ManagedObject object, SelectionSpec[] selections, boolean include,
                                 Map<String, TraversalSpec> named, Set<String> reached, Set<String> followed) {
        if (include) {
            reached.add(object.key());
        }
        if (selections == null) {
            return;
        }
        for (SelectionSpec selection : selections) {
            TraversalSpec traversal = selection instanceof TraversalSpec ? (TraversalSpec) selection : named.get(selection.getName());
            if (traversal == null || !VCenterInventory.isA(object.mor.getType(), traversal.getType())) {
                continue;
            }
            if (!followed.add(object.key() + "|" + System.identityHashCode(traversal))) {
                continue;
            }
            for (ManagedObject next : inventory.follow(object, traversal.getPath())) {
                traverse(inventory, next, traversal.getSelectSet(), !Boolean.TRUE.equals(traversal.getSkip()), named, reached, followed);
            }
        }
    }

    private UpdateSet waitForUpdates(Session session, Element request) throws Exception {
        String version = VimXml.text(request, "version");
        Element options = VimXml.child(request, "options");
        String maxWait = options == null ? null : VimXml.text(options, "maxWaitSeconds");
        // An unset maxWaitSeconds means no wait at all here, whereas in vim25 it means waiting
        // without limit; maxObjectUpdates is ignored and results are never truncated.
        long waitUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxWait == null ? 0 : Long.parseLong(maxWait));
        if (version != null && !version.isEmpty() && !version.equals(String.valueOf(session.version))) {
            throw new Fault("InvalidCollectorVersion", "The version " + version + " is not the collector's current one.");
        }
        boolean fromStart = version == null || version.isEmpty();
        while (true) {
            VCenterInventory inventory = VCenterInventory.read(inventoryFile);
            List<PropertyFilterUpdate> filterUpdates = new ArrayList<>();
            for (Filter filter : session.filters.values()) {
                Map<String, Map<String, Object>> current = collect(inventory, filter.spec);
                List<ObjectUpdate> objectUpdates = changes(fromStart ? null : filter.reported, current);
                filter.reported = current;
                if (!objectUpdates.isEmpty()) {
                    PropertyFilterUpdate filterUpdate = new PropertyFilterUpdate();
                    filterUpdate.setFilter(filter.mor);
                    filterUpdate.setObjectSet(objectUpdates.toArray(new ObjectUpdate[0]));
                    filterUpdates.add(filterUpdate);
                }
            }
            if (!filterUpdates.isEmpty() || fromStart) {
                session.version++;
                UpdateSet updateSet = new UpdateSet();
                updateSet.setVersion(String.valueOf(session.version));
                updateSet.setFilterSet(filterUpdates.isEmpty() ? null : filterUpdates.toArray(new PropertyFilterUpdate[0]));
                updateSet.setTruncated(Boolean.FALSE);
                return updateSet;
            }
            if (System.currentTimeMillis() >= waitUntil) {
                return null;
            }
            Thread.sleep(250);
        }
    }

    /**
     * What changed from the reported state to the current one; everything enters when nothing
     * was reported yet.
     */
    private static List<ObjectUpdate> changes(Map<String, Map<String, Object>> reported, Map<String, Map<String, Object>> current) {
        List<ObjectUpdate> updates = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : current.entrySet()) {
            Map<String, Object> before = reported == null ? null : reported.get(entry.getKey());
            List<PropertyChange> changeSet = new ArrayList<>();
            for (Map.Entry<String, Object> property : entry.getValue().entrySet()) {
                Object old = before == null ? null : before.get(property.getKey());
                if (old == null || !VimXml.toXml(old).equals(VimXml.toXml(property.getValue()))) {
                    changeSet.add(change(property.getKey(), property.getValue()));
                }
            }
            if (before != null) {
                for (String property : before.keySet()) {
                    if (!entry.getValue().containsKey(property)) {
                        changeSet.add(change(property, null));
                    }
                }
            }
            if (before == null || !changeSet.isEmpty()) {
                ObjectUpdate update = new ObjectUpdate();
                update.setKind(before == null ? ObjectUpdateKind.enter : ObjectUpdateKind.modify);
                update.setObj(morOf(entry.getKey()));
                update.setChangeSet(changeSet.toArray(new PropertyChange[0]));
                updates.add(update);
            }
        }
        if (reported != null) {
            for (String key : reported.keySet()) {
                if (!current.containsKey(key)) {
                    ObjectUpdate update = new ObjectUpdate();
                    update.setKind(ObjectUpdateKind.leave);
                    update.setObj(morOf(key));
                    updates.add(update);
                }
            }
        }
        return updates;
    }

    private static PropertyChange change(String name, Object value) {
        PropertyChange change = new PropertyChange();
        change.setName(name);
        change.setOp(PropertyChangeOp.assign);
        change.setVal(value == null ? null : VCenterInventory.reported(value));
        return change;
    }

    private static ManagedObjectReference morOf(String key) {
        int colon = key.indexOf(':');
        return VCenterInventory.mor(key.substring(0, colon), key.substring(colon + 1));
    }

    /**
     * A vim25 fault to answer with.
     */
    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        private final String type;

        Fault(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
