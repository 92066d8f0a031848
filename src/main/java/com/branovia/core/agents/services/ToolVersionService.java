package com.branovia.core.agents.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersion;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.repositories.ToolVersionRepository;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.users.repositories.AppUserRepository;
import com.branovia.model.AppUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the tool versions of the catalogue.
 */
@Service
public class ToolVersionService {

    @Autowired
    private ToolVersionRepository toolVersionRepository;

    @Autowired
    private ToolPermissions toolPermissions;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private AppUserRepository appUserRepository;

    @Autowired
    private BranoviaToolUtil branoviaToolUtil;

    /**
     * The versions of the tools the logged-in user may manage (all of them for an administrator).
     */
    @Transactional(readOnly = true)
    public List<ToolVersionBo> read() {
        // Null means every tool is permitted.
        Set<String> permitted = toolPermissions.readPermittedToolNames();
        // Both branches return versions in id order.
        List<ToolVersion> versions = permitted == null ? toolVersionRepository.findAllByOrderByIdAsc()
                : findByToolNames(permitted);
        // Marked not inherited even for tools granted through a group. Only readByUserId marks
        // inheritance.
        return toBos(versions, false);
    }

    /**
     * As {@link #read()}, without the Branovia tools.
     */
    @Transactional(readOnly = true)
    public List<ToolVersionBo> readNonBranovia() {
        // Filtered after the permission check, keeping read()'s order.
        return read().stream()
                .filter(toolVersionBo -> !branoviaToolUtil.isBranovia(toolVersionBo.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The version, whoever asks; null when the catalogue has no such version.
     */
    @Transactional(readOnly = true)
    public ToolVersionBo readByNameAndVersion(String name, String version) {
        ToolVersion toolVersion = toolVersionRepository.findByToolNameAndVersion(name, version);
        return toolVersion == null ? null : new ToolVersionBo(toolVersion, false);
    }

    /**
     * Every version of the tool, whoever asks.
     */
    @Transactional(readOnly = true)
    public List<ToolVersionBo> readByName(String name) {
        return toBos(toolVersionRepository.findByToolNameOrderByIdAsc(name), false);
    }

    /**
     * The versions of the tools the user may manage: those given to the user, and (inherited)
     * those given only to its enabled groups.
     */
    @Transactional(readOnly = true)
    public List<ToolVersionBo> readByUserId(Long userId) {
        // An unknown user gives an empty list, not an error.
        AppUser user = appUserRepository.findById(userId).orElse(null);
        if (user == null) {
            return new ArrayList<>();
        }
        Set<String> own = new LinkedHashSet<>(authorizationService.readToolNamesOfUser(userId));
        Set<String> inherited = toolPermissions.readGroupToolNames(user);
        // A direct grant wins over a group grant. For example, own {a} and groups {a, b} make a
        // direct and only b inherited.
        inherited.removeAll(own);
        // Direct versions come first, then inherited ones, each in id order.
        List<ToolVersionBo> result = toBos(findByToolNames(own), false);
        result.addAll(toBos(findByToolNames(inherited), true));
        return result;
    }

    /**
     * The versions of the tools the LDAP group may manage.
     */
    @Transactional(readOnly = true)
    public List<ToolVersionBo> readByGroupId(Long groupId) {
        List<String> names = authorizationService.readToolNamesOfLdapGroup(groupId);
        return toBos(findByToolNames(names), false);
    }

    /**
     * The versions of {@link #read()}, by their agent.
     */
    @Transactional(readOnly = true)
    public Map<Agent, ToolVersionBo> mapAllPermittedToolsByAgent() {
        // The linked map keeps read()'s order.
        Map<Agent, ToolVersionBo> result = new LinkedHashMap<>();
        for (ToolVersionBo toolVersionBo : read()) {
            result.put(new Agent(toolVersionBo.getName(), toolVersionBo.getVersion()), toolVersionBo);
        }
        return result;
    }

    private List<ToolVersion> findByToolNames(Collection<String> names) {
        // An empty name list skips the query and gives an empty list.
        return names.isEmpty() ? new ArrayList<>() : toolVersionRepository.findByToolNameInOrderByIdAsc(names);
    }

    private List<ToolVersionBo> toBos(List<ToolVersion> versions, boolean inherited) {
        List<ToolVersionBo> result = new ArrayList<>(versions.size());
        for (ToolVersion version : versions) {
            result.add(new ToolVersionBo(version, inherited));
        }
        return result;
    }
}
