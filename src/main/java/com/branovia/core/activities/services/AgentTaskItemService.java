package com.branovia.core.activities.services;

import com.branovia.core.activities.entities.ItemStatusAndAgentAndCount;
import com.branovia.core.agents.entities.Agent;
import com.branovia.model.AgentTask;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.AgentTaskStatusCounter;
import com.branovia.model.EndpointServer;
import com.branovia.model.shared.AgentTaskItemStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Hibernate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agent task items: which are next to run, and their counts by status.
 */
@Service
public class AgentTaskItemService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The items waiting to run (UNKNOWN), oldest first, as many as may start while the QUEUED
     * ones still run: at most maxConcurrentOperations items are QUEUED at a time.
     */
    @Transactional(readOnly = true)
    public List<AgentTaskItem> findProcessableItems(int maxConcurrentOperations) {
        // The limit is global: QUEUED items of every task count against it, not just one task's.
        Long running = entityManager.createQuery("select count(i) from AgentTaskItem i where i.agentTaskItemStatus = :queued",
                Long.class)
                .setParameter("queued", AgentTaskItemStatus.QUEUED)
                .getSingleResult();
        // Example: limit 10 with 7 QUEUED leaves 3 to start. If more are QUEUED than the limit
        // allows, this goes negative.
        int free = maxConcurrentOperations - running.intValue();
        // Returns early because setMaxResults rejects a negative count, and zero would fetch
        // nothing anyway.
        if (free <= 0) {
            return new ArrayList<>();
        }
        // Fetches the task with each item so it can be read after this read-only transaction ends.
        // The left join keeps items that have no server.
        List<AgentTaskItem> items = entityManager.createQuery("select i from AgentTaskItem i join fetch i.task"
                + " left join fetch i.endpointServer where i.agentTaskItemStatus = :waiting order by i.id", AgentTaskItem.class)
                .setParameter("waiting", AgentTaskItemStatus.UNKNOWN)
                .setMaxResults(free)
                .getResultList();
        return items;
    }

    /**
     * Marks the item QUEUED (handed to the execution server) and started now.
     *
     * @return the item as stored
     */
    @Transactional
    public AgentTaskItem markAgentTaskItemAsQueued(AgentTaskItem agentTaskItem) {
        // Reloads the item so it is managed here; the change is then written at commit without a
        // merge, whatever state the argument is in.
        AgentTaskItem item = entityManager.find(AgentTaskItem.class, agentTaskItem.getId());
        if (item == null) {
            throw new IllegalStateException("No agent task item with id " + agentTaskItem.getId());
        }
        item.setStatus(AgentTaskItemStatus.QUEUED);
        // Keeps the first start date when an item is queued again.
        if (item.getStartDate() == null) {
            item.setStartDate(new Date());
        }
        return item;
    }

    /**
     * The task, or null; with its items (and their servers) loaded when asked.
     */
    @Transactional(readOnly = true)
    public AgentTask getAgentTask(Long id, boolean withItems) {
        // Handles a null id here, since find rejects a null key.
        AgentTask task = id == null ? null : entityManager.find(AgentTask.class, id);
        if (task != null && withItems) {
            // Loads the items and their servers inside the transaction so callers can read them
            // afterwards.
            for (AgentTaskItem item : task.getItems()) {
                Hibernate.initialize(item.getEndpointServer());
            }
        }
        return task;
    }

    /**
     * How many of the task's items are in each status.
     */
    @Transactional(readOnly = true)
    public List<AgentTaskStatusCounter> getAgentTaskStatusCounterByAgentTask(AgentTask agentTask) {
        // Statuses with no items are left out of the list rather than given a zero count.
        List<Object[]> rows = entityManager.createQuery("select i.agentTaskItemStatus, count(i) from AgentTaskItem i"
                + " where i.task.id = :taskId group by i.agentTaskItemStatus", Object[].class)
                .setParameter("taskId", agentTask.getId())
                .getResultList();
        return rows.stream().map(row -> new AgentTaskStatusCounter((AgentTaskItemStatus) row[0], (Long) row[1]))
                .collect(Collectors.toList());
    }

    /**
     * For each of the servers with items in one of the statuses: per status, the number of its
     * items per agent.
     */
    @Transactional(readOnly = true)
    public Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> getStatusesForVmGroupByStatus(
            List<EndpointServer> endpointServers, List<AgentTaskItemStatus> statuses) {
        Map<Long, Map<AgentTaskItemStatus, List<ItemStatusAndAgentAndCount>>> result = new HashMap<>();
        // Returns early because an empty IN list is not valid in the query.
        if (endpointServers.isEmpty() || statuses.isEmpty()) {
            return result;
        }
        List<Long> serverIds = endpointServers.stream().map(EndpointServer::getId).collect(Collectors.toList());
        List<Object[]> rows = entityManager.createQuery("select i.endpointServer.id, i.agentTaskItemStatus, i.agentName,"
                + " i.agentVersion, count(i) from AgentTaskItem i where i.endpointServer.id in :serverIds"
                + " and i.agentTaskItemStatus in :statuses"
                + " group by i.endpointServer.id, i.agentTaskItemStatus, i.agentName, i.agentVersion", Object[].class)
                .setParameter("serverIds", serverIds)
                .setParameter("statuses", statuses)
                .getResultList();
        for (Object[] row : rows) {
            AgentTaskItemStatus status = (AgentTaskItemStatus) row[1];
            // Without an agent name the count is kept under a null agent, and any version is
            // dropped.
            Agent agent = row[2] == null ? null : new Agent((String) row[2], (String) row[3]);
            // Servers with no matching items get no key. The EnumMap keeps statuses in enum order.
            result.computeIfAbsent((Long) row[0], id -> new EnumMap<>(AgentTaskItemStatus.class))
                    .computeIfAbsent(status, s -> new ArrayList<>())
                    .add(new ItemStatusAndAgentAndCount(status, agent, (Long) row[4]));
        }
        return result;
    }
}
