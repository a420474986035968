package com.sellalix.maduro.server.healthcheck;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.healthcheck.checks.PortsHealthCheck;
import com.sellalix.maduro.server.util.TransportLayerProtocol;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PortsHealthCheckTest {

    @Test
    void passesWhenEveryTcpPortAnswersWithoutUdpPortsAndFailsOnAClosedOne() throws Exception {
        MaduroContext context = new MaduroContext(mock(RelayPropertiesManager.class));
        PortsHealthCheck check = new PortsHealthCheck(context);
        int closed;
        try (ServerSocket open = new ServerSocket(0); ServerSocket gone = new ServerSocket(0)) {
            closed = gone.getLocalPort();
            context.setPorts(Map.of(TransportLayerProtocol.TCP, Set.of(open.getLocalPort())));
            CheckResult ok = check.runCheck();
            assertThat(ok.isOk()).isTrue();
            assertThat(ok.getDetails()).containsEntry("TCP port: " + open.getLocalPort(), true);
        }
        context.setPorts(Map.of(TransportLayerProtocol.TCP, Set.of(closed)));
        assertThat(check.runCheck().isOk()).isFalse();
    }
}
