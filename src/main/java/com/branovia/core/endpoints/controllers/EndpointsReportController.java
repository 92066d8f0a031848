/*
 * Builds downloadable server reports for the grid's two export actions. Both handlers parse the
 * posted JSON into a query and call report(), which does its work inside one read-only
 * transactional call. There it picks the user's shown columns from the saved servers-table layout,
 * or a fixed default set, and looks up their labels in a resource bundle. It then searches the
 * servers and renders each cell through that column's value function. The csv and html handlers
 * only format the resulting Report, and write() sends it as a UTF-8 attachment; the columns map is
 * filled once in the constructor and only read afterwards.
 */
package com.branovia.core.endpoints.controllers;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.endpoints.services.EndpointServerService;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.EndpointServer;
import com.branovia.model.EndpointVagent;
import com.branovia.model.HardwareState;
import com.branovia.model.TableConfiguration;
import com.branovia.model.Tag;
import com.branovia.model.shared.ClientTable;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.utils.CustomPropertiesJsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The servers grid's "Export as CSV" and "Export as HTML": every server matching the posted query
 * ({"query":..., "subQuery":..., "sort":...}, as the grid sends it) in the columns the user shows
 * in the grid, labelled as the grid labels them.
 */
@Controller
public class EndpointsReportController {

    /**
     * Base name of the resource bundle the grid labels come from; when it can't be found on the
     * classpath, every label falls back to the column key.
     */
    private static final String LABELS_BUNDLE = "com.branovia.vmanage.server.client.commons.ManagerMessages";

    /**
     * Not localised; it heads the first CSV column and the HTML time paragraph.
     */
    private static final String REPORT_TIME_LABEL = "Report Time";

    /**
     * Used when the user's layout yields no known shown column. Each key here must be registered
     * in the constructor, or columns.get returns null and a null Column enters the shown list.
     */
    private static final List<String> DEFAULT_COLUMNS = List.of("name", "ip", "hostname", "dnsname", "osFullName",
            "status", "machineType", "source,tagName");

    /**
     * Only used to parse the posted query, which needs no configuration, so one shared instance
     * serves every request.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The grid's columns the report can show: key, label key and value. */
    private final Map<String, Column> columns = new LinkedHashMap<>();

    @Autowired
    private EndpointServerService endpointServerService;

    @Autowired
    private TableConfigurationService tableConfigurationService;

    @Autowired
    private CustomPropertiesJsonUtils customPropertiesJsonUtils;

    /**
     * Runs the whole report build read-only, so the column functions run in the same call as the
     * search that loads the servers.
     */
    @Autowired
    private TransactionalExecutor txExecutor;

