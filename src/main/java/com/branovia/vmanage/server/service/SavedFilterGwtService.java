/*
 * Converts saved filters and their column filters between the persistence services and the client
 * model of CSmartGroup and CSmartFilter objects, in both directions. Reading fetches the column
 * filters for all requested saved filters in one call, decodes each stored JSON value as either a
 * string array or a single string, and groups the results by saved filter id before attaching them
 * to the groups. Writing encodes values back to JSON and resolves column keys against the current
 * user's servers table configuration. OS name values are mapped to OsName constant names on both
 * paths. Create, delete and rename turn persistence and security exceptions into client-facing
 * ones.
 */
package com.branovia.vmanage.server.service;

import ch.lambdaj.Lambda;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.Gson;
import com.branovia.core.filters.services.GwtColumnFilterService;
import com.branovia.core.filters.services.SavedFilterService;
import com.branovia.core.localization.services.Messages;
import com.branovia.core.tableconfiguration.services.TableConfigurationService;
import com.branovia.model.ColumnConfiguration;
import com.branovia.model.GwtColumnFilter;
import com.branovia.model.SavedFilter;
import com.branovia.model.TableConfiguration;
import com.branovia.model.shared.ClientTable;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.model.shared.exceptions.PermissionException;
import com.branovia.os.OsName;
import com.branovia.vmanage.server.client.model.CSmartFilter;
import com.branovia.vmanage.server.client.model.CSmartGroup;
import com.branovia.vmanage.server.client.model.CantDeleteException;
import com.branovia.vmanage.server.client.model.NameBusyException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityNotFoundException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;

@Controller
public class SavedFilterGwtService {

    private static final Logger log = LoggerFactory.getLogger(SavedFilterGwtService.class);

    /**
     * Shared by the read path and the write path to decode and encode column filter values; Gson
     * instances are thread-safe, so one per controller is enough.
     */
    private final Gson gson = new Gson();

    @Autowired
    private SavedFilterService savedFilterService;

    @Autowired
    private GwtColumnFilterService columnFilterService;

    @Autowired
    private TableConfigurationService tableConfigurationService;

    /**
     * Order of the returned groups follows the iteration order of the collection returned by
     * savedFilterService.read.
     */
    public List<CSmartGroup> readSavedFilters() {
        Collection<SavedFilter> savedFilters = savedFilterService.read();
        List<CSmartGroup> cSmartGroups = convert(savedFilters);
        return cSmartGroups;
    }

    /**
     * One group per saved filter, in input order; a filter without column filters gets an empty
     * list because Multimap.get returns an empty collection for an absent key, and the copy
     * detaches the list from the live multimap view.
     */
    private List<CSmartGroup> convert(Collection<SavedFilter> savedFilters) {
        Multimap<Long, CSmartFilter> columnFiltersMap = getColumnFilters(savedFilters);

        List<CSmartGroup> cSmartGroups = new ArrayList<CSmartGroup>(savedFilters.size());
        for (SavedFilter savedFilter : savedFilters) {
            CSmartGroup cSmartGroup = new CSmartGroup();
            cSmartGroup.setId(savedFilter.getId());
            cSmartGroup.setName(savedFilter.getName());
            cSmartGroup.setQueryFilter(savedFilter.getFilter());
            cSmartGroup.setEditable(isEditable(savedFilter.getName()));
            cSmartGroups.add(cSmartGroup);
            cSmartGroup.setFilters(new ArrayList<>(columnFiltersMap.get(savedFilter.getId())));

        }
        return cSmartGroups;
    }

    // The built-in saved filters are not editable
    private boolean isEditable(final String savedFilterName) {
        // The literal is on the left, so a null name matches none of the built-in names and counts
        // as editable.
        return !"All Servers".equals(savedFilterName) &&
                !"Default for Patching".equals(savedFilterName) &&
                !"WSUS Server".equals(savedFilterName) &&
                !"WSUS Replicas".equals(savedFilterName);
    }

