/*
 * Serves GET /system/keepalive, answering with a JSON object whose "status" field is the enum name
 * of the health status built from the checks given at construction. Every request refreshes that
 * status before reading it.
 */
package com.sellalix.maduro.server.healthcheck.endpoints;

import com.sellalix.lib.jenga.echo.data.JsonData;
import com.sellalix.lib.jenga.echo.spec.EndpointHandler;
import com.sellalix.lib.jenga.echo.spec.RequestContext;
import com.sellalix.lib.jenga.echo.spec.RequestMethod;
import com.sellalix.lib.jenga.echo.spec.RequestOutcome;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.lib.jenga.monitoring.health.HealthStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Stream;

public class KeepAliveEndpointHandler implements EndpointHandler {
    /**
     * Single status object shared by all requests; handle updates it in place rather than creating
     * a new one.
     */
    private HealthStatus status = new HealthStatus();

    public KeepAliveEndpointHandler(final HealthCheck... checks) {
        // Copying into a HashSet drops duplicate checks, as judged by their equals, and does not
        // keep argument order.
        status.setChecks(new HashSet<>(Arrays.asList(checks)));
    }

    @Override
    public String path() {
        return "/system/keepalive";
    }

    @Override
    public Stream<RequestMethod> methods() {
        return Stream.of(RequestMethod.GET);
    }

    @Override
    public RequestOutcome handle(RequestContext requestContext) {
        JsonData data = new JsonData();
        // update is called before getStatus on each request, so the value returned is refreshed by
        // this call rather than left from an earlier one.
        this.status.update();
        data.put("status", this.status.getStatus().name());
        return RequestOutcome.builder().payload(data).build();
    }
}
