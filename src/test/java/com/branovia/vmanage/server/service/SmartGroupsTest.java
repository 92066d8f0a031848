package com.branovia.vmanage.server.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.security.utils.SignInProviderNew;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.exceptions.GwtServerException;
import com.branovia.vmanage.server.client.model.CSmartFilter;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CTableConfiguration;
import com.branovia.vmanage.server.client.model.CTag;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.ColumnConfigurationDto;
import com.branovia.vmanage.server.client.model.NameBusyException;
import com.branovia.vmanage.server.client.service.GwtService;

import java.util.ArrayList;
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
 * Smart groups through the first commit's gwtService, as the client calls it: saved with the column
 * filters of the user's grid layout, listed, renamed and deleted.
 */
@SpringBootTest
@ActiveProfiles("test")
class SmartGroupsTest {

    @Autowired
    private GwtService gwtService;

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private SignInProviderNew signInProvider;

    @Autowired
    private AppUserRepository users;

    /**
     * Eight characters of a random UUID keep user, group and tag names apart between test methods
     * and runs. Nothing here deletes the saved users.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void signInWithAGridLayout() {
        AppUser user = new AppUser();
        user.setUsername("smartgroups-" + run);
        user.setAdmin(true);
        user.setEnabled(true);
        // Signing in comes first because the layout saved next belongs to the signed-in user.
        // Smart groups take their column filters from that layout.
        signInProvider.signIn(users.save(user));
        gwtService.updateTableConfig(layout(50, "name", "osName", "source,tagName"));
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
        gwtService.createSmartGroup(group);

        CSmartGroup saved = find("web-" + run);
        assertThat(saved.getQueryFilter()).isEqualTo(group.getQueryFilter());
        assertThat(saved.isEditable()).isTrue();
        assertThat(saved.getFilters()).extracting(CSmartFilter::getColumnKey).containsExactly("name", "osName");
        assertThat(saved.getFilters().get(0).getFilterString()).isEqualTo("web");
        // OS values are kept as the names of the OS constants
        assertThat(saved.getFilters().get(1).getFilterValues()).containsExactly("WINDOWS_SERVER_2016", "LINUX_UBUNTU");
        // The built-in "All Servers" group is always in the list.
        assertThat(gwtService.getAllSmartGroupsNamesForAccountRules()).contains("All Servers", "web-" + run);
        // a tag the group's filter names is not removed
        CTag prod = new CTag();
        prod.setName("prod-" + run);
        assertThatThrownBy(() -> gwtService.removeTag(prod, true)).isInstanceOf(GwtServerException.class)
                .hasMessage(Messages.message("tag.used.in.smart.group.error"));
        // A tag that no filter names is not reported as used.
        assertThat(savedFilterService.existsWithTagNameInFilter("other-" + run)).isFalse();

        // Saving the same group again is refused because its name is taken.
        assertThatThrownBy(() -> gwtService.createSmartGroup(group)).isInstanceOf(NameBusyException.class);

        // a new grid layout keeps the group's column filters on the columns of the same key
        gwtService.updateTableConfig(layout(25, "osName", "name", "ip"));
        assertThat(gwtService.getTableConfig(ClientTable.SERVERS_TABLE).getPageSize()).isEqualTo(25);
        assertThat(find("web-" + run).getFilters()).hasSize(2);

        gwtService.renameSmartGroup(saved.getId(), "frontends-" + run);
        assertThat(gwtService.getAllSmartGroups()).extracting(CSmartGroup::getName)
                .contains("frontends-" + run).doesNotContain("web-" + run);
        assertThat(find("frontends-" + run).getFilters()).hasSize(2);
        // The built-in group's name also counts as taken.
        assertThatThrownBy(() -> gwtService.renameSmartGroup(saved.getId(), "All Servers")).isInstanceOf(NameBusyException.class);

        gwtService.deleteSmartGroup(saved.getId());
        assertThat(gwtService.getAllSmartGroups()).extracting(CSmartGroup::getName).doesNotContain("frontends-" + run);
    }

    @Test
    void theBuiltInGroupCannotBeDeleted() {
        CSmartGroup all = find("All Servers");
        assertThat(all.isEditable()).isFalse();
        assertThat(all.getQueryFilter()).isEqualTo("{}");
        assertThatThrownBy(() -> gwtService.deleteSmartGroup(all.getId()))
                .isInstanceOf(CantDeleteException.class).hasMessage("A built-in smart group cannot be deleted.");
    }

    private CSmartGroup find(String name) {
        // orElseThrow fails the test when no group has the name.
        return gwtService.getAllSmartGroups().stream().filter(g -> g.getName().equals(name)).findFirst().orElseThrow();
    }

    private static CSmartFilter filter(String columnKey, String filterString, String... values) {
        CSmartFilter filter = new CSmartFilter();
        filter.setColumnKey(columnKey);
        filter.setFilterString(filterString);
        // With no values the filter gets null, not an empty array.
        filter.setFilterValues(values.length == 0 ? null : values);
        return filter;
    }

    /** The servers grid's layout as the client saves it. */
    private static CTableConfiguration<Object> layout(int pageSize, String... keys) {
        CTableConfiguration<Object> layout = new CTableConfiguration<>();
        layout.setClientTable(ClientTable.SERVERS_TABLE);
        layout.setPageSize(pageSize);
        List<ColumnConfigurationDto<Object>> columns = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            // The position in keys becomes the column index, which sets the column order.
            columns.add(new ColumnConfigurationDto<>(keys[i], true, i, 100, null, null, null, null));
        }
        layout.setColumnConfigurations(columns);
        return layout;
    }
}
