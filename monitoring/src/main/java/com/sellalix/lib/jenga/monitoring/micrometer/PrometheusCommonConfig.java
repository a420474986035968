/*
 * Builds Prometheus meter registries preloaded with JVM and system metric binders, either a fresh
 * one per call or one shared instance.
 */
package com.sellalix.lib.jenga.monitoring.micrometer;

import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

public class PrometheusCommonConfig {

    /**
     * The enum holder delays building the shared registry until getSingleton first touches it.
     * Enum class initialization guarantees the registry is built only once, even when callers
     * arrive concurrently.
     */
    private enum InstanceHolder {
        INSTANCE;
        private final PrometheusMeterRegistry registry = newRegistryWithCommonOptions();
    }

    public static PrometheusMeterRegistry getSingleton() {
       return InstanceHolder.INSTANCE.registry;
    }

    /**
     * Each call returns a new, independent registry with its own binders; only getSingleton hands
     * out the shared one.
     */
    public static PrometheusMeterRegistry newRegistryWithCommonOptions() {
        // The binders below register their meters on this registry, so those meters appear in its
        // scrape output from the start.
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

// Then add binders:
        new JvmMemoryMetrics().bindTo(registry);
        new JvmHeapPressureMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ClassLoaderMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new UptimeMetrics().bindTo(registry);


        return registry;
    }

}
