/*
 * Checks that every TCP and UDP port listed in the server context is actually in use, and records
 * one boolean per port. A TCP port passes when a connect succeeds, and a UDP port passes when
 * binding it fails. The result is ok only if every port passes; it is a failure if any port fails
 * or the local host cannot be resolved. Either way, the per-port map is attached as details.
 */
package com.sellalix.maduro.server.healthcheck.checks;

import com.sellalix.lib.jenga.monitoring.health.CheckResult;
import com.sellalix.lib.jenga.monitoring.health.HealthCheck;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.util.TransportLayerProtocol;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PortsHealthCheck implements HealthCheck {
    private static final Logger log = LoggerFactory.getLogger(PortsHealthCheck.class);
    private static final String TCP_PORT = "TCP port";
    private static final String UDP_PORT = "UDP port";
    private static final String OPEN = " is reachable";
    private static final String CLOSED = " is not reachable";
    /**
     * Supplies the ports grouped by protocol; runCheck reads them again on every run.
     */
    private final MaduroContext context;

    public PortsHealthCheck(MaduroContext context) {
        this.context = context;
    }

    /**
     * A completed connect means something is listening. The socket is closed at once, and any
     * exception counts as unreachable.
     */
    private boolean scanTcp(final InetAddress addr, final int port) {
        try {
            Socket socket = new Socket(addr, port);
            socket.close();
            return true;
        } catch (Exception e) {
            log.warn("{} {} {}", TCP_PORT, port, CLOSED);
            return false;
        }
    }

    // Binding succeeds only when nothing listens on the port, so a bind failure means the port is in use.
    private boolean scanUdp(final int port) {
        // try-with-resources releases a socket that did bind, so the check itself never keeps the
        // port occupied.
        try (DatagramSocket socket = new DatagramSocket(port);) {
            log.warn("{} {} {}", UDP_PORT, port, CLOSED);
            return false;
        } catch (SocketException e) {
            // Logged at debug level because a port in use is the expected, healthy case.
            log.debug("{} {} {}", UDP_PORT, port, OPEN, e);
            return true;
        } catch (Exception e) {
            log.warn("{} {} {}", UDP_PORT, port, CLOSED, e);
            return false;
        }
    }

    @Override
    public String checkName() {
        return "Ports";
    }

    @Override
    public CheckResult runCheck() {
        // Starts true and is only ever lowered, so if both port sets are empty the check reports
        // ok.
        boolean allSucceeded = true;
        Map<String, Object> resultInfo = new HashMap<>();

        try {
            // If this throws, all scans are skipped, including any UDP ports.
            InetAddress localhost = InetAddress.getLocalHost();
            for (Integer port : context.getPorts().get(TransportLayerProtocol.TCP)) {
                // The health check port is tested on the loopback address.
                InetAddress address = localhost;
                // port is an Integer compared with an int literal, so it is unboxed and compared
                // by value rather than by reference.
                if (port == 12997) {
                    address = InetAddress.getLoopbackAddress();
                }
                boolean success = scanTcp(address, port);
                // Details are keyed per protocol and port, for example "TCP port: 8080" -> true.
                resultInfo.put("TCP port: " + port, success);
                // The non-short-circuit &= means later ports are still scanned and recorded after
                // one fails.
                allSucceeded &= success;
            }

            for (Integer port : context.getPorts().get(TransportLayerProtocol.UDP)) {
                boolean success = scanUdp(port);
                resultInfo.put("UDP port: " + port, success);
                allSucceeded &= success;
            }
        } catch (UnknownHostException e) {
            log.error("Host could not be resolved into an address", e);
            // Details gathered before the exception still go into the failure result.
            allSucceeded = false;
        }

        if (allSucceeded) {
            return CheckResult.ok("All the ports are opened").withDetails(resultInfo);
        } else {
            return CheckResult.failure("There are ports closed").withDetails(resultInfo);
        }

    }
}
