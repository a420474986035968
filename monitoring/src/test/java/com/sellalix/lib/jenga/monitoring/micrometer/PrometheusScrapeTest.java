/*
 * Checks a Prometheus registry built with the common options in two ways. The first test looks for
 * JVM and process meters in the scrape, forces a collection, and waits for the GC pause meter. The
 * second serves the registry through the servlet in an embedded Tomcat and reads it back over
 * HTTP.
 */
package com.sellalix.lib.jenga.monitoring.micrometer;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class PrometheusScrapeTest {

    @Test
    void registryRecordsGcPausesAfterBinding() throws Exception {
        // Each test builds its own registry, so the binder meters asserted next must already be
        // present before any collection happens.
        PrometheusMeterRegistry registry = PrometheusCommonConfig.newRegistryWithCommonOptions();
        assertThat(registry.scrape()).contains("jvm_memory_used_bytes", "jvm_threads_live_threads",
                "process_uptime_seconds", "jvm_gc_overhead_percent");
        // Allocates until the JVM reports a collection after the binding (System.gc() may be ignored).
        long collections = gcCount();
        while (gcCount() == collections) garbage = new byte[64 * 1024];
        // GC notifications arrive asynchronously, and only while the GC binder stays open.
        String scrape = registry.scrape();
        // Rescrapes every 10 ms until the pause counter shows up or 30 seconds pass; the assertion
        // after the loop then reports the last scrape.
        for (long end = System.currentTimeMillis() + 30_000; !scrape.contains("jvm_gc_pause_seconds_count")
                && System.currentTimeMillis() < end; scrape = registry.scrape()) {
            Thread.sleep(10);
        }
        assertThat(scrape).contains("jvm_gc_pause_seconds_count");
    }

    /**
     * Holds only the latest array, so every earlier allocation in the loop becomes unreachable
     * garbage.
     */
    static volatile byte[] garbage;

    /**
     * Sums collection counts over every collector bean, so a collection by any collector changes
     * the total.
     */
    static long gcCount() {
        return ManagementFactory.getGarbageCollectorMXBeans().stream().mapToLong(GarbageCollectorMXBean::getCollectionCount).sum();
    }

    @Test
    void servletWritesTheScrapeOverHttp() throws Exception {
        PrometheusMeterRegistry registry = PrometheusCommonConfig.newRegistryWithCommonOptions();
        registry.counter("served_requests", "city", "Málaga").increment(3);
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 lets the connector take any free port, which is read back once Tomcat has
        // started.
        tomcat.setPort(0);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        // Empty context path plus the /prometheus mapping makes the servlet answer exactly at
        // /prometheus.
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "prometheus", new MicrometerPrometheusServlet(registry));
        ctx.addServletMappingDecoded("/prometheus", "prometheus");
        tomcat.start();
        try {
            int port = tomcat.getConnector().getLocalPort();
            HttpResponse<String> resp = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/prometheus")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertThat(resp.statusCode()).isEqualTo(200);
            assertThat(resp.headers().firstValue("Cache-Control")).hasValue("must-revalidate,no-cache,no-store");
            // The counter is exposed with a _total suffix and increment(3) renders as 3.0. The
            // non-ASCII label only matches if the servlet's encoding and the client's decoding
            // agree.
            assertThat(resp.body()).contains("served_requests_total{city=\"Málaga\",} 3.0", "jvm_memory_used_bytes");
        } finally {
            // Stopping and destroying in finally releases the connector even when an assertion
            // above fails.
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