    /**
     * Names are sorted in natural String order, which is case-sensitive, with upper case before
     * lower case; duplicate names are kept.
     */
    public List<String> readAllGlobalSavedFiltersNames() {
        List<String> names = new ArrayList<>();

        for (SavedFilter savedFilter : savedFilterService.readGlobal()) {
            names.add(savedFilter.getName());
        }

        Collections.sort(names);

        return names;
    }

    private Multimap<Long, CSmartFilter> getColumnFilters(Collection<SavedFilter> savedFilters) {

        List<String> filterNames = Lambda.extract(savedFilters, Lambda.on(SavedFilter.class).getName());
        Multimap<Long, CSmartFilter> columnFiltersMap = ArrayListMultimap.create();
        // With no saved filters the service lookup is skipped and an empty multimap is returned.
        if (!savedFilters.isEmpty()) {

            Collection<GwtColumnFilter> columnFilters = columnFilterService
                    .readBySavedFilterNames(filterNames.toArray(new String[savedFilters.size()]));

            for (GwtColumnFilter columnFilter : columnFilters) {
                CSmartFilter cColumnFilter = new CSmartFilter();
                cColumnFilter.setColumnKey(columnFilter.getColumn().getKey());

                // A value starting with "[" is decoded as a string array, anything else as one
                // JSON string; for example ["a","b"] sets filterValues to {a, b}, while "abc" sets
                // filterString to abc.
                if (columnFilter.getFilterValueAsJson().startsWith("[")) {
                    String[] values = gson.fromJson(columnFilter.getFilterValueAsJson(), String[].class);
                    // OS values go through osNameValue so they match OsName constant names; a
                    // value matching nothing becomes "".
                    if ("osName".equals(cColumnFilter.getColumnKey())) {
                        cColumnFilter.setFilterValues(Arrays.stream(values).map(this::osNameValue).toArray(String[]::new));
                    } else {
                        cColumnFilter.setFilterValues(values);
                    }
                } else {
                    cColumnFilter.setFilterString(gson.fromJson(columnFilter.getFilterValueAsJson(), String.class));
                }

                // Keyed by the owning saved filter's id, which convert uses to attach each column
                // filter to its group.
                columnFiltersMap.put(columnFilter.getSavedFilter().getId(), cColumnFilter);
            }
        }

        return columnFiltersMap;
    }

    // Maps a stored OS value to the name of the matching OsName constant, or "" if none matches
    private String osNameValue(final String name) {
        // Null yields "" without any lookup.
        if (name == null) {
            return "";
        }

        try {
            // A value that already equals a constant name is returned unchanged.
            return OsName.valueOf(name).name();

        } catch (IllegalArgumentException e) {
            log.error("OS with name [{}] not found. Proceed with fallback functionality: check against alternative name", name);
            // Fallback: the first constant whose getName equals the input, or "" if none does;
            // constants with a null getName are skipped so the equals call cannot throw.
            return
                    Arrays.stream(OsName.values())
                            .filter(e1 -> e1.getName() != null)
                            .filter(e1 -> e1.getName().equals(name))
                            .map(Enum::name)
                            .findFirst()
                            .orElse("");
        }
    }

