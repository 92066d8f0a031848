package com.branovia.vmanage.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.SavedFilter;
import com.branovia.model.shared.ClientTable;
import com.branovia.vmanage.server.client.model.CSmartFilter;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.NameBusyException;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ActiveProfiles;

/**
 * Smart groups through the first commit's SavedFilterGwtService: saved with the column filters of
 * the user's grid layout, listed, renamed and deleted.
 */
@SpringBootTest
@ActiveProfiles("test")
class SmartGroupsTest {

    @Autowired
    private SavedFilterGwtService savedFilterGwtService;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private TableConfigurationService tableConfigurationService;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void signInWithAGridLayout() {
        AppUser user = new AppUser();
        user.setUsername("smartgroups-" + run);
        user.setAdmin(true);
        user.setEnabled(true);
        signInProvider.signIn(users.save(user));
        tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, 50, columns("name", "osName", "source,tagName"));
    }

    @AfterEach
    void signOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aSmartGroupIsSavedListedAndRenamed() throws Exception {
        CSmartGroup group = new CSmartGroup();
        group.setName("web-" + run);
        group.setQueryFilter("{\"$and\":[{\"name\":{\"$like_nocase\":\"web\"}},{\"$or\":[{\"source\":\"BRANOVIA\",\"tagName\":\"prod-" + run + "\"}]}]}");
        group.setFilters(Arrays.asList(filter("name", "web"), filter("osName", null, "Windows Server 2016", "LINUX_UBUNTU")));
        savedFilterGwtService.create(group);

        CSmartGroup saved = find(savedFilterGwtService.readSavedFilters(), "web-" + run);
        assertThat(saved.getQueryFilter()).isEqualTo(group.getQueryFilter());
        assertThat(saved.isEditable()).isTrue();
        assertThat(saved.getFilters()).extracting(CSmartFilter::getColumnKey).containsExactly("name", "osName");
        assertThat(saved.getFilters().get(0).getFilterString()).isEqualTo("web");
        // OS values are kept as the names of the OS constants
        assertThat(saved.getFilters().get(1).getFilterValues()).containsExactly("WINDOWS_SERVER_2016", "LINUX_UBUNTU");
        assertThat(savedFilterGwtService.readAllGlobalSavedFiltersNames()).contains("All Servers", "web-" + run);
        assertThat(savedFilterService.existsWithTagNameInFilter("prod-" + run)).isTrue();
        assertThat(savedFilterService.existsWithTagNameInFilter("other-" + run)).isFalse();

        assertThatThrownBy(() -> savedFilterGwtService.create(group)).isInstanceOf(NameBusyException.class);

        // a new grid layout keeps the group's column filters on the columns of the same key
        tableConfigurationService.createOrUpdateForCurrentUser(ClientTable.SERVERS_TABLE, 25, columns("osName", "name", "ip"));
        assertThat(tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE).getPageSize()).isEqualTo(25);
        assertThat(find(savedFilterGwtService.readSavedFilters(), "web-" + run).getFilters()).hasSize(2);

        SavedFilter stored = savedFilterByName("web-" + run);
        savedFilterGwtService.rename(stored, "frontends-" + run);
        assertThat(savedFilterGwtService.readSavedFilters()).extracting(CSmartGroup::getName)
                .contains("frontends-" + run).doesNotContain("web-" + run);
        assertThat(find(savedFilterGwtService.readSavedFilters(), "frontends-" + run).getFilters()).hasSize(2);
        assertThatThrownBy(() -> savedFilterGwtService.rename(savedFilterByName("frontends-" + run), "All Servers"))
                .isInstanceOf(NameBusyException.class);

        savedFilterGwtService.delete(savedFilterByName("frontends-" + run));
        assertThat(savedFilterGwtService.readSavedFilters()).extracting(CSmartGroup::getName).doesNotContain("frontends-" + run);
    }

    @Test
    void theBuiltInGroupCannotBeDeleted() {
        CSmartGroup all = find(savedFilterGwtService.readSavedFilters(), "All Servers");
        assertThat(all.isEditable()).isFalse();
        assertThat(all.getQueryFilter()).isEqualTo("{}");
        assertThatThrownBy(() -> savedFilterGwtService.delete(savedFilterByName("All Servers")))
                .isInstanceOf(CantDeleteException.class).hasMessage("A built-in smart group cannot be deleted.");
    }

    private SavedFilter savedFilterByName(String name) {
        return savedFilterService.readByIdNotSecured(find(savedFilterGwtService.readSavedFilters(), name).getId());
    }

    private static CSmartGroup find(List<CSmartGroup> groups, String name) {
        return groups.stream().filter(g -> g.getName().equals(name)).findFirst().orElseThrow();
    }

    private static CSmartFilter filter(String columnKey, String filterString, String... values) {
        CSmartFilter filter = new CSmartFilter();
        filter.setColumnKey(columnKey);
        filter.setFilterString(filterString);
        filter.setFilterValues(values.length == 0 ? null : values);
        return filter;
    }

    private static ColumnConfiguration[] columns(String... keys) {
        ColumnConfiguration[] columns = new ColumnConfiguration[keys.length];
        for (int i = 0; i < keys.length; i++) {
            columns[i] = new ColumnConfiguration(keys[i], true, i, 100, null, null);
        }
        return columns;
    }
}
