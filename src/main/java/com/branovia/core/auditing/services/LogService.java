package com.branovia.core.auditing.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.LogPortion;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.queryengine.entities.FieldFacet;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.queryengine.services.MongoStyleQueryUtil;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RandomAccessFileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The audit log: stores log entries, announces each stored entry with a {@link LogCreatedEvent}
 * (the e-mail, SNMP and syslog alerts listen to it) and reads the entries for the Logs screen and
 * the REST API. Also reads the manager's own log file in portions.
 * <p>
 * Every entry is stored as an {@link AgentTaskLogEntry}, whose action and agent are empty for
 * entries that are not about an agent task, so that the Logs screen lists them all.
 */
@Service
public class LogService {

    private static final Logger log = LoggerFactory.getLogger(LogService.class);

    /**
     * The size of one portion of the manager log, in bytes.
     */
    static final int MANAGER_LOG_PORTION_SIZE = 64 * 1024;

    private static final String NEWEST_FIRST = "{\"timestamp\":\"DESCENDING\",\"id\":\"DESCENDING\"}";

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    @PostConstruct
    public void registerFieldAliases() {
        // the Logs screen's "agent" column holds the agent's name
        mongoStyleQueryUtil.registerFieldAliases(AgentTaskLogEntry.class, Map.of("agent", "agentName"));
    }

    /**
     * Logs an event that concerns no server.
     */
    @Transactional
    public LogEntry log(LogLevel level, String message, String details, AppUser user) {
        return save(newEntry(level, message, details, user));
    }

    /**
     * Logs an event that concerns a server.
     */
    @Transactional
    public LogEntry log(LogLevel level, String vmName, MachineId machineId, String message, String details, AppUser user) {
        AgentTaskLogEntry entry = newEntry(level, message, details, user);
        entry.setVmName(vmName);
        entry.setMachineId(machineId);
        return save(entry);
    }

    /**
     * Logs an event about an agent task on a server.
     *
     * @param ticketId the ticket the user gave for the action, if any
     * @param refId    the id of the task item the entry refers to, if any
     */
    @Transactional
    public LogEntry log(LogLevel level, String message, String details, AppUser user, String ticketId,
            AgentTaskAction action, Agent agent, String vmName, MachineId machineId, Long refId) {
        AgentTaskLogEntry entry = newEntry(level, message, details, user);
        entry.setTicketId(ticketId);
        entry.setAction(action);
        entry.setAgent(agent);
        entry.setVmName(vmName);
        entry.setMachineId(machineId);
        entry.setRefId(refId);
        return save(entry);
    }

    /**
     * Logs an event that a server's connector reported through the execution server.
     *
     * @param date     when the event happened on the server
     * @param category the connector's category of the event, added to the details
     */
    @Transactional
    public LogEntry logEventFromConnector(LogLevel level, String vmName, MachineId machineId, String message,
            String details, Date date, String category) {
        String allDetails = details;
        if (category != null && !category.isEmpty()) {
            allDetails = details == null || details.isEmpty() ? "Category: " + category
                    : details + "\nCategory: " + category;
        }
        AgentTaskLogEntry entry = newEntry(level, message, allDetails, null);
        entry.setVmName(vmName);
        entry.setMachineId(machineId);
        if (date != null) {
            entry.setTimestamp(date);
        }
        return save(entry);
    }

    /**
     * The entries about the machine, newest first.
     */
    @Transactional(readOnly = true)
    public List<LogEntry> readAllByMachineId(MachineId machineId) {
        if (machineId == null) {
            return Collections.emptyList();
        }
        ObjectNode filter = JsonNodeFactory.instance.objectNode();
        filter.put("machineUuid", machineId.getUuid());
        filter.put("discoverySourceName", machineId.getDiscoverySourceName());
        filter.put("coreServerId", machineId.getCoreServerId());
        return mongoStyleQueryUtil.find(LogEntry.class,
                new JsonQuery(new Filter(filter.toString()), null, null, NEWEST_FIRST));
    }

