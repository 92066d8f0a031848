/*
 * Stand-in for Amazon EC2: a small HTTP endpoint answering the EC2 query API call the project's
 * Amazon discovery sources make to test their access keys (DescribeRegions). It checks each
 * request's Signature Version 4 signature against the key pairs of its accounts file, e.g.
 * stubs/aws-accounts.json (read again on every request): an unknown access key is refused with
 * AuthFailure (401), a wrong secret key with SignatureDoesNotMatch (403).
 *
 * Start on its own (after mvn compile): mvn -q exec:java
 *   -Dexec.mainClass=com.branovia.management.discovery.standin.AmazonEc2StandIn
 *   -Dexec.args="stubs/aws-accounts.json 8990"
 * and point the server at it: branovia.discovery.aws-ec2-endpoint=http://127.0.0.1:8990
 * (environment: BRANOVIA_DISCOVERY_AWS_EC2_ENDPOINT). Tests start it with start(file, 0).
 */
package com.branovia.management.discovery.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AmazonEc2StandIn {

    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/([^,]+), SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

    private final Path accountsFile;
    private final HttpServer server;

    private AmazonEc2StandIn(Path accountsFile, int port) throws IOException {
        this.accountsFile = accountsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AmazonEc2StandIn start(Path accountsFile, int port) throws IOException {
        return new AmazonEc2StandIn(accountsFile, port);
    }

    /**
     * The endpoint to configure: http://127.0.0.1:PORT.
     */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/aws-accounts.json");
        AmazonEc2StandIn standIn = start(file, args.length > 1 ? Integer.parseInt(args[1]) : 8990);
        System.out.println("Amazon EC2 stand-in answering at " + standIn.getEndpoint() + " (accounts " + file.toAbsolutePath() + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new TreeMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher matcher = authorization == null ? null : AUTHORIZATION.matcher(authorization);
            // Only the Authorization-header form of Signature Version 4 is accepted. A request
            // signed through query-string parameters is refused here with AuthFailure, whereas EC2
            // accepts that form as well.
            if (matcher == null || !matcher.matches()) {
                send(exchange, 401, error("AuthFailure", "AWS was not able to validate the provided access credentials"));
                return;
            }
            String secretKey = secretKeyOf(matcher.group(1));
            if (secretKey == null) {
                send(exchange, 401, error("AuthFailure", "AWS was not able to validate the provided access credentials"));
                return;
            }
            // X-Amz-Date and the date and region in the credential scope are only fed into the
            // signature and never compared with the clock or the endpoint, so an old but
            // self-consistent signature passes here, while EC2 refuses requests whose timestamp is
            // too far from its own time.
            if (!matcher.group(4).equals(signature(exchange, query, matcher.group(2), matcher.group(3), secretKey))) {
                send(exchange, 403, error("SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided."
                        + " Check your AWS Secret Access Key and signing method."));
                return;
            }
            if (!"DescribeRegions".equals(query.get("Action"))) {
                send(exchange, 400, error("InvalidAction", "The action " + query.get("Action") + " is not valid for this web service."));
                return;
            }
            // The answer is always the same two regions, whatever the account and whatever
            // RegionName or filter parameters are sent, unlike EC2, which lists the regions of the
            // calling account.
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<DescribeRegionsResponse xmlns=\"http://ec2.amazonaws.com/doc/2016-11-15/\"><requestId>stand-in</requestId><regionInfo>"
                    + "<item><regionName>us-east-1</regionName><regionEndpoint>ec2.us-east-1.amazonaws.com</regionEndpoint></item>"
                    + "<item><regionName>eu-west-1</regionName><regionEndpoint>ec2.eu-west-1.amazonaws.com</regionEndpoint></item>"
                    + "</regionInfo></DescribeRegionsResponse>");
        } catch (Exception e) {
            send(exchange, 500, error("InternalError", String.valueOf(e)));
        }
    }

    private String secretKeyOf(String accessKey) throws IOException {
        JsonNode root = new ObjectMapper().readTree(accountsFile.toFile());
        for (JsonNode account : root.path("accounts")) {
            if (accessKey.equals(account.path("accessKey").asText())) {
                return account.path("secretKey").asText();
            }
        }
        return null;
    }

    private static String signature(HttpExchange exchange, Map<String, String> query, String scope, String signedHeaders,
                                    String secretKey) throws Exception {
        StringBuilder canonicalQuery = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (canonicalQuery.length() > 0) {
                canonicalQuery.append('&');
            }
            canonicalQuery.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (String header : signedHeaders.split(";")) {
            canonicalHeaders.append(header).append(':').append(exchange.getRequestHeaders().getFirst(header).trim()).append('\n');
        }
        // The payload hash is always that of an empty body, and parameters are taken only from the
        // URL query, so a request carrying its parameters in a POST form body fails here. EC2
        // hashes the actual body and reads Query API parameters from it.
        String canonicalRequest = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath() + "\n" + canonicalQuery + "\n"
                + canonicalHeaders + "\n" + signedHeaders + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]));
        String amzDate = exchange.getRequestHeaders().getFirst("X-Amz-Date");
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        String[] scopeParts = scope.split("/");
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), scopeParts[0]);
        for (int i = 1; i < scopeParts.length; i++) {
            key = hmac(key, scopeParts[i]);
        }
        return hex(hmac(key, stringToSign));
    }

    private static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String error(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response><Errors><Error><Code>" + code + "</Code><Message>" + message
                + "</Message></Error></Errors><RequestID>stand-in</RequestID></Response>";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
