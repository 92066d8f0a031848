/*
 * Checks the audit log service. Entries written through logService.log are read back through
 * gwtService as paged, filtered and faceted queries, and also looked up by machine. A stored entry
 * is also checked to be published as a LogCreatedEvent, which @RecordApplicationEvents captures
 * for each test separately.
 */
package com.branovia.core.auditing.services;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.LogEntry;
import com.branovia.model.shared.ColumnFacet;
import com.branovia.model.shared.Facet;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.MachineId;
import com.branovia.vmanage.server.client.model.CLogEntry;
import com.branovia.vmanage.server.client.model.JSONQueryFilter;
import com.branovia.vmanage.server.client.model.PageQuery;
import com.branovia.vmanage.server.client.model.PageResult;
import com.branovia.vmanage.server.client.service.GwtService;
import com.branovia.vmanage.server.events.LogCreatedEvent;
import com.google.gwt.user.client.rpc.StatusCodeException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * The audit log: entries stored and announced, and read back through gwtService as the Logs screen
 * pages them.
 */
@SpringBootTest
@ActiveProfiles("test")
@RecordApplicationEvents
class LogServiceTest {

    @Autowired
    private LogService logService;

    @Autowired
    private ApplicationEvents events;

    @Autowired
    private GwtService gwtService;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    @Test
    void theLogPageIsFilteredPagedAndCounted() throws Exception {
        // The user name is unique, so the user filter matches only the entries this test writes.
        String user = "logs-" + UUID.randomUUID();
        AppUser appUser = new AppUser();
        appUser.setUsername(user);
        // Odd i gives AUDIT (1, 3, 5) and even i gives ERROR (2, 4); with entry 6 below, the user
        // has three ERROR and three AUDIT entries.
        for (int i = 1; i <= 5; i++) {
            logService.log(i % 2 == 0 ? LogLevel.ERROR : LogLevel.AUDIT, "message " + i, "details " + i, appUser);
        }
        // This entry carries a VM name and a MachineId, so it can be found by machine as well as
        // by user.
        logService.log(LogLevel.ERROR, "server01", MachineId.create("uuid-1", "vc", null), "message 6", null, appUser);

        // The entries above were logged with this user before it was saved; only now is it made an
        // administrator and signed in to read them.
        appUser.setAdmin(true);
        appUser.setEnabled(true);
        signInProvider.signIn(users.save(appUser));
        try {
            String errorsOfUser = "{\"user\":\"" + user + "\",\"level\":\"ERROR\"}";
            // Pages hold two entries: offset 0 gets messages 6 and 4, and offset 2 gets message 2.
            PageResult<CLogEntry> firstPage = gwtService.getLogEntriesPage(page(errorsOfUser, 0));
            PageResult<CLogEntry> secondPage = gwtService.getLogEntriesPage(page(errorsOfUser, 2));

            // newest first
            assertThat(messages(firstPage.getEntries())).containsExactly("message 6", "message 4");
            assertThat(messages(secondPage.getEntries())).containsExactly("message 2");
            assertThat(firstPage.getEntries().get(0).getVmName()).isEqualTo("server01");
            // The total counts all three matching entries, not the two on the page.
            assertThat(firstPage.getTotalCount()).isEqualTo(3);

            // The facet query covers every entry of the user, so both levels appear with three
            // each.
            List<ColumnFacet> facets = gwtService.getLogEntriesPage(page("{\"user\":\"" + user + "\"}", 0, "level"))
                    .getColumnFacets();
            assertThat(facets).hasSize(1);
            assertThat(facets.get(0).getColumnKey()).isEqualTo("level");
            assertThat(facets.get(0).getFacets()).extracting(Facet::getLabel, Facet::getTotal)
                    .containsExactlyInAnyOrder(tuple("AUDIT", 3), tuple("ERROR", 3));

            assertThat(messages(gwtService.getLogEntries(MachineId.create("uuid-1", "vc", null)))).contains("message 6");

            // a field the log does not have is reported, not answered with an empty page
            assertThatThrownBy(() -> gwtService.getLogEntriesPage(page("{\"nosuchfield\":\"x\"}", 0)))
                    .isInstanceOf(StatusCodeException.class).hasMessageContaining("Unsupported search field: nosuchfield");
        } finally {
            // Runs even when an assertion fails, so the sign-in never leaks into another test.
            SecurityContextHolder.clearContext();
        }
    }

    @Test
    void aStoredEntryIsAnnouncedToTheAlertListeners() {
        String message = "announced " + UUID.randomUUID();
        // An entry with no user is still stored and given an id.
        LogEntry entry = logService.log(LogLevel.WARN, message, "details", null);

        assertThat(entry.getId()).isNotNull();
        // Only this test's events are recorded, so containsExactly proves exactly one announcement
        // for the entry.
        assertThat(events.stream(LogCreatedEvent.class).map(LogCreatedEvent::getLogEntry))
                .extracting(LogEntry::getMessage).containsExactly(message);
    }

    /** The Logs screen's query of a page of two entries, with the facets of the columns. */
    private static PageQuery<CLogEntry> page(String filter, int offset, String... facets) {
        // The limit is fixed at 2; facets is a varargs array, so with no column keys the facet
        // list is empty.
        PageQuery<CLogEntry> query = new PageQuery<>();
        query.setOffset(offset);
        query.setLimit(2);
        query.setJsonQueryFilter(new JSONQueryFilter().setJsonFilter(filter));
        query.setColumnKeysForFacets(Arrays.asList(facets));
        return query;
    }

    private static List<String> messages(List<CLogEntry> entries) {
        return entries.stream().map(CLogEntry::getMessage).collect(Collectors.toList());
    }
}
