/*
 * Stand-in for a WSUS server: a small HTTP endpoint answering what the project's WSUS discovery
 * sources ask to test their host: the description (WSDL) of the client web service at
 * /ClientWebService/client.asmx?wsdl. Anything else is not found.
 *
 * Start on its own (after mvn compile): mvn -q exec:java
 *   -Dexec.mainClass=com.branovia.management.discovery.standin.WsusStandIn -Dexec.args="8530"
 * then use 127.0.0.1 (or 127.0.0.1:PORT for another port) as the WSUS source's host. Tests start it
 * with start(0).
 */
package com.branovia.management.discovery.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class WsusStandIn {

    /**
     * Unlike the WSDL of a real WSUS server, this one has no types, messages, port types or
     * bindings, only the service name.
     */
    private static final String WSDL = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " targetNamespace=\"http://www.microsoft.com/SoftwareDistribution/Server/ClientWebService\">"
            + "<wsdl:service name=\"Client\"/></wsdl:definitions>";

    private final HttpServer server;

    private WsusStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WsusStandIn start(int port) throws IOException {
        return new WsusStandIn(port);
    }

    /**
     * The host to give a WSUS discovery source: 127.0.0.1:PORT.
     */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WsusStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8530);
        System.out.println("WSUS stand-in answering at http://" + standIn.getHost() + "/ClientWebService/client.asmx");
    }

    private void handle(HttpExchange exchange) throws IOException {
        boolean wsdl = "GET".equals(exchange.getRequestMethod())
                && "/ClientWebService/client.asmx".equalsIgnoreCase(exchange.getRequestURI().getPath())
                && "wsdl".equalsIgnoreCase(exchange.getRequestURI().getQuery());
        byte[] bytes = (wsdl ? WSDL : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", wsdl ? "text/xml; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(wsdl ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