    /**
     * The saved filter is created first because the column filters are built against it. A
     * TransactionSystemException whose message contains "unique", in any case, is reported as
     * NameBusyException; any other such exception is rethrown as is.
     */
    public void create(CSmartGroup cSmartGroup) throws NameBusyException {
        try {
            SavedFilter savedFilter = savedFilterService.create(cSmartGroup.getName(), cSmartGroup.getQueryFilter());
            GwtColumnFilter[] columnFilters = toColumnFilters(savedFilter, cSmartGroup.getFilters());
            columnFilterService.save(columnFilters);
        } catch (TransactionSystemException e) {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("unique")) {
                throw new NameBusyException();
            } else {
                throw e;
            }
        }
    }

    private GwtColumnFilter[] toColumnFilters(SavedFilter savedFilter, List<CSmartFilter> filters) {
        List<GwtColumnFilter> result = new ArrayList<>();
        // Columns are resolved by key from the current user's servers table configuration
        TableConfiguration tableConfiguration = tableConfigurationService.readForCurrentUser(ClientTable.SERVERS_TABLE);
        // Without a servers table configuration the result is an empty array, so no column filters
        // are saved.
        if (tableConfiguration != null) {
            Map<String,ColumnConfiguration> columnsMap = new HashMap<>();
            for (ColumnConfiguration columnConfiguration : tableConfiguration.getColumnConfigurations()) {
                // If two columns share a key, the later one wins.
                columnsMap.put(columnConfiguration.getKey(), columnConfiguration);
            }
            for (CSmartFilter dynamicFilter : filters) {
                String filterJson;
                // A null or empty filter string means the values array is stored, which reads back
                // through the "[" branch; otherwise the string is stored as a JSON string.
                if (StringUtils.isEmpty(dynamicFilter.getFilterString())) {
                    filterJson = gson.toJson(normalizeValues(dynamicFilter.getColumnKey(), dynamicFilter.getFilterValues()));
                } else {
                    filterJson = gson.toJson(dynamicFilter.getFilterString());
                }
                // A key missing from the configuration gives null from columnsMap.get, which is
                // passed as the column.
                result.add(new GwtColumnFilter(savedFilter, columnsMap.get(dynamicFilter.getColumnKey()), filterJson));
            }
        }
        return result.toArray(new GwtColumnFilter[0]);
    }

    private String[] normalizeValues(final String columnKey, final String[] values) {
        // Only the osName column is normalized; any other key returns the same array instance.
        if ("osName".equals(columnKey)) {
            return Arrays.stream(values).map(this::osNameValue).toArray(String[]::new);
        } else {
            return values;
        }
    }

    public void delete(SavedFilter savedFilter) throws ElementNotFoundException, PermissionException,
            CantDeleteException {
        try {
            // Deletion goes by name, wrapped in a one-element array.
            savedFilterService.deleteByNames(new String[] {savedFilter.getName()});
        } catch (AccessDeniedException e) {
            // The message is matched case-insensitively: "scope" and "policy" together, each
            // alone, then "out of the box", each choosing its own localized message. A null or
            // unmatched message falls through to the generic exception.
            if (e.getMessage() != null) {
                boolean isScopingUsers = e.getMessage().toLowerCase().contains("scope"); 
                boolean isUsedByPolicyRule = e.getMessage().toLowerCase().contains("policy");
                if (isScopingUsers && isUsedByPolicyRule) {
                    throw new CantDeleteException(Messages.message(
                            "savedFilterService_cant_delete_used_filter_and_user",new String[] {}));
                } else if (isScopingUsers) {
                    throw new CantDeleteException(Messages.message(
                            "savedFilterService_cant_delete_used_filter",new String[] {}));
                 } else if (isUsedByPolicyRule) {
                    throw new CantDeleteException(Messages.message(
                            "savedFilterService_cant_delete_used_filter_policy",new String[] {}));                 
                } else if (e.getMessage().toLowerCase().contains("out of the box")) {
                    throw new CantDeleteException(
                            Messages.message("savedFilterService_cant_delete_ootb_filter",new String[] {}));
                } 
            }
            throw new CantDeleteException("Failed to delete saved filter due to an unknown error");    
        }
    }


    public void rename(SavedFilter savedFilter, String newName) throws PermissionException, NameBusyException,
            ElementNotFoundException {
        try {
            // The filter is looked up by its current name; EntityNotFoundException becomes
            // ElementNotFoundException and EntityExistsException becomes NameBusyException.
            savedFilterService.updateName(savedFilter.getName(), newName);
        } catch (EntityNotFoundException e) {
            throw new ElementNotFoundException();
        } catch (EntityExistsException e1) {
            throw new NameBusyException();
        }
    }

}
