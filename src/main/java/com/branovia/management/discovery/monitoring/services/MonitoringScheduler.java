package com.branovia.management.discovery.monitoring.services;

import com.branovia.event.AsyncContext;
import com.branovia.management.discovery.monitoring.entities.DiscoverySourceMonitor;
import com.branovia.management.discovery.vcenter.entities.VCenterDiscoverySource;
import com.branovia.management.discovery.vcenter.repositories.VCenterDiscoverySourceRepository;
import com.branovia.model.DiscoverySource;
import com.branovia.model.shared.ConnectionStatus;
import com.branovia.model.shared.RefreshEventType;
import com.branovia.service.ModelChangeInformer;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Monitors every active vCenter discovery source with its own VCenterMonitor, one cycle at a
 * time on the monitoring task scheduler: the first cycle connects and reads the whole inventory,
 * each later one applies the changes since; after a cycle the next one comes after the monitor's
 * sleep time for success, after a failure the monitor is closed and started anew after its sleep
 * time for error. The outcome of the last cycle is the source's connection status.
 * <p>
 * Each cycle reads the source as stored, so a source added or changed inside a transaction is
 * monitored from its commit on.
 */
@Service("discoverySourceMonitoringScheduler")
public class MonitoringScheduler {

    private static final Logger logger = LoggerFactory.getLogger(MonitoringScheduler.class);

    @Autowired
    @Qualifier("monitoringScheduler")
    private TaskScheduler taskScheduler;
    /** The vCenter monitors (VCenterMonitor, a prototype: a new one each time). */
    @Autowired
    private ObjectProvider<DiscoverySourceMonitor<VCenterDiscoverySource>> vCenterMonitors;
    @Autowired
    private VCenterDiscoverySourceRepository repository;
    @Autowired
    private AsyncContext asyncContext;
    @Autowired
    private ModelChangeInformer modelChangeInformer;

    private final Map<Long, Monitoring> monitorings = new ConcurrentHashMap<>();

    /**
     * Starts monitoring the active vCenter sources once the server is up.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startAll() {
        for (VCenterDiscoverySource discoverySource : repository.findAll()) {
            add(discoverySource);
        }
    }

    /**
     * Starts monitoring the source if it is active (anew, if it was monitored already).
     */
    public void add(VCenterDiscoverySource discoverySource) {
        if (!discoverySource.isActive()) {
            return;
        }
        Long id = discoverySource.getId();
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    start(id);
                }
            });
        } else {
            start(id);
        }
    }

    /**
     * Monitors the source with its new settings.
     */
    public void replace(VCenterDiscoverySource discoverySource) {
        remove(discoverySource);
        add(discoverySource);
    }

    /**
     * Stops monitoring the source; returns once a cycle under way has ended.
     */
    public void remove(DiscoverySource discoverySource) {
        Monitoring monitoring = monitorings.remove(discoverySource.getId());
        if (monitoring != null) {
            monitoring.stop();
        }
    }

    /**
     * The outcome of the source's last monitoring cycle: UNKNOWN before the first one, and for
     * sources that are not monitored.
     */
    public ConnectionStatus getConnectionStatus(DiscoverySource discoverySource) {
        Monitoring monitoring = monitorings.get(discoverySource.getId());
        return monitoring == null ? ConnectionStatus.UNKNOWN : monitoring.status;
    }

    /**
     * Why the source's last monitoring cycle failed, or null.
     */
    public String getErrorMessage(DiscoverySource discoverySource) {
        Monitoring monitoring = monitorings.get(discoverySource.getId());
        return monitoring == null ? null : monitoring.errorMessage;
    }

    @PreDestroy
    public void stopAll() {
        for (Long id : monitorings.keySet()) {
            Monitoring monitoring = monitorings.remove(id);
            if (monitoring != null) {
                monitoring.stop();
            }
        }
    }

    private void start(Long id) {
        Monitoring monitoring = new Monitoring(id);
        Monitoring previous = monitorings.put(id, monitoring);
        if (previous != null) {
            previous.stop();
        }
        monitoring.scheduleIn(0);
    }

    private void informStatusChanged() {
        modelChangeInformer.modelChanged(RefreshEventType.VCENTER);
    }

    /**
     * The monitoring of one source.
     */
    private final class Monitoring implements Runnable {

        private final Long id;
        private DiscoverySourceMonitor<VCenterDiscoverySource> monitor;
        private ScheduledFuture<?> future;
        private volatile boolean stopped;
        private volatile ConnectionStatus status = ConnectionStatus.UNKNOWN;
        private volatile String errorMessage;

        private Monitoring(Long id) {
            this.id = id;
        }

        @Override
        public synchronized void run() {
            if (stopped) {
                return;
            }
            long[] delay = new long[1];
            asyncContext.runAsSystemUser(() -> delay[0] = cycle());
            if (!stopped) {
                scheduleIn(delay[0]);
            }
        }

        /**
         * Runs one cycle; returns the time to wait before the next one (ms).
         */
        private long cycle() {
            try {
                if (monitor == null) {
                    VCenterDiscoverySource discoverySource = repository.findById(id).orElse(null);
                    if (discoverySource == null || !discoverySource.isActive()) {
                        stopped = true;
                        monitorings.remove(id, this);
                        return 0;
                    }
                    monitor = vCenterMonitors.getObject();
                    monitor.setDiscoverySource(discoverySource);
                    monitor.init(() -> modelChangeInformer.modelChanged(RefreshEventType.ENDPOINT_SERVER));
                    monitor.startMonitor();
                }
                monitor.doMonitor();
                setStatus(ConnectionStatus.OK, null);
                return monitor.getSleepTimeForSuccess();
            } catch (RuntimeException e) {
                logger.warn("Monitoring of discovery source {} failed: {}", id, e.toString(), e);
                setStatus(ConnectionStatus.ERROR, rootMessage(e));
                long delay = monitor != null ? monitor.getSleepTimeForError() : 60000;
                closeMonitor();
                return delay;
            }
        }

        private void setStatus(ConnectionStatus newStatus, String newErrorMessage) {
            boolean changed = newStatus != status || (newErrorMessage != null && !newErrorMessage.equals(errorMessage));
            status = newStatus;
            errorMessage = newErrorMessage;
            if (changed) {
                informStatusChanged();
            }
        }

        private synchronized void scheduleIn(long delayMs) {
            if (!stopped) {
                future = taskScheduler.schedule(this, new Date(System.currentTimeMillis() + delayMs));
            }
        }

        private void stop() {
            stopped = true;
            ScheduledFuture<?> scheduled = future;
            if (scheduled != null) {
                scheduled.cancel(false);
            }
            synchronized (this) {
                closeMonitor();
            }
        }

        private void closeMonitor() {
            if (monitor != null) {
                try {
                    monitor.close();
                } catch (RuntimeException e) {
                    logger.debug("Closing the monitor of discovery source {} failed", id, e);
                }
                monitor = null;
            }
        }

        private String rootMessage(Throwable e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            String message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
            return e == cause ? message : e.getMessage() + ": " + message;
        }
    }
}