    /**
     * Registration order sets the map's iteration order only; the report's column order comes from
     * the user's layout or DEFAULT_COLUMNS.
     */
    public EndpointsReportController() {
        column("status", "controllersServersTableStatus", e -> text(e.getStatus()));
        column("lastStatusCollected", "controllersServersTableLastStatusCollected", e -> text(e.getLastStatusCollected()));
        column("name", "controllersServersTableName", EndpointServer::getName);
        column("machineType", "controllersServersTableType", e -> text(e.getType()));
        column("packageName", "controllersServersTableServices", e -> join(e.getAgentInstallations(),
                EndpointVagent::getAgentPackageFullName));
        column("protocolInUse", "serversProtocolInUseColumn", EndpointServer::getProtocolInUse);
        // Addresses keep their stored order, unlike the tag and package columns, which join()
        // sorts.
        column("ip", "controllersServersTableIP", e -> String.join(", ", e.getIps()));
        column("hostname", "controllersServersTableHostName", EndpointServer::getHostName);
        column("clusterName", "controllersServersTableClusterName", EndpointServer::getClusterName);
        column("dataCenterName", "controllersServersTableDatacenterName", EndpointServer::getDataCenterName);
        column("dnsname", "controllersServersTableDnsName", EndpointServer::getDnsName);
        column("hostLabel", "controllersServersTableVHost", EndpointServer::getHostLabel);
        column("vmxPath", "controllersServersTableVMXPath", EndpointServer::getVmxPath);
        column("osFullName", "controllersServersTableOS", EndpointServer::getGuestOSFullName);
        column("source,tagName", "controllersServersTableTags", e -> join(e.getTags(), Tag::getName));
        // The lambda reads customPropertiesJsonUtils when applied, not when registered, so the
        // field injected after this constructor is set by then. Each property becomes "key=value",
        // joined with "; ".
        column("property", "controllersServersTableProperties", e -> customPropertiesJsonUtils.toMap(e.getProperties())
                .entrySet().stream().map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining("; ")));
        column("awsInstanceType", "controllersServersTableAWSType", EndpointServer::getAwsInstanceType);
        column("awsPublicIpAddress", "controllersServersTableAWSPublicIP", EndpointServer::getAwsPublicIpAddress);
        column("awsPublicDnsName", "controllersServersTableAWSPublicDNS", EndpointServer::getAwsPublicDnsName);
        column("awsRegion", "controllersServersTableAWSRegion", EndpointServer::getAwsRegion);
        column("awsZone", "controllersServersTableAWSZone", EndpointServer::getAwsZone);
        column("awsVirtualzation", "controllersServersTableAWSVirtualization", EndpointServer::getAwsVirtualzation);
        column("awsLaunchTime", "controllersServersTableAWSlaunchTime", e -> text(e.getAwsLaunchTime()));
        column("powerState", "controllersServersTablePower", e -> text(e.getPowerState()));
        column("toolsRunningStatus", "controllersServersTableToolsStatus", e -> text(e.getToolsRunningStatus()));
        column("toolsVersion", "controllersServersTableToolsVersion", EndpointServer::getToolsVersion);
        column("instanceUuid", "controllersServersTableInstanceUUID", EndpointServer::getInstanceUuid);
        column("coreid", "serversTableCoreServerId", EndpointServer::getCoreServerId);
        column("vlinkVersion", "controllersServersTableVlinkVersion", EndpointServer::getVlinkVersion);
        // A server without a discovery source or credentials gives a null cell, which both formats
        // render as empty.
        column("discoverySource", "serversColumnDisconverySource",
                e -> e.getDiscoverySource() == null ? null : e.getDiscoverySource().getName());
        column("assignedAccount", "controllersServersTableAccount",
                e -> e.getCredentials() == null ? null : e.getCredentials().getAccountName());
        column("initialDiscoveredTime", "controllersServersTableDiscoveryTime", e -> text(e.getInitialDiscoveredTime()));
        column("vlinkStatus", "controllersServersTableManaged", e -> text(e.getVlinkStatus()));
        // Every hardware column yields null when the server has no hardware state. The memory and
        // storage columns convert their KB counts with size().
        column("cpuCount", "controllersServersTableCpu", e -> hardware(e, h -> text(h.getCpuCount())));
        column("cpuUtilizationMedian", "controllersServersTableCpuUtilization",
                e -> hardware(e, h -> text(h.getCpuUtilizationMedianPercentage())));
        column("memory", "controllersServersTableMem", e -> hardware(e, h -> size(h.getMemTotalKB())));
        column("memoryUtilizationMedian", "controllersServersTableMemUtilization",
                e -> hardware(e, h -> size(h.getMemUtilizationMedianKB())));
        column("storage", "controllersServersTableStorage", e -> hardware(e, h -> size(h.getDiskSpaceKB())));
        column("storageUtilization", "controllersServersTableStorageUtilization",
                e -> hardware(e, h -> size(h.getDiskUtilizationKB())));
    }

    /**
     * Writes one header line and one line per server, each ending in CRLF. Every line carries a
     * trailing comma, so header and rows keep the same field count.
     */
    @RequestMapping(value = "/epCsvDownload", method = RequestMethod.POST)
    public void csv(@RequestParam("query") String query, HttpServletResponse response) throws IOException {
        Report report = report(query);
        StringBuilder csv = new StringBuilder();
        // The report time takes the first column, so every data row repeats the same timestamp
        // before its values.
        csv.append(REPORT_TIME_LABEL).append(',');
        for (String label : report.labels) {
            csv.append(csvValue(label)).append(',');
        }
        csv.append("\r\n");
        for (List<String> row : report.rows) {
            // The time is taken once per report, so all rows share it even if the search is slow.
            csv.append(csvValue(report.time)).append(',');
            for (String value : row) {
                csv.append(csvValue(value)).append(',');
            }
            csv.append("\r\n");
        }
        write(response, "servers.csv", csv.toString());
    }

    /**
     * The title defaults to "Servers" and serves as both the page heading and, with ".html" added,
     * the file name.
     */
    @RequestMapping(value = "/epHtmlDownload", method = RequestMethod.POST)
    public void html(@RequestParam("query") String query, @RequestParam(value = "title", defaultValue = "Servers") String title,
            HttpServletResponse response) throws IOException {
        Report report = report(query);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(escape(title)).append("</title></head>\n<body>\n<h1>").append(escape(title)).append("</h1>\n<p>")
                .append(escape(REPORT_TIME_LABEL)).append(": ").append(escape(report.time)).append("</p>\n<table border=\"1\">\n<tr><th>#</th>");
        for (String label : report.labels) {
            html.append("<th>").append(escape(label)).append("</th>");
        }
        html.append("</tr>\n");
        // Row numbers start at 1 and fill the extra "#" column, which has no CSV counterpart.
        int number = 1;
        for (List<String> row : report.rows) {
            html.append("<tr><td>").append(number++).append("</td>");
            for (String value : row) {
                html.append("<td>").append(escape(value)).append("</td>");
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n</body></html>\n");
        write(response, title + ".html", html.toString());
    }

    private Report report(String queryJson) throws IOException {
        JsonNode posted = MAPPER.readTree(queryJson);
        // A missing or JSON-null "query", "subQuery" or "sort" field reaches the query engine as
        // null.
        Filter filter = new Filter(textOrNull(posted, "query"));
        filter.addSubQueries(textOrNull(posted, "subQuery"));
        // Offset and limit are passed as null rather than the grid's paging values.
        JsonQuery query = new JsonQuery(filter, null, null, textOrNull(posted, "sort"));
        return txExecutor.invokeReadOnly(() -> {
            List<Column> shown = shownColumns();
            Report report = new Report();
            // Formatted by text() as "yyyy-MM-dd HH:mm:ss" in the JVM's default time zone.
            report.time = text(new Date());
            ResourceBundle labels = labels();
            for (Column column : shown) {
                report.labels.add(label(labels, column));
            }
            // Cells are filled in shown-column order, so each row lines up with report.labels by
            // index.
            for (EndpointServer server : endpointServerService.search(query).getResults()) {
                List<String> row = new ArrayList<>(shown.size());
                for (Column column : shown) {
                    row.add(column.value.apply(server));
                }
                report.rows.add(row);
            }
            return report;
        });
    }

    /** The columns the user shows in the grid, in its order; the default ones without a layout. */
    private List<Column> shownColumns() {
        TableConfiguration configuration = tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE);
        List<Column> shown = new ArrayList<>();
        if (configuration != null) {
            // Only entries with state exactly TRUE and a key this controller knows are kept; a
            // null state counts as hidden. Entries are sorted by position, and a key configured
            // twice appears twice.
            configuration.getColumnConfigurations().stream()
                    .filter(c -> Boolean.TRUE.equals(c.getState()) && columns.containsKey(c.getKey()))
                    .sorted(Comparator.comparingInt(ColumnConfiguration::getPosition))
                    .forEach(c -> shown.add(columns.get(c.getKey())));
        }
        if (shown.isEmpty()) {
            DEFAULT_COLUMNS.forEach(key -> shown.add(columns.get(key)));
        }
        return shown;
    }

    private void column(String key, String labelKey, Function<EndpointServer, String> value) {
        columns.put(key, new Column(key, labelKey, value));
    }

    /**
     * Looks the bundle up once per report; when it can't be found, null makes label() fall back to
     * the keys.
     */
    private static ResourceBundle labels() {
        try {
            return ResourceBundle.getBundle(LABELS_BUNDLE);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Falls back to the column key, e.g. "source,tagName" is shown as is when the bundle lacks its
     * label key.
     */
    private static String label(ResourceBundle labels, Column column) {
        if (labels != null && labels.containsKey(column.labelKey)) {
            return labels.getString(column.labelKey);
        }
        return column.key;
    }

    private static void write(HttpServletResponse response, String fileName, String content) throws IOException {
        response.setContentType("application/x-download");
        // Double quotes are stripped so the quoted filename stays well formed, e.g. a title of My
        // "X" gives My X.html.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        // Try-with-resources closes the response stream once the bytes are written.
        try (OutputStream out = response.getOutputStream()) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns null when the field is absent or explicitly null; any other node goes through
     * asText().
     */
    private static String textOrNull(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String csvValue(String value) {
        if (value == null) {
            return "";
        }
        // Quotes only values holding a quote, comma, CR or LF, doubling inner quotes. For example,
        // a,"b becomes "a,""b", while null becomes an empty field.
        boolean quote = value.contains("\"") || value.contains(",") || value.contains("\n") || value.contains("\r");
        return quote ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }

    private static String escape(String value) {
        return value == null ? "" : StringEscapeUtils.escapeHtml4(value);
    }

    /**
     * Null stays null so formatters can render it empty. Enums give name(), not toString(), and
     * dates use the report's timestamp pattern.
     */
    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    /**
     * Sorting makes the cell independent of collection order, e.g. tags web and db give "db; web".
     * A null collection gives a null cell.
     */
    private static <T> String join(Collection<T> values, Function<T, String> text) {
        return values == null ? null : values.stream().map(text).sorted().collect(Collectors.joining("; "));
    }

    private static String hardware(EndpointServer server, Function<HardwareState, String> value) {
        return server.getHardwareState() == null ? null : value.apply(server.getHardwareState());
    }

    /** A size in KB as the grid shows it, e.g. 1536 gives "1.50 MiB". */
    private static String size(Long kb) {
        // A value of 0 KB gives "0 B". Otherwise exp is the largest power of 1024 not above the
        // byte count, and it picks the prefix letter from "KMGTPE".
        if (kb == null) {
            return null;
        }
        long bytes = kb * 1024;
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.2f %siB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    /**
     * One exportable column: the grid key it is matched by, the bundle key of its label and the
     * function rendering a server's cell.
     */
    private static final class Column {
        final String key;
        final String labelKey;
        final Function<EndpointServer, String> value;

        Column(String key, String labelKey, Function<EndpointServer, String> value) {
            this.key = key;
            this.labelKey = labelKey;
            this.value = value;
        }
    }

    /**
     * Rendered report: one timestamp, labels in shown order and one row per matching server with a
     * cell per label.
     */
    private static final class Report {
        String time;
        final List<String> labels = new ArrayList<>();
        final List<List<String>> rows = new ArrayList<>();
    }
}
