/*
 * STAND-IN for the cloud side of the relay: the management API (RelaysAPI, RulesAPI, OutputAPI,
 * RelayManagerAPI, FileDownloaderRelayManagerAPI), the syslog collector and the query API, all on
 * 127.0.0.1. Relay state lives in memory; every reply is computed from what was sent.
 *
 * Start: java -cp "stubs/target/stubs-1.0.0.jar:stubs/target/lib/*" com.sellalix.stubs.cloud.CloudStandIn
 *            <apiPort> <collectorPort> <queryPort> [apiKey apiSecret]      (0 = any free port)
 * In-process: new CloudStandIn(key, secret).start(0, 0, 0) ... close().
 */
package com.sellalix.stubs.cloud;

import com.sellalix.maduro.api.common.enums.RelayStatus;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CloudStandIn implements AutoCloseable {

    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final ManagementApi api;
    private final Collector collector = new Collector();
    private final String apiKey;
    private HttpServer apiServer;
    private HttpServer queryServer;

    public CloudStandIn(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.api = new ManagementApi(apiKey, apiSecret);
    }

    public CloudStandIn start(int apiPort, int collectorPort, int queryPort) throws IOException {
        apiServer = HttpServer.create(new InetSocketAddress(LOOPBACK, apiPort), 0);
        apiServer.createContext("/", api);
        apiServer.start();
        collector.start(collectorPort);
        queryServer = HttpServer.create(new InetSocketAddress(LOOPBACK, queryPort), 0);
        queryServer.createContext("/", new QueryHandler(apiKey, collector));
        queryServer.start();
        return this;
    }

    public int apiPort() {
        return apiServer.getAddress().getPort();
    }

    public int collectorPort() {
        return collector.port();
    }

    public int queryPort() {
        return queryServer.getAddress().getPort();
    }

    /** "METHOD /path" of every management call received, in order. */
    public List<String> calls() {
        return api.calls();
    }

    /** Lines the collector stored, in order. */
    public List<String> lines() {
        return collector.lines();
    }

    /** Status last set for the relay, or null when there is no such relay. */
    public RelayStatus status(String relayName) {
        return api.status(relayName);
    }

    @Override
    public void close() {
        apiServer.stop(0);
        queryServer.stop(0);
        collector.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 && args.length != 5) {
            System.err.println("usage: CloudStandIn <apiPort> <collectorPort> <queryPort> [apiKey apiSecret]");
            System.exit(2);
        }
        CloudStandIn cloud = new CloudStandIn(args.length == 5 ? args[3] : "key", args.length == 5 ? args[4] : "secret")
                .start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        System.out.println("CloudStandIn api=" + cloud.apiPort() + " collector=" + cloud.collectorPort() + " query=" + cloud.queryPort());
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::close));
        new CountDownLatch(1).await();
    }
}
