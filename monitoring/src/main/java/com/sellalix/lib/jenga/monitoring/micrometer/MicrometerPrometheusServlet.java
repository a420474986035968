/*
 * Serves the scrape text of a Prometheus registry as the body of each HTTP GET, with caching
 * disabled so every request sees current values. The registry is fixed at construction, and a null
 * registry yields an empty 200 response.
 */
package com.sellalix.lib.jenga.monitoring.micrometer;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MicrometerPrometheusServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(MicrometerPrometheusServlet.class);

    private final PrometheusMeterRegistry registry;

    public MicrometerPrometheusServlet(PrometheusMeterRegistry registry) {
        this.registry = registry;
    }
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
        String payload = registry != null ? registry.scrape() : "";
        // Status and headers are set before the stream is obtained, and try-with-resources closes
        // the stream after the write. A write failure is only logged, so the client may receive a
        // truncated body.
        try (ServletOutputStream os = resp.getOutputStream()) {
            os.write(payload.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.info("Output stream returned an error");
        }
    }
}
