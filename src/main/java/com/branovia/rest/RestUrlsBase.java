package com.branovia.rest;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.Activity;
import com.branovia.model.shared.AgentPackageName;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Builds the absolute URLs of the REST API's resources: the API's base URL (from the request being
 * served) followed by a path template whose {placeholders} are filled, in order, with the ids of
 * the given objects.
 */
public abstract class RestUrlsBase {

    /** Where the REST API is mapped inside the web application. */
    public static final String REST_API_PATH = "/rest/rest-api";

    /**
     * Activities appear in the API as tasks, so their ids carry this prefix.
     */
    private static final String TASK_ID_PREFIX = "activity_";

    /**
     * The REST API's URL: the current request's scheme, host and context path followed by the
     * API's path; the API's path alone outside of a request.
     */
    public static String getBaseUrl() {
        // Outside a request, for example on a background thread, there is nothing to take the host
        // from, so the URL is relative.
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ServletUriComponentsBuilder.fromContextPath(((ServletRequestAttributes) attributes).getRequest())
                    .path(REST_API_PATH).build().toUriString();
        }
        return REST_API_PATH;
    }

    public static String addBaseUrl(String path) {
        return getBaseUrl() + path;
    }

    /**
     * The URL of the template with each placeholder (a name, optionally followed by ":regex") replaced
     * by the REST id of the next object; a placeholder left without an object stays as it is. A null
     * object (a removed server, say) gives no URL.
     */
    protected static String makeUrl(String template, Object... objects) {
        // Checked before building, so a missing object yields null instead of a URL with one
        // segment filled wrongly.
        if (objects != null && Arrays.asList(objects).contains(null)) {
            return null;
        }
        StringBuilder path = new StringBuilder();
        int next = 0;
        int pos = 0;
        while (pos < template.length()) {
            int open = template.indexOf('{', pos);
            // A placeholder runs up to the first '}' after '{'. An unmatched '{' is copied as it
            // is.
            int close = open < 0 ? -1 : template.indexOf('}', open);
            // Extra objects are ignored. Placeholders without an object stay literal, e.g.
            // "/a/{x}/b/{y}" with one object gives "/a/7/b/{y}".
            if (close < 0 || next >= objects.length) {
                path.append(template.substring(pos));
                break;
            }
            path.append(template, pos, open);
            // Each id is encoded as one segment, so "a b/c" becomes "a%20b%2Fc" and cannot add
            // path levels.
            path.append(UriUtils.encodePathSegment(toRestId(objects[next++]), "UTF-8"));
            pos = close + 1;
        }
        return addBaseUrl(path.toString());
    }

    /**
     * An activity is known to the API as the task "activity_&lt;id&gt;", an agent by its
     * name-version id and a package name by the name; any other object by its getId().
     */
    private static String toRestId(Object object) {
        if (object instanceof String) {
            return (String) object;
        }
        if (object instanceof Activity) {
            return TASK_ID_PREFIX + ((Activity) object).getId();
        }
        if (object instanceof Agent) {
            return ((Agent) object).getId();
        }
        if (object instanceof AgentPackageName) {
            return ((AgentPackageName) object).getName();
        }
        try {
            // Needs a public getId(). A null id gives "null".
            Method getId = object.getClass().getMethod("getId");
            return String.valueOf(getId.invoke(object));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No REST id for " + object.getClass().getName(), e);
        }
    }
}
