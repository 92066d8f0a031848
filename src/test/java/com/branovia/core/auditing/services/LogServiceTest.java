package com.branovia.core.auditing.services;

import static org.assertj.core.api.Assertions.assertThat;

import com.branovia.model.AgentTaskLogEntry;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.entities.JsonQuery;
import com.branovia.vmanage.server.events.LogCreatedEvent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * The audit log: entries stored and announced, and read back as the Logs screen pages them.
 */
@SpringBootTest
@ActiveProfiles("test")
@RecordApplicationEvents
class LogServiceTest {

    @Autowired
    private LogService logService;

    @Autowired
    private ApplicationEvents events;

    @Test
    void theLogPageIsFilteredPagedAndCounted() {
        String user = "logs-" + UUID.randomUUID();
        AppUser appUser = new AppUser();
        appUser.setUsername(user);
        for (int i = 1; i <= 5; i++) {
            logService.log(i % 2 == 0 ? LogLevel.ERROR : LogLevel.AUDIT, "message " + i, "details " + i, appUser);
        }
        logService.log(LogLevel.ERROR, "server01", MachineId.create("uuid-1", "vc", null), "message 6", null, appUser);

        String errorsOfUser = "{\"user\":\"" + user + "\",\"level\":\"ERROR\"}";
        List<AgentTaskLogEntry> firstPage = logService.readByPageQuery(new JsonQuery(new Filter(errorsOfUser), 0, 2, null));
        List<AgentTaskLogEntry> secondPage = logService.readByPageQuery(new JsonQuery(new Filter(errorsOfUser), 2, 2, null));

        // newest first
        assertThat(messages(firstPage)).containsExactly("message 6", "message 4");
        assertThat(messages(secondPage)).containsExactly("message 2");
        assertThat(firstPage.get(0).getVmName()).isEqualTo("server01");
        assertThat(logService.readTotalCountByFilter(new JsonQuery(new Filter(errorsOfUser)))).isEqualTo(3L);

        List<ColumnFacet> facets = logService.readColumnFacetList(
                new JsonQuery(new Filter("{\"user\":\"" + user + "\"}")), Collections.singletonList("level"));
        assertThat(facets).hasSize(1);
        assertThat(facets.get(0).getColumnKey()).isEqualTo("level");
        assertThat(facets.get(0).getFacets()).extracting(Facet::getLabel, Facet::getTotal)
                .containsExactlyInAnyOrder(org.assertj.core.groups.Tuple.tuple("AUDIT", 3), org.assertj.core.groups.Tuple.tuple("ERROR", 3));

        List<LogEntry> ofServer = logService.readAllByMachineId(MachineId.create("uuid-1", "vc", null));
        assertThat(ofServer).extracting(LogEntry::getMessage).contains("message 6");
    }

    @Test
    void aStoredEntryIsAnnouncedToTheAlertListeners() {
        String message = "announced " + UUID.randomUUID();
        LogEntry entry = logService.log(LogLevel.WARN, message, "details", null);

        assertThat(entry.getId()).isNotNull();
        assertThat(events.stream(LogCreatedEvent.class).map(LogCreatedEvent::getLogEntry))
                .extracting(LogEntry::getMessage).containsExactly(message);
    }

    private static List<String> messages(List<AgentTaskLogEntry> entries) {
        return entries.stream().map(LogEntry::getMessage).collect(Collectors.toList());
    }
}
