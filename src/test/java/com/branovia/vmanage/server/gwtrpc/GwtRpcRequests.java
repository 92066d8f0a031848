/*
 * Builds MockMvc POST requests that carry GWT-RPC version 7 payloads, and writes the serialization
 * policy file the server side needs to accept them. rpc interns every string into a table whose
 * 1-based indexes the body refers to. It writes the module base, strong name, interface, method,
 * argument count, argument types and argument values, then sets the servlet path, path info and
 * include mapping for the dispatcher. Arg values are functions handed that same interning
 * function, so their strings join the same table. writePolicy writes the file once and caches its
 * path, and signature reads that file back to encode a type's signature.
 */
package com.branovia.vmanage.server.gwtrpc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.server.Base64Utils;
import com.google.gwt.user.server.rpc.SerializationPolicyLoader;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.MappingMatch;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.mock.web.MockHttpServletMapping;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * GWT-RPC requests as the compiled client sends them to services/gwtrpc/{name}, with a
 * serialization policy file for them. The policy the GWT compiler writes only exists after the
 * package phase, so this one is written into the test classpath's static resources (where the
 * test's servlet context finds it): it allows every GWT-shared class of the project, of the event
 * service, and the JRE types that RPC carries.
 */
public final class GwtRpcRequests {

    /**
     * Serves both as the last segment of the module base URL and as the directory under static/
     * that holds the policy file.
     */
    public static final String MODULE = "com.branovia.vmanage.server.ManagementServer";
    /**
     * Sent as the permutation header and the payload's strong name, and also used as the policy
     * file's base name, so a lookup by this strong name finds the file writePolicy writes.
     */
    static final String STRONG_NAME = "ServerSideTestPolicy";

    /**
     * Precomputed signature that aLong uses both as the declared parameter type and as the value's
     * type reference.
     */
    private static final String LONG_TYPE = "java.lang.Long/4227064769";

    /**
     * These are classpath directories, not package names; writePolicy scans each with classpath*:
     * so classes from every classpath root count.
     */
    private static final String[] SHARED_PACKAGES = { "com/branovia/vmanage/server/client", "com/branovia/model/shared",
            "com/branovia/vmanage/server/shared", "com/branovia/management/discovery/gwt/entities",
            "de/novanic/eventservice/client" };

    /**
     * Binary names, with $ for nested classes, as they appear in the policy file; each is written
     * as serializable.
     */
    private static final List<String> JRE_TYPES = Arrays.asList("java.lang.String", "java.lang.Boolean",
            "java.lang.Byte", "java.lang.Character", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.math.BigDecimal", "java.math.BigInteger", "java.util.Date",
            "java.sql.Date", "java.sql.Timestamp", "java.util.ArrayList", "java.util.LinkedList",
            "java.util.Arrays$ArrayList", "java.util.Collections$EmptyList", "java.util.Collections$EmptySet",
            "java.util.Collections$EmptyMap", "java.util.Collections$SingletonList", "java.util.HashMap",
            "java.util.LinkedHashMap", "java.util.TreeMap", "java.util.HashSet", "java.util.LinkedHashSet",
            "java.util.TreeSet", "java.lang.Throwable", "java.lang.Exception", "java.lang.RuntimeException",
            "java.lang.IllegalArgumentException", "java.lang.IllegalStateException", "java.lang.NullPointerException",
            "java.lang.StackTraceElement", "com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException",
            "com.google.gwt.user.client.rpc.RpcTokenException", "com.google.gwt.user.client.ui.SuggestOracle$Request",
            "com.google.gwt.user.client.ui.SuggestOracle$Response");

    /**
     * Null until the first rpc or signature call, then set once by writePolicy under the class
     * lock.
     */
    private static Path policy;

    private GwtRpcRequests() {
    }

    /**
     * An argument of a call: its declared type's signature and its value's tokens, the strings of
     * both taken from (and added to) the call's string table.
     */
    public interface Arg {
        /**
         * Declared parameter type, interned into the table and listed before any value.
         */
        String type();

        /**
         * strings maps a string to its 1-based table index and adds it if it is new; the result is
         * this argument's tokens joined by |.
         */
        String value(Function<String, Integer> strings);
    }

    public static Arg aLong(Long value) {
        // A null Long is written as 0, the null reference; otherwise the type index comes first,
        // then the value in GWT's Base64 long form.
        return arg(LONG_TYPE, strings -> value == null ? "0" : strings.apply(LONG_TYPE) + "|" + Base64Utils.toBase64(value));
    }

    /**
     * A SuggestOracle.Request; its fields go in name order (limit, query).
     */
    public static Arg suggestRequest(String query, int limit) {
        // Computed from the policy file, so this call may write that file first.
        String type = signature(SuggestOracle.Request.class);
        // After the instance's type index, the int limit goes inline as digits and the query goes
        // as its table index.
        return arg(type, strings -> strings.apply(type) + "|" + limit + "|" + strings.apply(query));
    }

    /**
     * An object whose serialized fields are all Strings, given in the order of their names.
     */
    public static Arg stringFields(Class<?> declaredType, Class<?> type, String... fields) {
        // type supplies the runtime signature written before the fields, while declaredType gives
        // the parameter type; the two may differ, for example a supertype and a concrete class.
        String signature = signature(type);
        return arg(declaredType.getName(), strings -> {
            // Each field is a string reference; a field whose text matches a string already in the
            // table reuses that index.
            StringBuilder value = new StringBuilder().append(strings.apply(signature));
            for (String field : fields) {
                value.append('|').append(strings.apply(field));
            }
            return value.toString();
        });
    }

