package com.branovia.rest;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Helpers of the REST controllers.
 */
@Component
public class RestUtils {

    private static final String ROOT = "/";

    public String urlDecode(String value) {
        if (value == null) {
            return null;
        }
        // Form decoding: "+" also becomes a space.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    /**
     * A "see other" redirect to the given path inside this web application. Only the path and
     * query of the target are kept, so a redirect never leaves the application; a target that is
     * not a path (or is empty) leads to the application's root.
     */
    public static ResponseEntity<String> redirectToAbsolutePathWithinWebapp(String target) {
        HttpHeaders headers = new HttpHeaders();
        // The target is taken inside the application, so the context path is prepended.
        headers.set(HttpHeaders.LOCATION, getContextPath() + toPathWithinWebapp(target));
        return new ResponseEntity<>(headers, HttpStatus.SEE_OTHER);
    }

    /**
     * The path and query of a URL or path; "/" when it has none or is not a plain absolute path.
     */
    public static String toPathWithinWebapp(String target) {
        if (target == null || target.isEmpty()) {
            return ROOT;
        }
        try {
            URI uri = new URI(target);
            String path = uri.getRawPath();
            if (path == null || !path.startsWith(ROOT) || path.startsWith("//")) {
                return ROOT;
            }
            // The raw forms keep the percent-encoding, so the path is not encoded twice.
            return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        } catch (URISyntaxException e) {
            return ROOT;
        }
    }

    private static String getContextPath() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest().getContextPath();
        }
        // Outside a request there is no context path to add.
        return "";
    }
}
