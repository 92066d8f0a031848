/*
 * Supplies agent and tool data in client model form. Both agent reads go through one private
 * method, which loads tool versions inside a TransactionalExecutor call, drops versions with no
 * vais, sorts them by display name and converts them. Tool reading maps every tool version to a
 * permission, removes duplicates and returns the permissions sorted by display name.
 */
package com.branovia.vmanage.server.service;

import com.branovia.commons.jpa.TransactionalExecutor;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.vmanage.server.client.model.CToolPermission;
import com.branovia.vmanage.server.client.model.CVAgent;
import com.branovia.vmanage.server.client.model.ServersideWrapperException;
import com.branovia.vmanage.server.gwtrpc.GwtToolConverter;
import com.branovia.vmanage.server.shared.AgentConverter;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentGwtService
{
    private final ToolVersionService toolVersionService;
    private final GwtToolConverter converter;
    private final TransactionalExecutor txExec;

    @Autowired
    public AgentGwtService(ToolVersionService toolVersionService,
                           GwtToolConverter converter,
                           TransactionalExecutor txExec)
    {
        this.toolVersionService = toolVersionService;
        this.converter = converter;
        this.txExec = txExec;
    }

    public List<CVAgent> readAgents()
    {
        // With false, every tool version is read, not just the non-Branovia ones.
        return readAgents(false);
    }

    /**
     * This shares the implementation of readAgents but restricts the source to non-Branovia tool
     * versions.
     */
    public List<CVAgent> readNonBranoviaAgents()
        throws ServersideWrapperException
    {
        return readAgents(true);
    }

    public Collection<CToolPermission> readTools()
    {
        // Collecting into a Set removes permissions that are equal by CToolPermission's equals
        // before sorting. The sort compares display names directly, so a null display name would
        // throw.
        Set<CToolPermission> permissions = toolVersionService.read()
            .stream()
            .map(AgentConverter::toCToolPermission)
            .collect(Collectors.toSet());
        return permissions.stream()
            .sorted((o1, o2) -> o1.getDisplayName().compareTo(o2.getDisplayName()))
            .collect(Collectors.toList());
    }

    private List<CVAgent> readAgents(boolean nonBranoviaOnly)
    {
        // The read, the getVais checks and the conversion all run in the same transactional
        // invocation.
        return txExec.invoke(() -> {
            List<ToolVersionBo> toolVersionBos = nonBranoviaOnly ?
                                                 toolVersionService.readNonBranovia() :
                                                 toolVersionService.read();
            // A tool version whose vais collection is empty is left out, and the list is sorted by
            // display name before conversion, so the converter receives it already ordered.
            return converter.convert(toolVersionBos.stream()
                                         .filter(toolVersionBo -> !toolVersionBo.getToolVersion()
                                             .getVais()
                                             .isEmpty())
                                         .sorted(Comparator.comparing(ToolVersionBo::getDisplayName))
                                         .collect(Collectors.toList()));
        });
    }
}
