package com.branovia.core.agentpackages.services;

import com.branovia.core.agents.entities.Agent;
import com.branovia.core.agents.entities.ToolVersionBo;
import com.branovia.core.agents.services.ToolPermissions;
import com.branovia.core.agents.services.ToolVersionService;
import com.branovia.core.auditing.services.LogService;
import com.branovia.core.authorization.services.AuthorizationService;
import com.branovia.core.localization.services.Messages;
import com.branovia.dao.AgentPackageDao;
import com.branovia.model.AgentPackage;
import com.branovia.model.AppUser;
import com.branovia.model.shared.LogLevel;
import com.branovia.model.shared.Permission;
import com.branovia.model.shared.exceptions.ElementNotFoundException;
import com.branovia.vmanage.server.client.model.DeleteElementException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and removes management packages. The "NotSecured" reads answer whoever asks; the others
 * keep to the packages of the tools the logged-in user may manage.
 */
@Service
public class NewAgentPackageService {

    @Autowired
    private AgentPackageDao packageDao;

    @Autowired
    private ToolPermissions toolPermissions;

    @Autowired
    private ToolVersionService toolVersionService;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    private LogService logService;

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Every revision of the packages of the tools the logged-in user may manage, and the packages
     * of no tool; by id.
     */
    @Transactional(readOnly = true)
    public List<AgentPackage> read() {
        List<AgentPackage> packages = entityManager
                .createQuery("select p from AgentPackage p order by p.id", AgentPackage.class)
                .getResultList();
        Set<String> permitted = toolPermissions.readPermittedToolNames();
        // A null set means no restriction, so every package is returned.
        if (permitted == null) {
            return packages;
        }
        return packages.stream()
                .filter(p -> p.getAgentName() == null || permitted.contains(p.getAgentName()))
                .collect(Collectors.toList());
    }

    /**
     * The package with the id, or null.
     */
    @Transactional(readOnly = true)
    public AgentPackage readNotSecured(Long id) {
        return packageDao.get(id);
    }

    /**
     * The package of the agent with this name and revision, or null.
     */
    @Transactional(readOnly = true)
    public AgentPackage readByNameAndRevisionAndAgentNotSecured(String name, String revision, Agent agent) {
        for (AgentPackage agentPackage : packageDao.findByAgent(agent.getName(), agent.getVersion())) {
            // Name and revision must match exactly; a null matches only a null.
            if (Objects.equals(agentPackage.getName(), name) && Objects.equals(agentPackage.getRevision(), revision)) {
                return agentPackage;
            }
        }
        return null;
    }

    /**
     * The revisions of the tool's package with this name, newest first.
     */
    @Transactional(readOnly = true)
    public List<AgentPackage> readByNameAndToolInDescRevisionOrder(String name, String toolName, String toolVersion) {
        List<AgentPackage> result = new ArrayList<>();
        for (AgentPackage agentPackage : packageDao.findByAgent(toolName, toolVersion)) {
            if (Objects.equals(agentPackage.getName(), name)) {
                result.add(agentPackage);
            }
        }
        // Reversed revision order puts the newest first and a null revision last.
        result.sort(Collections.reverseOrder((a, b) ->
                AgentPackageRevisionService.REVISION_ORDER.compare(a.getRevision(), b.getRevision())));
        return result;
    }

    /**
     * Removes the package with its properties, property files and health script attachments;
     * servers that have it installed keep its name. A package that a policy rule applies cannot
     * be removed.
     *
     * @param secured whether the logged-in user must be allowed to manage the library and the
     *        package's tool
     * @throws ElementNotFoundException there is no package with the id
     * @throws DeleteElementException a policy rule applies the package
     */
    @Transactional
    public void delete(Long id, boolean secured) throws ElementNotFoundException, DeleteElementException {
        // Existence is checked before permission, so an unknown id gives not-found even to a user
        // who may not delete.
        AgentPackage agentPackage = packageDao.get(id);
        if (agentPackage == null) {
            throw new ElementNotFoundException(Messages.message("service_package_not_found", id));
        }
        // Read even when not secured, because the audit log records the user, which may be null.
        AppUser user = authorizationService.readLoggedInUser();
        if (secured && !mayManage(user, agentPackage)) {
            throw new AccessDeniedException(Messages.message("gwtrpc_access_denied_error"));
        }
        Long rules = entityManager
                .createQuery("select count(r) from PolicyRule r where r.agentPackage = :agentPackage", Long.class)
                .setParameter("agentPackage", agentPackage)
                .getSingleResult();
        // Any policy rule that applies the package blocks the removal.
        if (rules > 0) {
            throw new DeleteElementException(Messages.message("service_package_attached_to_rule", agentPackage.getFullName()));
        }
        // Read before the removal so the audit message can still name the package and tool.
        String fullName = agentPackage.getFullName();
        String toolName = readToolDisplayName(agentPackage);
        entityManager.remove(agentPackage);
        logService.log(LogLevel.AUDIT, Messages.message("logs_AgentPackageService_removeService", fullName, toolName),
                null, user);
    }

    private boolean mayManage(AppUser user, AgentPackage agentPackage) {
        // No user means no permission. MANAGE_LIBRARY is needed, and for a package of a tool, the
        // right to manage that tool.
        if (user == null || !authorizationService.hasPermission(user, Permission.MANAGE_LIBRARY)) {
            return false;
        }
        return agentPackage.getAgentName() == null
                || authorizationService.canManageTools(new String[] {agentPackage.getAgentName()});
    }

    private String readToolDisplayName(AgentPackage agentPackage) {
        ToolVersionBo toolVersionBo = toolVersionService.readByNameAndVersion(agentPackage.getAgentName(),
                agentPackage.getAgentVersion());
        return toolVersionBo != null ? toolVersionBo.getDisplayName() : agentPackage.getAgentName();
    }
}
