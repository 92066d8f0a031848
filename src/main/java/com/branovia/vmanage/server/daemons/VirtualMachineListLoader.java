/*
 * A Spring service that, once constructed, schedules a recurring core-server poll that runs as the
 * system user. Each run handles pending controller events. The first run also configures the core
 * server from the stored settings and the newest agent discovery file, syncs servers and fails
 * tasks left running from a previous run, and marks the system ready after handling events. A flag
 * under a mutex makes an overlapping run return at once, and a lock serialises the update work.
 */
package com.branovia.vmanage.server.daemons;

import com.branovia.config.SystemIsReadyFlag;
import com.branovia.event.AsyncContext;
import com.branovia.management.agents.discovery.dto.AgentDiscoveryFileDto;
import com.branovia.management.agents.discovery.services.AgentDiscoveryFileService;
import com.branovia.model.shared.SystemSettings;
import com.branovia.vmanage.server.service.SettingsService;
import com.branovia.vmanage.server.service.VControllerManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class VirtualMachineListLoader {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private AgentDiscoveryFileService agentDiscoveryFileService;

    @Autowired
    private VControllerManager vControllerService;

    @Autowired
    private VControllerWorker vControllerWorker;

    /**
     * Guarded by pollingStateMutex, and true while a run is in progress.
     */
    private boolean esPoolingInProgress;

    private final Object pollingStateMutex = new Object();
    private final ReentrantLock vmsUpdateLock = new ReentrantLock();

    @Autowired
    private TaskScheduler taskScheduler;

    @Autowired
    private AsyncContext asyncContext;


    /**
     * True until the first run claims it. getAndSet lets exactly one run do the startup work.
     */
    private AtomicBoolean allStatus = new AtomicBoolean(true);


    @PostConstruct
    public void initScheduler() {
        taskScheduler.schedule(() -> asyncContext.runAsSystemUser(this::doPollExecutionServers), new CoreServerInitializationTrigger(settingsService));
    }

    private void doPollExecutionServers() {
        log.trace("Starting to refresh information about VMs and agents from execution servers");
        // Check and set happen under one mutex, so of two concurrent runs only one proceeds. The
        // other returns without touching the flag.
        synchronized (pollingStateMutex) {
            if (esPoolingInProgress) {
                log.trace("Returning, Already refreshing");
                return;
            }
            esPoolingInProgress = true;
        }

        try {
            log.trace("Starting information refreshing from core server");
            vmsUpdateLock.lock();
            try {
                // The flag is cleared before the startup work. If that work throws, later runs
                // skip it and SystemIsReadyFlag is not set by this class.
                boolean firstRun = allStatus.getAndSet(false);
                if (firstRun) {
                    configureCoreServerAtStartup();
                    failAllRunningTasksFromPreviousRunIfExists();
                }

                vControllerService.handleEvents();

                if (firstRun) {
                    // Readiness is set only after the first event handling finishes without an
                    // exception.
                    SystemIsReadyFlag.setReady();
                }
            } catch (Exception e) {
                // Errors are logged rather than rethrown, so the scheduler keeps firing later
                // polls.
                log.error("An error has occurred while refreshing information about VMs and agents from core server", e);
            } finally {
                vmsUpdateLock.unlock();
            }

            log.trace("Information refreshing from core server finished.");
        } catch (Exception e) {
            log.error("An error has occurred while polling execution servers", e);
        } finally {
            // Reset in finally, so a failed run doesn't make every later run return early.
            synchronized (pollingStateMutex) {
                esPoolingInProgress = false;
            }
            log.trace("Refreshing VMs and agents from execution servers finished");
        }
    }

    private void failAllRunningTasksFromPreviousRunIfExists() {
        vControllerWorker.failAllRunningTasksFromPreviousRunIfExists();
    }

    private void configureCoreServerAtStartup() {
        SystemSettings settings = settingsService.getSProperties();
        AgentDiscoveryFileDto dto = agentDiscoveryFileService.readMostUpdated();
        // Without a discovery file, the settings go to configureCoreServer unchanged.
        if (dto != null) {
            settings.setDiscoveryContent(dto.getLongTextContent());
            settings.setDiscoveryVersion(dto.getVersion());
        }
        settingsService.configureCoreServer(settings);
        vControllerService.syncServers();
    }
}
