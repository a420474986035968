/*
 * Builds text for TCP remote stages: an error message naming a stage, host and port, and a chain
 * of "host:port" nodes joined by "->" that describes a connection path. Both connectionChain
 * overloads start with the local endpoint, then add either the direct peer or, when the pipeline
 * has a proxy stage, the proxy followed by the pipeline's target. The proxy case is handled by
 * addProxyAndTargetToNodeList, which both overloads share.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.ProxyStage;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class TcpUtils {

    public static final String TCP_NO_DELAY_NAME = "tcpnodelay";
    public static final String TCP_SO_TIMEOUT_NAME = "tcpsotimeout";
    public static final String TCP_SEND_BUFFER_SIZE_NAME = "tcpsendbuffersize";

    private TcpUtils() {}

    public static final int DEFAULT_SYSLOG_TCP_PORT = 6514;

    static String stageCreationErrorMsg(final String stageName, final String host, final int port) {
        return String.format(
                "Could not create a %s stage from the provided target information (host %s and port %s).",
                stageName, host, port
        );
    }

    static String connectionChain(final Socket s, final Pipeline pipeline) {
        final ProxyStage ps = pipeline.proxyStage();
        final List<String> nodes = new ArrayList<>();
        nodes.add(s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort());
        if (ps == null) {
            nodes.add(s.getInetAddress().getHostAddress() + ":" + s.getPort());
        } else {
            addProxyAndTargetToNodeList(ps, pipeline, nodes);
        }
        return String.join("->", nodes);
    }

    /**
     * Same result as the Socket overload, for callers that hold only the local and remote
     * addresses; both addresses must be resolved, since getAddress() is dereferenced.
     */
    static String connectionChain(final InetSocketAddress la, final InetSocketAddress ra, final Pipeline pipeline) {
        final ProxyStage ps = pipeline.proxyStage();
        final List<String> nodes = new ArrayList<>();
        nodes.add(la.getAddress().getHostAddress() + ":" + la.getPort());
        if (ps == null) {
            nodes.add(ra.getAddress().getHostAddress() + ":" + ra.getPort());
        } else {
            addProxyAndTargetToNodeList(ps, pipeline, nodes);
        }
        return String.join("->", nodes);
    }

    /**
     * Appends exactly two nodes, the proxy first and then the target. Each host goes through
     * InetAddress.getByName, which may perform a blocking name lookup; if the lookup throws
     * UnknownHostException, the unresolved host string is used, so building the chain never fails
     * on an unknown name.
     */
    static void addProxyAndTargetToNodeList(final ProxyStage ps, final Pipeline pipeline, final List<String> nodes) {
        // Sometimes proxy is resolved with an error host (it may not exist, use the original string)
        try {
            final InetAddress proxyAddress = InetAddress.getByName(ps.proxyHost());
            nodes.add(proxyAddress.getHostAddress() + ":" + ps.proxyPort());
        } catch (final UnknownHostException uhe) {
            nodes.add(ps.proxyHost() + ":" + ps.proxyPort());
        }

        // Sometimes target is resolved with an error host (it may not exist, use the original string)
        try {
            final InetAddress targetAddress = InetAddress.getByName(pipeline.host(false));
            nodes.add(targetAddress.getHostAddress() + ":" + pipeline.port(false));
        } catch (final UnknownHostException uhe) {
            nodes.add(pipeline.host(false) + ":" + pipeline.port(false));
        }

    }

}
