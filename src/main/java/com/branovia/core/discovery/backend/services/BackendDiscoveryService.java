package com.branovia.core.discovery.backend.services;

import com.branovia.core.activities.services.ActivityService;
import com.branovia.core.backends.entities.Backend;
import com.branovia.core.backends.services.BackendService;
import com.branovia.core.discovery.backend.entities.BackendDiscovery;
import com.branovia.core.discovery.backend.entities.DiscoveryStatus;
import com.branovia.core.localization.services.Messages;
import com.branovia.model.Activity;
import com.branovia.model.ActivityCommand;
import com.branovia.model.AgentTaskItem;
import com.branovia.model.shared.AgentTaskAction;
import com.branovia.model.shared.AgentTaskItemStatus;
import com.branovia.model.shared.exceptions.BranoviaException;
import com.branovia.queryengine.entities.Filter;
import com.branovia.queryengine.services.MongoStyleQueryUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Discoveries of backends: each backend's plugin is run on the backend's server (an
 * INVOKE_RUNNABLE item of an activity, carried out by the execution server through the server's
 * connector), which brings what the backend knows of the servers into the servers' records. A
 * backend's discovery date is the end of its last successful run.
 */
@Service
public class BackendDiscoveryService {

    private static final Logger logger = LoggerFactory.getLogger(BackendDiscoveryService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private BackendService backendService;

    @Autowired
    private ActivityService activityService;

    @Autowired
    private MongoStyleQueryUtil mongoStyleQueryUtil;

    /**
     * Starts a discovery of the backends, as the logged-in user.
     *
     * @return the id of the discovery
     * @throws IllegalArgumentException no backend is given, or there is no backend with one of
     *                                  the ids, or the user may not see a backend's server
     */
    @Transactional(rollbackFor = Exception.class)
    public Long createDiscovery(Long[] backendIds) {
        // Rejected before anything is created.
        if (backendIds == null || backendIds.length == 0) {
            throw new IllegalArgumentException(Messages.message("backend_discovery_no_backends"));
        }
        List<Backend> backends = new ArrayList<>();
        ActivityCommand[] commands = new ActivityCommand[backendIds.length];
        // Every backend is read before the activity exists, so an unknown id fails without
        // creating one. Duplicate ids each get their own command.
        for (int i = 0; i < backendIds.length; i++) {
            Backend backend = backendService.readById(backendIds[i]);
            if (backend == null) {
                throw new IllegalArgumentException(Messages.message("backend_not_found", backendIds[i]));
            }
            backends.add(backend);
            // Each command targets only the backend's own server.
            commands[i] = new ActivityCommand(new Filter(mongoStyleQueryUtil.in("id", backend.getEndpointServer().getId())),
                    AgentTaskAction.INVOKE_RUNNABLE);
        }
        Activity activity;
        try {
            // rollbackFor covers every exception, so a failure after this call also undoes the
            // activity.
            activity = activityService.createActivity(commands);
        } catch (BranoviaException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // one task per command, in their order, each with the item of the backend's server
        for (int i = 0; i < backends.size(); i++) {
            // The backend id lets a finished item update its backend's discovery date.
            for (AgentTaskItem item : activity.getTasks().get(i).getItems()) {
                item.setBackendId(backends.get(i).getId());
            }
        }
        BackendDiscovery discovery = new BackendDiscovery();
        discovery.setActivity(activity);
        for (Backend backend : backends) {
            discovery.getBackendIds().add(backend.getId());
        }
        discovery.setCreateDate(new Date());
        // Persisted in the same transaction as the activity.
        entityManager.persist(discovery);
        logger.info("Discovery {} of {} backend(s) started", discovery.getId(), backends.size());
        return discovery.getId();
    }

    /**
     * Where the discovery stands, from the items of its activity. The backends whose run ended
     * successfully get its end as their discovery date.
     *
     * @throws IllegalArgumentException there is no discovery with this id
     */
    @Transactional
    public DiscoveryStatus readDiscoveryStatus(Long discoveryId) {
        // A null id is reported as not found.
        BackendDiscovery discovery = discoveryId == null ? null : entityManager.find(BackendDiscovery.class, discoveryId);
        if (discovery == null) {
            throw new IllegalArgumentException(Messages.message("backend_discovery_not_found", discoveryId));
        }
        // Once ended, the stored status is returned without reading the items again.
        if (discovery.getStatus() != null) {
            return discovery.getStatus();
        }
        List<AgentTaskItem> items = discovery.getActivity() == null ? new ArrayList<>()
                : entityManager.createQuery("select i from AgentTaskItem i where i.task.activity = :activity",
                        AgentTaskItem.class)
                        .setParameter("activity", discovery.getActivity())
                        .getResultList();
        boolean started = false;
        boolean finished = true;
        // No items counts as failed; with none, finished stays true, so such a discovery ends
        // FAILED at once.
        boolean failed = items.isEmpty();
        for (AgentTaskItem item : items) {
            AgentTaskItemStatus status = item.getStatus();
            // Started as soon as any item has a status other than null or UNKNOWN.
            started |= status != null && status != AgentTaskItemStatus.UNKNOWN;
            // A null status keeps the discovery unfinished.
            finished &= status != null && status.isFinished();
            // A single FAILED or CANCELLED item fails the whole discovery, even when the others
            // are DONE.
            failed |= status == AgentTaskItemStatus.FAILED || status == AgentTaskItemStatus.CANCELLED;
            // DONE items update dates on every poll, even before the end. Repeats are harmless
            // because dates only move forward.
            if (status == AgentTaskItemStatus.DONE) {
                setDiscoveryDate(item);
            }
        }
        if (!finished) {
            // Nothing is stored, so the next call reads the items again.
            return started ? DiscoveryStatus.IN_PROGRESS : DiscoveryStatus.NONE;
        }
        discovery.setStatus(failed ? DiscoveryStatus.FAILED : DiscoveryStatus.COMPLETED);
        discovery.setEndDate(new Date());
        logger.info("Discovery {} ended: {}", discovery.getId(), discovery.getStatus());
        return discovery.getStatus();
    }

    private void setDiscoveryDate(AgentTaskItem item) {
        // Skipped when the item has no backend id or the backend has been deleted.
        Backend backend = item.getBackendId() == null ? null : entityManager.find(Backend.class, item.getBackendId());
        // An item without an end date uses the current time.
        Date end = item.getEndDate() != null ? item.getEndDate() : new Date();
        // The date only moves forward: stored 10:00 and an item ending at 09:00 keeps 10:00.
        if (backend != null && (backend.getDiscoveryDate() == null || backend.getDiscoveryDate().before(end))) {
            backend.setDiscoveryDate(end);
        }
    }
}