    /**
     * One page of the entries matching the query, in the query's sort (newest first by default).
     */
    @Transactional(readOnly = true)
    public List<AgentTaskLogEntry> readByPageQuery(JsonQuery query) {
        if (query.getSort() == null || query.getSort().trim().isEmpty() || "{}".equals(query.getSort().trim())) {
            JsonQuery sorted = new JsonQuery(query.getFilter(), query.getOffset(), query.getLimit(),
                    NEWEST_FIRST);
            return mongoStyleQueryUtil.find(AgentTaskLogEntry.class, sorted);
        }
        return mongoStyleQueryUtil.find(AgentTaskLogEntry.class, query);
    }

    /**
     * The number of entries matching the query's filter.
     */
    @Transactional(readOnly = true)
    public Long readTotalCountByFilter(JsonQuery query) {
        return mongoStyleQueryUtil.count(AgentTaskLogEntry.class, query);
    }

    /**
     * For each column key, the number of entries matching the query's filter per value of the column.
     */
    @Transactional(readOnly = true)
    public List<ColumnFacet> readColumnFacetList(JsonQuery query, List<String> columnKeys) {
        List<ColumnFacet> result = new ArrayList<ColumnFacet>();
        for (FieldFacet fieldFacet : mongoStyleQueryUtil.facets(AgentTaskLogEntry.class, query, columnKeys)) {
            ColumnFacet columnFacet = new ColumnFacet();
            columnFacet.setColumnKey(fieldFacet.getName());
            List<Facet> facets = new ArrayList<Facet>();
            for (Map.Entry<Object, Long> value : fieldFacet.getValues().entrySet()) {
                facets.add(new Facet(value.getKey() == null ? null : value.getKey().toString(),
                        value.getValue().intValue()));
            }
            columnFacet.setFacets(facets);
            result.add(columnFacet);
        }
        return result;
    }

    /**
     * A portion of the manager's log file (the file the server's root logger writes).
     *
     * @param startByte where the portion starts; a negative value asks for the last portion
     * @throws IOException when the server does not log to a file or the file cannot be read
     */
    public LogPortion readManagerLog(long startByte) throws IOException {
        File logFile = getManagerLogFile();
        try (RandomAccessFile file = new RandomAccessFile(logFile, "r")) {
            long length = file.length();
            long start = startByte < 0 ? Math.max(0, length - MANAGER_LOG_PORTION_SIZE) : Math.min(startByte, length);
            long end = Math.min(length, start + MANAGER_LOG_PORTION_SIZE);
            byte[] buffer = new byte[(int) (end - start)];
            file.seek(start);
            file.readFully(buffer);
            return new LogPortion(start, end, MANAGER_LOG_PORTION_SIZE, end < length, start > 0,
                    new String(buffer, StandardCharsets.UTF_8));
        }
    }

    private File getManagerLogFile() throws IOException {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (Appender appender : context.getConfiguration().getRootLogger().getAppenders().values()) {
            String fileName = null;
            if (appender instanceof RollingFileAppender) {
                fileName = ((RollingFileAppender) appender).getFileName();
            } else if (appender instanceof RollingRandomAccessFileAppender) {
                fileName = ((RollingRandomAccessFileAppender) appender).getFileName();
            } else if (appender instanceof FileAppender) {
                fileName = ((FileAppender) appender).getFileName();
            } else if (appender instanceof RandomAccessFileAppender) {
                fileName = ((RandomAccessFileAppender) appender).getFileName();
            }
            if (fileName != null) {
                return new File(fileName);
            }
        }
        throw new IOException("The manager does not write its log to a file");
    }

    private AgentTaskLogEntry newEntry(LogLevel level, String message, String details, AppUser user) {
        AgentTaskLogEntry entry = new AgentTaskLogEntry();
        Date now = new Date();
        entry.setLevel(level);
        entry.setMessage(message);
        entry.setDetails(details);
        entry.setUser(user == null ? null : user.getUsername());
        entry.setCreateDate(now);
        entry.setTimestamp(now);
        return entry;
    }

    /**
     * Stores the entry and announces it once it is committed (at once when there is no
     * transaction), so that no alert is sent for an entry that was rolled back.
     */
    private LogEntry save(final LogEntry entry) {
        entityManager.persist(entry);
        log.debug("{} {}: {}", entry.getLevel(), entry.getUser(), entry.getMessage());
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    eventPublisher.publishEvent(new LogCreatedEvent(LogService.this, entry));
                }
            });
        } else {
            eventPublisher.publishEvent(new LogCreatedEvent(this, entry));
        }
        return entry;
    }
}
