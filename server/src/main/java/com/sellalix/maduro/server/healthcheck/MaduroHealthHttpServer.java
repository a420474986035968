/*
 * Starts an HTTP server that exposes health endpoints backed by three injected checks, and stops
 * it on request. The constructor only stores the checks. init builds a system handler that uses
 * all three checks plus the shared Prometheus registry, and a keepalive handler that uses two of
 * them, then starts both on the given port, or on 12996 when no port is given. If starting throws
 * IOException, the error is logged and the server field is left unset, so a later stop does
 * nothing.
 */
package com.sellalix.maduro.server.healthcheck;

import com.sellalix.lib.jenga.echo.JengaEcho;
import com.sellalix.lib.jenga.echo.handlers.SystemHandler;
import com.sellalix.lib.jenga.echo.spec.EndpointHandler;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.lib.jenga.monitoring.micrometer.PrometheusCommonConfig;
import com.sellalix.maduro.server.healthcheck.checks.MaduroApiHealthCheck;
import com.sellalix.maduro.server.healthcheck.checks.PortsHealthCheck;
import com.sellalix.maduro.server.healthcheck.checks.TestSendHealthCheck;
import com.sellalix.maduro.server.healthcheck.endpoints.KeepAliveEndpointHandler;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Serves the health endpoints over HTTP; stop has nothing to shut down until init has started the
 * server.
 */
@Component
public class MaduroHealthHttpServer {
    private static final Logger log = LoggerFactory.getLogger(MaduroHealthHttpServer.class);
    /**
     * Assigned only after start returns successfully; it stays null before init and after an init
     * that fails.
     */
    private JengaEcho jengaEcho;
    private final PortsHealthCheck portsHealthCheck;
    private final TestSendHealthCheck testSendHealthCheck;
    private final MaduroApiHealthCheck maduroApiHealthCheck;

    public MaduroHealthHttpServer(PortsHealthCheck portsHealthCheck, TestSendHealthCheck testSendHealthCheck, MaduroApiHealthCheck maduroApiHealthCheck) {
        this.portsHealthCheck = portsHealthCheck;
        this.testSendHealthCheck = testSendHealthCheck;
        this.maduroApiHealthCheck = maduroApiHealthCheck;
    }

    public void init() {
        // The no-argument variant always binds the fixed port 12996.
        init(12996);
    }

    public void init(int port) {
        try {
            log.info("Starting Health HTTP endpoints...");
            // All three checks back the system endpoint. Keepalive below gets only test send and
            // ports, so an API failure does not change its status.
            final HealthCheck[] systemChecks = {portsHealthCheck, testSendHealthCheck, maduroApiHealthCheck};

            final EndpointHandler[] endpoints = {
                    new SystemHandler().withHealthChecks(systemChecks).withPrometheusRegistry(PrometheusCommonConfig.getSingleton()),
                    new KeepAliveEndpointHandler(testSendHealthCheck, portsHealthCheck)
            };
            // The field is assigned only after start has returned, so a start that throws leaves
            // it unchanged.
            jengaEcho = JengaEcho.configure(endpoints).prettyPrint(true).start(port);
            jengaEcho.report();
            log.info("Started Health HTTP endpoints");
        } catch (IOException e) {
            // The failure is logged rather than rethrown, so the caller carries on without health
            // endpoints.
            log.error("Could not create healthcheck endpoint", e);
        }
    }

    public void stop() {
        // The null guard makes stop harmless when init never ran or failed.
        if (jengaEcho != null) {
            jengaEcho.stop();
        }
    }
}
