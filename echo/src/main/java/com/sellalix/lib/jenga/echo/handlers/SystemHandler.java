/*
 * Serves monitoring data under the "system" path for GET requests, choosing the response from the
 * request URI. Because strictMatching is false, every GET under that context reaches handle. A URI
 * that SystemPath does not recognize gets an HTML index linking six sub-paths, while known ones
 * return ping text, application info, health, runtime info, a thread dump or a Prometheus scrape.
 * The with* methods set the info, health and registry state before the handler is registered.
 */
package com.sellalix.lib.jenga.echo.handlers;

import com.sellalix.lib.jenga.echo.spec.EchoConstants;
import com.sellalix.lib.jenga.echo.spec.EndpointHandler;
import com.sellalix.lib.jenga.echo.spec.RequestContext;
import com.sellalix.lib.jenga.echo.spec.RequestMethod;
import com.sellalix.lib.jenga.echo.spec.RequestOutcome;
import com.sellalix.lib.jenga.monitoring.MonitoringConstants.SystemPath;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.lib.jenga.monitoring.health.HealthStatus;
import com.sellalix.lib.jenga.monitoring.info.ApplicationInfo;
import com.sellalix.lib.jenga.monitoring.runtime.ServerInfo;
import com.sellalix.lib.jenga.monitoring.runtime.ThreadDumpInfo;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemHandler implements EndpointHandler {

    private static final Logger log = LoggerFactory.getLogger(SystemHandler.class);
    /**
     * These three objects are created once per handler and reused: each matching request calls
     * update() on the same instance.
     */
    private final ApplicationInfo info = new ApplicationInfo();
    private final HealthStatus health = new HealthStatus();
    private final ServerInfo serverInfo = new ServerInfo();
    private PrometheusMeterRegistry prometheusMeterRegistry;

    public SystemHandler withManifest(Manifest manifest) {
        if (manifest != null) {
            this.info.setManifestAttributes(manifest);
        }
        return this;
    }

    public SystemHandler withHealthChecks(Set<HealthCheck> healthChecks) {
        this.health.setChecks(healthChecks);
        return this;
    }

    /**
     * May stay unset; the prometheus path then returns an empty text body.
     */
    public SystemHandler withPrometheusRegistry(PrometheusMeterRegistry prometheusMeterRegistry) {
        this.prometheusMeterRegistry = prometheusMeterRegistry;
        return this;
    }

    /**
     * A null or empty array is ignored and leaves any previously set checks in place, unlike the
     * Set overload, which passes its argument straight through.
     */
    public SystemHandler withHealthChecks(HealthCheck... healthChecks) {
        if (healthChecks != null && healthChecks.length > 0) {
            health.setChecks(new HashSet<>(Arrays.asList(healthChecks)));
        }
        return this;
    }

    @Override
    public String path() {
        return "system";
    }

    @Override
    public Stream<RequestMethod> methods() {
        return Stream.of(RequestMethod.GET);
    }

    @Override
    public RequestOutcome handle(RequestContext ctx) {
        // jenga-echo should not cache the system calls
        ctx.setResponseHeader("Cache-Control", "must-revalidate,no-cache,no-store");
        // Cache-Control was set above before any outcome is written, so it accompanies every
        // response from here, including the HTML index and 404. fromPath receives the full URI
        // string, query included.
        SystemPath path = SystemPath.fromPath(ctx.getRequestURI().toString());
        if (path == null) {
            String html = MessageFormat.format(EchoConstants.SYSTEM_HTML_TEMPLATE,
                    SystemPath.ping.path(),
                    SystemPath.info.path(),
                    SystemPath.health.path(),
                    SystemPath.runtime.path(),
                    SystemPath.dump.path(),
                    SystemPath.prometheus.path()
            );
            System.out.println("html");
            // The index is a String payload, so it is written verbatim with its text/html type
            // rather than serialized.
            return RequestOutcome.builder()
                    .contentType(EchoConstants.MEDIA_TYPE_TEXT_HTML)
                    .payload(html)
                    .build();
        }
        Object payload;
        // Never changed by the switch, so every outcome built at the end has status 200.
        int statusCode = 200;
        switch (path) {
            case ping:
                // A String payload skips the mapper, so the body is the four bytes pong while the
                // content type stays the default Application/json.
                payload = "pong";
                break;
            case info:
                payload = info.update();
                break;
            case health:
            // health and healthCheck share one branch and return the same data.
            case healthCheck:
                payload = health.update();
                break;
            case dump:
                payload = ThreadDumpInfo.dump();
                break;
            case runtime:
                payload = serverInfo.update();
                break;
            case prometheus:
                return RequestOutcome.builder()
                        .contentType(EchoConstants.MEDIA_TYPE_TEXT_PLAIN)
                        .payload(Optional.ofNullable(prometheusMeterRegistry)
                                .map(PrometheusMeterRegistry::scrape)
                                .orElse(""))
                        .build();
            default:
                log.warn("Unknown path '{}'", path);
                return resolveUnknownPath(ctx);
        }

        // A null result from update sends 200 with no body.
        return payload == null
                ? RequestOutcome.ok()
                : RequestOutcome.builder().payload(payload).status(statusCode).build();
    }

    @Override
    public boolean strictMatching() {
        return false;
    }

    /**
     * Subclasses may override this for values the switch does not handle; the default is a 404
     * with no body.
     */
    protected RequestOutcome resolveUnknownPath(final RequestContext ctx) {
        return RequestOutcome.notFound();
    }

}
