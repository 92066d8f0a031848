package com.branovia.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

import org.springframework.stereotype.Component;

/**
 * The server's own metrics about its discovery sources: how often monitoring of a source was
 * (re)started and how long each monitoring pass over it takes. A source's metrics are removed
 * when its monitoring stops.
 */
@Component
public class BranoviaMetrics {

    private final MetricRegistry registry = new MetricRegistry();

    /**
     * Monitoring of the source (re)starts.
     */
    public void addSource(String sourceName) {
        // Named discoverySource.starts.<source>. The counter is created on the first start and
        // incremented on every later one.
        registry.counter(MetricRegistry.name("discoverySource", "starts", sourceName)).inc();
    }

    public void deleteSource(String sourceName) {
        // Removes every metric whose name ends with "." plus the source name, covering both the
        // starts counter and the timer. Deleting "b" also removes the metrics of a source named
        // "a.b".
        registry.removeMatching((name, metric) -> name.endsWith("." + sourceName));
    }

    /**
     * The timer of the monitoring passes over the source.
     */
    public Timer getTimer(Class<?> sourceClass, String sourceName) {
        // Named by the class's full name plus the source. The same pair always returns the same
        // timer.
        return registry.timer(MetricRegistry.name(sourceClass, sourceName));
    }
}