    private static Arg arg(String type, Function<Function<String, Integer>, String> value) {
        return new Arg() {
            @Override
            public String type() {
                return type;
            }

            @Override
            public String value(Function<String, Integer> strings) {
                return value.apply(strings);
            }
        };
    }

    /**
     * A POST of the call of the service method with the given arguments, mapped through the
     * dispatcher's "/services/*" mapping.
     */
    public static MockHttpServletRequestBuilder call(String serviceName, Class<?> serviceInterface, String method, Arg... args) {
        // The default servlet path /services gives the URI /services/gwtrpc/{serviceName}.
        return call("/services", serviceName, serviceInterface, method, args);
    }

    /**
     * The call mapped through the dispatcher's mapping "servletPath/*".
     */
    public static MockHttpServletRequestBuilder call(String servletPath, String serviceName, Class<?> serviceInterface,
            String method, Arg... args) {
        // For example, servletPath /services and serviceName gwtService give
        // /services/gwtrpc/gwtService.
        return rpc(servletPath + "/gwtrpc/" + serviceName, servletPath, serviceInterface, method, args);
    }

    /**
     * The call to the URI, mapped through the dispatcher's mapping "servletPath/*".
     */
    public static MockHttpServletRequestBuilder rpc(String uri, String servletPath, Class<?> serviceInterface, String method,
            Arg... args) {
        // The policy file has to exist on disk before the server handles the request.
        writePolicy();
        List<String> strings = new ArrayList<>();
        // Interns a string and returns its 1-based position; repeated text gets back its first
        // index, so the table holds no duplicates.
        Function<String, Integer> index = string -> {
            if (!strings.contains(string)) {
                strings.add(string);
            }
            return strings.indexOf(string) + 1;
        };
        StringBuilder body = new StringBuilder();
        // Body order is module base URL, strong name, interface name, method name, then parameter
        // count.
        body.append(index.apply("http://localhost/" + MODULE + "/")).append('|').append(index.apply(STRONG_NAME))
                .append('|').append(index.apply(serviceInterface.getName())).append('|').append(index.apply(method))
                .append('|').append(args.length).append('|');
        // All parameter types come before any value.
        for (Arg arg : args) {
            body.append(index.apply(arg.type())).append('|');
        }
        for (Arg arg : args) {
            body.append(arg.value(index)).append('|');
        }
        // The header is version 7, flags 0, the table size and the table, then the body. It is
        // built last because the argument values add strings while the body is written. A call
        // with no arguments, such as getAllCredentials, has four strings, so the payload ends
        // |1|2|3|4|0|.
        String payload = "7|0|" + strings.size() + "|" + String.join("|", strings) + "|" + body;
        // The permutation and module base headers repeat values from the payload, and
        // text/x-gwt-rpc is the content type GWT's RPC servlet expects.
        return post(uri).contentType("text/x-gwt-rpc; charset=utf-8").header("X-GWT-Permutation", STRONG_NAME)
                .header("X-GWT-Module-Base", "http://localhost/" + MODULE + "/").content(payload)
                .with(request -> {
                    request.setServletPath(servletPath);
                    // Path info is the URI past the servlet path, such as /gwtrpc/gwtService for
                    // /services/gwtrpc/gwtService, or null when nothing is left.
                    request.setPathInfo(uri.length() > servletPath.length() ? uri.substring(servletPath.length()) : null);
                    request.setAttribute(RequestDispatcher.INCLUDE_MAPPING,
                            new MockHttpServletMapping("", servletPath + "/*", "dispatcherServlet", MappingMatch.PATH));
                    return request;
                });
    }

    private static String signature(Class<?> type) {
        // Reloads the policy on every call and lets GWT encode the signature against it.
        try (InputStream in = Files.newInputStream(writePolicy())) {
            return SerializabilityUtil.encodeSerializedInstanceReference(type, SerializationPolicyLoader.loadFromStream(in, null));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ParseException e) {
            // A policy file that cannot be parsed is a setup error, so it surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * synchronized, so concurrent first callers write the file only once; later calls return the
     * cached path.
     */
    private static synchronized Path writePolicy() {
        if (policy != null) {
            return policy;
        }
        try {
            List<String> lines = new ArrayList<>();
            for (String type : JRE_TYPES) {
                // Each line is a binary class name followed by true, marking it serializable.
                lines.add(type + ", true");
            }
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // Reads class names from the bytecode, so no resource path has to be turned into a
            // class name.
            MetadataReaderFactory readers = new CachingMetadataReaderFactory(resolver);
            for (String pkg : SHARED_PACKAGES) {
                for (Resource resource : resolver.getResources("classpath*:" + pkg + "/**/*.class")) {
                    String name = readers.getMetadataReader(resource).getClassMetadata().getClassName();
                    // false skips static initialisation; the class is loaded only to check what
                    // kind of type it is.
                    Class<?> type = Class.forName(name, false, GwtRpcRequests.class.getClassLoader());
                    // Interfaces are left out, while enums and Serializable or IsSerializable
                    // classes go in, abstract ones included.
                    if (!type.isInterface() && (type.isEnum() || Serializable.class.isAssignableFrom(type)
                            || IsSerializable.class.isAssignableFrom(type))) {
                        lines.add(name + ", true");
                    }
                }
            }
            // The location of the code source holding this class; resolving a file under it only
            // works when that location is a directory rather than a jar.
            Path root = Paths.get(GwtRpcRequests.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path file = root.resolve("static/" + MODULE + "/" + STRONG_NAME + ".gwt.rpc");
            Files.createDirectories(file.getParent());
            Files.write(file, lines, StandardCharsets.UTF_8);
            // Cached only after a successful write, so a failed attempt is retried on the next
            // call.
            policy = file;
            return policy;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
