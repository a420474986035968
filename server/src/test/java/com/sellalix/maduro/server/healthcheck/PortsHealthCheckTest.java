/*
 * Runs the ports health check against a context holding one TCP port and no UDP entry. A listening
 * socket passes with a per-port detail, while a bound but non-listening one fails.
 */
package com.sellalix.maduro.server.healthcheck;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.healthcheck.checks.PortsHealthCheck;
import com.sellalix.maduro.server.util.TransportLayerProtocol;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PortsHealthCheckTest {

    @Test
    void passesWhenEveryTcpPortAnswersWithoutUdpPortsAndFailsOnAClosedOne() throws Exception {
        // Only the ports map set on the context matters here, so the properties manager is a bare
        // mock.
        MaduroContext context = new MaduroContext(mock(RelayPropertiesManager.class));
        PortsHealthCheck check = new PortsHealthCheck(context);
        // bound but not listening: connects to it are refused, and no other process can take its number
        try (ServerSocket open = new ServerSocket(0); Socket closed = new Socket()) {
            closed.bind(new InetSocketAddress(0));
            // The map has no UDP entry, so the first result covers TCP alone.
            context.setPorts(Map.of(TransportLayerProtocol.TCP, Set.of(open.getLocalPort())));
            CheckResult ok = check.runCheck();
            assertThat(ok.isOk()).isTrue();
            assertThat(ok.getDetails()).containsEntry("TCP port: " + open.getLocalPort(), true);
            // Replacing the map reuses the same check instance, which reads the context's current
            // ports on each run.
            context.setPorts(Map.of(TransportLayerProtocol.TCP, Set.of(closed.getLocalPort())));
            assertThat(check.runCheck().isOk()).isFalse();
        }
    }
}
