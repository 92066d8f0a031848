/*
 * Builds, signs and sends one GET request per call to the EC2 query API. call merges the action
 * and API version into a sorted parameter map and encodes it as the canonical query. It hashes a
 * canonical request built from the path, that query, the host and x-amz-date headers and an
 * empty-body hash. It signs that with a key chained through date, region and service, then sends
 * exactly the signed query string. The reply, whatever its status, becomes an Ec2Response, whose
 * error fields are pulled out of the XML with regular expressions.
 */
package com.branovia.management.discovery.amazon.services;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calls the EC2 query API (an action with its parameters, answered in XML), each request signed
 * with the access key pair (Signature Version 4).
 */
class Ec2QueryClient {

    private static final String API_VERSION = "2016-11-15";
    private static final String SERVICE = "ec2";
    /**
     * The connect timeout is set on the shared HttpClient and the request timeout on each request;
     * running past the latter throws HttpTimeoutException, an IOException.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Each pattern takes only the first element of its name, and only text without nested markup;
     * nothing else in the XML is parsed.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("<Code>([^<]*)</Code>");
    private static final Pattern ERROR_MESSAGE = Pattern.compile("<Message>([^<]*)</Message>");

    private final URI endpoint;
    private final String region;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    Ec2QueryClient(String endpoint, String region) {
        // Adds a trailing slash, so an endpoint with path /api is signed and requested as /api/.
        this.endpoint = URI.create(endpoint.endsWith("/") ? endpoint : endpoint + "/");
        this.region = region;
    }

    URI getEndpoint() {
        return endpoint;
    }

    /**
     * Runs the action; the answer of EC2, whatever its status.
     */
    Ec2Response call(String action, Map<String, String> parameters, String accessKey, String secretKey)
            throws IOException, InterruptedException {
        // Copied into a TreeMap so parameters come out sorted by name, as the canonical query
        // needs. Action and Version are put afterwards, so they replace caller entries of the same
        // name.
        Map<String, String> query = new TreeMap<>(parameters);
        query.put("Action", action);
        query.put("Version", API_VERSION);
        StringBuilder canonicalQuery = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (canonicalQuery.length() > 0) {
                canonicalQuery.append('&');
            }
            canonicalQuery.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        // Read once so that the timestamp header and the date in the scope always agree.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String amzDate = now.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'"));
        // BASIC_ISO_DATE appends the offset, Z for UTC; keeping the first eight characters leaves
        // only year, month and day.
        String date = now.format(DateTimeFormatter.BASIC_ISO_DATE).substring(0, 8);
        // The port is added only when the endpoint names one explicitly.
        String host = endpoint.getHost() + (endpoint.getPort() != -1 ? ":" + endpoint.getPort() : "");
        String path = endpoint.getRawPath() == null || endpoint.getRawPath().isEmpty() ? "/" : endpoint.getRawPath();

        // The signed headers appear lowercase and sorted, and the last line is the hash of the
        // empty GET body.
        String canonicalRequest = "GET\n" + path + "\n" + canonicalQuery + "\n"
                + "host:" + host + "\n" + "x-amz-date:" + amzDate + "\n\n"
                + "host;x-amz-date\n" + hex(sha256(new byte[0]));
        String scope = date + "/" + region + "/" + SERVICE + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        // The signing key is the HMAC of the date keyed by "AWS4" plus the secret. Each result
        // then keys the HMAC of region, service and aws4_request in turn, and this order matters.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region);
        key = hmac(key, SERVICE);
        key = hmac(key, "aws4_request");
        String signature = hex(hmac(key, stringToSign));

        // The query appended here is the same encoded string that was signed, so the server
        // rebuilds the same canonical request.
        HttpRequest request = HttpRequest.newBuilder(endpoint.resolve(path + "?" + canonicalQuery))
                .timeout(REQUEST_TIMEOUT)
                .header("X-Amz-Date", amzDate)
                .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope
                        + ", SignedHeaders=host;x-amz-date, Signature=" + signature)
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return new Ec2Response(response.statusCode(), response.body());
    }

    private static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        // Works on UTF-8 bytes: unreserved characters stay as they are and every other byte
        // becomes %XX in uppercase hex. For example, "a b" becomes a%20b and é becomes %C3%A9.
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask keeps a negative byte from printing as eight digits; for example, byte -1
            // prints ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * An answer of EC2: its HTTP status and XML body.
     */
    static final class Ec2Response {

        private final int status;
        private final String body;

        Ec2Response(int status, String body) {
            this.status = status;
            // A null body is stored as empty, so the matchers below never see null.
            this.body = body == null ? "" : body;
        }

        int getStatus() {
            return status;
        }

        boolean isOk() {
            return status == 200;
        }

        /**
         * The error code of a failed call (e.g. AuthFailure), or null.
         */
        String getErrorCode() {
            Matcher matcher = ERROR_CODE.matcher(body);
            return matcher.find() ? matcher.group(1) : null;
        }

        /**
         * The error message of a failed call, or the HTTP status when there is none.
         */
        String getErrorMessage() {
            Matcher matcher = ERROR_MESSAGE.matcher(body);
            // Example: a 503 reply without a Message element yields "HTTP 503".
            return matcher.find() ? matcher.group(1) : "HTTP " + status;
        }
    }
}
