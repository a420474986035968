package com.sellalix.maduro.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.maduro.api.client.MaduroApiClientBuilder;
import com.sellalix.maduro.api.client.api.RelaysAPI;
import com.sellalix.maduro.api.client.api.RulesAPI;
import com.sellalix.maduro.api.client.interceptor.StaticHmacInterceptor;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.vo.RuleVO;
import com.sellalix.maduro.server.logging.CloneIdConverter;
import com.sellalix.maduro.server.relay.CertificateExpirationChecker;
import com.sellalix.maduro.server.relay.LogsRetentionService;
import com.sellalix.maduro.server.relay.RelayHealthChecker;
import com.sellalix.maduro.server.scoja.service.ScojaRunnerService;
import com.sellalix.madurocom.net.action.GetConfigAction;
import com.sellalix.madurocom.net.action.MaduritoResponse;
import com.sellalix.madurocom.net.action.MirrorAction;
import com.sellalix.madurocom.net.action.SetUpAction;
import com.sellalix.madurocom.net.action.StatusAction;
import com.sellalix.madurocom.net.action.SyslogForwardingAction;
import com.sellalix.madurocom.net.action.TestSendAction;
import com.sellalix.madurocom.net.command.CommandType;
import com.sellalix.madurocom.net.response.MaduritoGenericResponse;
import com.sellalix.madurocom.relay.dto.payload.ConfigurationInfo;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig.Cloud;
import com.sellalix.madurocom.relay.dto.payload.RelayName;
import com.sellalix.madurocom.relay.dto.payload.SyslogFwdOption;
import com.sellalix.madurocom.relay.dto.payload.SyslogFwdOption.Option;
import com.sellalix.stubs.cloud.CloudStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;

/**
 * Drives the daemon as its users do: the cloud stand-in in-process, the daemon started like main()
 * on a scratch copy of the shipped conf folder, actions sent over the socket API, HTTP to the
 * health server. The steps share one daemon and run in order, as a relay's life does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MaduroDaemonTest {

    /**
     * relayConfig names relays "relay-" plus the enum name, and AWS_EU is set up last in step 2,
     * so this is the relay that stays configured for every later step.
     */
    private static final String RELAY = "relay-AWS_EU";
    /**
     * Never reset, so output() checks see everything logged since setup.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * Captured at class load, before start() replaces System.out, so it can both be echoed to and
     * restored.
     */
    private static final PrintStream STDOUT = System.out;

    private static CloudStandIn cloud;
    private static ConfigurableApplicationContext daemon;
    private static Path conf;
    private static int socketPort;
    private static int tcpRulePort;

    @BeforeAll
    static void start() throws Exception {
        cloud = new CloudStandIn("key", "secret").start(0, 0, 0);
        conf = Files.createTempDirectory("maduro-conf");
        // The daemon rewrites files under its conf folder, so it runs on a temporary copy.
        FileSystemUtils.copyRecursively(Path.of("conf"), conf);
        int internalPort = freePort();
        Path internalConf = conf.resolve("relay/run/all-internal.conf");
        // A plain text replacement: the override only takes effect if the shipped file contains
        // that literal.
        Files.writeString(internalConf, Files.readString(internalConf).replace("12998", String.valueOf(internalPort)));
        // Replaces custom.py with a single line that step 1 expects to be logged as "custom.py:
        // TIMEZONE: UTC".
        Files.writeString(conf.resolve("relay/run/custom.py"), "TIMEZONE = UTC\n");
        socketPort = freePort();
        // These are set before SpringApplication.run so that the context's environment sees them.
        System.setProperty("MADURO_CONF", conf.toString());
        System.setProperty("maduro.server.port", String.valueOf(socketPort));
        System.setProperty("relay.internal.port", String.valueOf(internalPort));
        System.setProperty("updater.period.seconds", "1");
        System.setProperty("test.send.timeout", "10");
        for (String c : List.of("awsapac", "awsca", "awseu", "awsus", "awsus3", "stg", "int")) {
            System.setProperty(c + ".collector.port", String.valueOf(cloud.collectorPort()));
            System.setProperty(c + ".serrea.uri", queryUri());
            System.setProperty(c + ".maduro.api.uri", apiUri());
        }
        // Each byte goes to the real console and to the buffer. Synchronization keeps bytes from
        // concurrent logging threads in the same order in both.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                STDOUT.write(b);
                OUTPUT.write(b);
            }
        }, true));
        daemon = new SpringApplication(Maduro.class).run();
    }

    @AfterAll
    static void stop() {
        // Also runs after steps 12 and 13 have already closed the context, so it covers runs where
        // they did not.
        daemon.close();
        cloud.close();
        System.setOut(STDOUT);
        FileSystemUtils.deleteRecursively(conf.toFile());
    }

    @Test
    @Order(1)
    void startUpServesTheSocketApiAndLogsVersionAndCustomConfig() throws Exception {
        // Before any setup, the INFO command answers with an empty list.
        assertThat(send(CommandType.INFO)).isEqualTo(List.of());
        MaduritoResponse rsp = (MaduritoResponse) send(new StatusAction());
        assertThat(rsp.isError()).isTrue();
        assertThat(rsp.getMsg()).startsWith("There is no relay configured yet.");
        // The expected log prefix is built from the local host name and the clone id computed
        // here, so it matches on any machine.
        assertThat(output()).contains("Relay version: 1.0.0", "custom.py: TIMEZONE: UTC", "Started Certificate Expiration checker",
            " INFO  " + InetAddress.getLocalHost().getHostName() + " " + new CloneIdConverter().convert(null) + " [main] ");
    }

    @Test
    @Order(2)
    void setUpRegistersTheRelayForEachCloudAndRefusesAnExistingOne() throws Exception {
        // Every other cloud first, then AWS_EU, so the last successful setup is RELAY. The file
        // checks after the loop rely on this order.
        List<Cloud> clouds = new ArrayList<>(EnumSet.complementOf(EnumSet.of(Cloud.AWS_EU)));
        clouds.add(Cloud.AWS_EU);
        for (Cloud c : clouds) {
            MaduritoResponse rsp = (MaduritoResponse) send(new SetUpAction(relayConfig(c)));
            assertThat(rsp.getMsg()).isEqualTo("Relay relay-" + c + " has been successfully configured.");
            ConfigurationInfo info = getConfig();
            assertThat(info.getCloud()).isEqualTo(c.name());
            assertThat(info.getRelayName()).isEqualTo("relay-" + c);
            assertThat(info.getCollectorPort()).isEqualTo(cloud.collectorPort());
            assertThat(info.getSerreaUrl()).isEqualTo(queryUri());
            assertThat(info.getMaduroApiUrl()).isEqualTo(apiUri());
            assertThat(cloud.status("relay-" + c)).isNotNull();
        }
        assertThat(Files.readString(conf.resolve("relay/relay.properties"))).contains("relay.hwdId=" + RELAY, "cloud=AWS_EU");
        assertThat(Files.readString(conf.resolve("relay/run/local.py"))).contains("RELAY_NAME = \"" + RELAY + "\"",
            "COLLECTOR_PORT = " + cloud.collectorPort());

        // A setup with a name that already exists is refused rather than reconfigured.
        MaduritoResponse again = (MaduritoResponse) send(new SetUpAction(relayConfig(Cloud.AWS_EU)));
        assertThat(again.isError()).isTrue();
        assertThat(again.getMsg()).isEqualTo("Error. Relay having the name " + RELAY + " already exists");
    }

    @Test
    @Order(3)
    void configUpdaterAppliesTheDownloadedConfigAndStartsScoja() throws Exception {
        await(() -> cloud.status(RELAY) == RelayStatus.ACTIVE);
        assertThat(cloud.calls()).contains("PUT /relay", "POST /relay/sync", "POST /relay/correctTarget");
        assertThat(conf.resolve("relay/run/keys/client.jks")).exists();
        // Multiline mode anchors the pattern to a single keypass line with a word-character
        // password.
        assertThat(Files.readString(conf.resolve("relay/run/keys.py"))).containsPattern("(?m)^keypass = \"\\w+\"$");

        tcpRulePort = freePort();
        int udpPort = freePort();
        // A TCP rule with 2 TCP threads and a UDP rule with 2 UDP threads, both on free ports.
        rules().create(RELAY, false, List.of(rule("tcp-in", tcpRulePort, 2, null), rule("udp-in", udpPort, null, 2)));
        Path ports = conf.resolve("relay/run/rules/ports.cfg");
        // Waits until ports.cfg lists the TCP port and the relay reports ACTIVE again. read()
        // returning "" keeps the condition from throwing while the file is missing or being
        // written.
        await(() -> Files.exists(ports) && read(ports).contains("tcp|" + tcpRulePort) && cloud.status(RELAY) == RelayStatus.ACTIVE);
        assertThat(read(ports)).contains("udp|" + udpPort);

        String line = "<13>Dec 17 10:00:00 host app: through the relay " + tcpRulePort;
        await(() -> sendLine(tcpRulePort, line) && cloud.lines().stream().anyMatch(l -> l.contains(line)));
    }

    @Test
    @Order(4)
    void statusSyslogForwardingAndGetConfigAnswerForTheActiveRelay() throws Exception {
        assertThat(((MaduritoResponse) send(new StatusAction())).getMsg()).isEqualTo("Your relay " + RELAY + " status is 'Active'");
        assertThat(fwd(Option.ENABLE)).isEqualTo("Local Syslog Forwarding is enabled");
        assertThat(fwd(Option.STATUS)).isEqualTo("Local Syslog Forwarding is enabled");
        assertThat(fwd(Option.DISABLE)).isEqualTo("Local Syslog Forwarding is disabled");
        assertThat(fwd(Option.STATUS)).isEqualTo("Local Syslog Forwarding is disabled");

        ConfigurationInfo info = getConfig();
        assertThat(info.getVersion()).isEqualTo("1.0.0");
        assertThat(info.getApiKey()).isEqualTo("key");
        assertThat(info.getCertificate().getDomain()).isEqualTo(RELAY);
        assertThat(info.getCertificate().getValidityTo()).isAfter(Instant.now().plus(Duration.ofDays(300)));
    }

    @Test
    @Order(5)
    void testSendReachesTheCollectorThroughTheRelayAndTheQueryFindsIt() throws Exception {
        MaduritoResponse rsp = (MaduritoResponse) send(new TestSendAction());
        assertThat(rsp.getMsg()).isEqualTo("Test successful. The relay is working correctly.");
        assertThat(cloud.lines()).anyMatch(l -> l.contains("syslog.relay.monitor: id=") && l.contains("relayId=" + RELAY));
    }

    @Test
    @Order(6)
    void healthEndpointsAnswerAndKeepAliveRunsARealTestSend() throws Exception {
        // Version 1.0.0 must match what the build put into service-info.properties and what step 4
        // read through GetConfig.
        assertThat(get("/system/info")).contains("\"service.name\" : \"maduro-server\"", "\"service.version\" : \"1.0.0\"");
        for (String path : List.of("/system", "/system/runtime", "/system/dump", "/system/healthcheck")) {
            assertThat(get(path)).isNotEmpty();
        }
        assertThat(get("/system/ping")).contains("pong");
        assertThat(get("/system/prometheus")).contains("jvm_memory_used_bytes");
        // The health report includes the TCP rule port stored in step 3, so this step fails if
        // step 3 did not run.
        assertThat(get("/system/health")).contains("Test events were successfully sent", "TCP port: " + tcpRulePort, "Successfully connected to API");
        assertThat(get("/system/keepalive")).contains("running");
    }

    @Test
    @Order(7)
    void relayHealthCheckerFindsItsEvents() {
        RelayHealthChecker checker = daemon.getBean(RelayHealthChecker.class);
        // Calls the private process method twice by reflection; afterwards the attempts field must
        // be back at zero and the relay still ACTIVE.
        ReflectionTestUtils.invokeMethod(checker, "process");
        ReflectionTestUtils.invokeMethod(checker, "process");
        assertThat(cloud.lines()).anyMatch(l -> l.contains("relayId=" + RELAY + " Health-Checker"));
        assertThat((int) ReflectionTestUtils.getField(checker, "attempts")).isZero();
        assertThat(cloud.status(RELAY)).isEqualTo(RelayStatus.ACTIVE);
    }

    @Test
    @Order(8)
    void testSendFailsWithScojaDownAndIsRefusedOnAnInactiveRelay() throws Exception {
        ScojaRunnerService scoja = daemon.getBean(ScojaRunnerService.class);
        scoja.stop();
        MaduritoResponse down = (MaduritoResponse) send(new TestSendAction());
        assertThat(down.isError()).isTrue();
        assertThat(down.getMsg()).isEqualTo("Test failed. The relay is not working correctly.");
        // Restarts Scoja so later steps run with it up again.
        scoja.init();

        RelaysAPI relays = client(RelaysAPI.class);
        relays.deactivate(RELAY);
        MaduroContext context = daemon.getBean(MaduroContext.class);
        await(() -> context.getStatus() == RelayStatus.INACTIVE);
        assertThat(((MaduritoResponse) send(new TestSendAction())).getMsg())
            .isEqualTo("Cannot send test data to the Relay Server. Its current status is 'Inactive'");
        assertThat(fwd(Option.STATUS)).isEqualTo("Cannot check the status of the Local Syslog Forwarding command. The status of the relay is INACTIVE");
        // Reactivates the relay so later steps start from an ACTIVE relay.
        relays.activate(RELAY);
        await(() -> context.getStatus() == RelayStatus.ACTIVE);
    }

    @Test
    @Order(9)
    void certificateCheckerRenewsANearlyExpiredCertificate() throws Exception {
        // Replaces the keystore with a leaf that has 20 days left; the next line confirms the
        // daemon now reads under 21 days.
        TestKeyStores.writeExpiringSoon(conf.resolve("relay/run/keys/client.jks"), conf.resolve("relay/run/keys.py"), RELAY, 20);
        assertThat(getConfig().getCertificate().getValidityTo()).isBefore(Instant.now().plus(Duration.ofDays(21)));

        daemon.getBean(CertificateExpirationChecker.class).check();
        // Asserted without waiting, so check() has already sent the renew request by the time it
        // returns.
        assertThat(cloud.calls()).contains("PUT /relays/" + RELAY + "/renewCert");
        // keys.py and client.jks are rewritten one after the other: between the two no certificate reads
        await(() -> {
            var cert = getConfig().getCertificate();
            return cert != null && cert.getValidityTo() != null
                && cert.getValidityTo().after(java.util.Date.from(Instant.now().plus(Duration.ofDays(300))));
        });
    }

    @Test
    @Order(10)
    void logRetentionPurgesDatedFoldersPastTheRetention() throws Exception {
        // Folder names use the service's own date format; one folder is 30 days old and one is
        // from today.
        DateTimeFormatter dated = DateTimeFormatter.ofPattern(LogsRetentionService.DATE_FORMAT);
        Path old = conf.resolve("relay/logs").resolve(LocalDate.now().minusDays(30).format(dated));
        Path recent = conf.resolve("relay/logs").resolve(LocalDate.now().format(dated));
        Files.createDirectories(old);
        Files.createDirectories(recent);
        Files.writeString(old.resolve("relay.log"), "old");
        Files.writeString(recent.resolve("relay.log"), "new");

        // The purge runs within start(), since the results are asserted right after it returns.
        daemon.getBean(LogsRetentionService.class).start();
        assertThat(old).doesNotExist();
        assertThat(recent.resolve("relay.log")).exists();
        assertThat(conf.resolve("relay/logs/README.txt")).exists();
    }

    @Test
    @Order(11)
    void mirrorClonesAnotherRelaysConfig() throws Exception {
        MaduritoResponse rsp = (MaduritoResponse) send(new MirrorAction(new RelayName("relay-AWS_APAC")));
        assertThat(rsp.getMsg()).isEqualTo("Success. Relay " + RELAY + " has been successfully cloned from relay relay-AWS_APAC and it is already running");
        assertThat(cloud.calls()).contains("POST /relay/mirror");
        // The mirrored relay was set up in step 2 without rules, so RELAY ends up with none,
        // replacing the two from step 3.
        assertThat(rules().getAll(RELAY)).isEmpty();

        MaduritoResponse none = (MaduritoResponse) send(new MirrorAction(new RelayName(null)));
        assertThat(none.getMsg()).isEqualTo("Error: Mirroring relay not given.");
        assertThat(((MaduritoResponse) send(new MirrorAction(new RelayName("no-such-relay")))).isError()).isTrue();
        // The failed mirror shows up on stdout as a JSON line naming the API client exception.
        assertThat(output()).contains("{\"exception\":\"com.sellalix.maduro.api.client.exception.MaduroApiException\",\"msg\":\"Cannot mirror relay");
    }

    @Test
    @Order(12)
    void shutdownStopsScojaAndSyncsStopped() {
        daemon.close();
        assertThat(cloud.status(RELAY)).isEqualTo(RelayStatus.STOPPED);
        // Once Scoja is stopped, the TCP rule port refuses connections.
        assertThat(sendLine(tcpRulePort, "after shutdown")).isFalse();
    }

    @Test
    @Order(13)
    void shutdownReleasesTheSocketApiPort() throws Exception {
        daemon.close();
        // The port may be released after close() returns, so the test waits until a connection is
        // refused.
        await(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), socketPort)) {
                return false;
            } catch (IOException refused) {
                return true;
            }
        });
    }

    /**
     * Only MANUAL carries explicit endpoints; every other cloud resolves them from the per-profile
     * system properties set in start().
     */
    private static RelayConfig relayConfig(Cloud c) {
        RelayConfig rc = new RelayConfig();
        rc.setName("relay-" + c);
        rc.setCloud(c);
        rc.setApiKey("key");
        rc.setApiSecret("secret");
        if (c == Cloud.MANUAL) {
            rc.setCollectorEndpoint("127.0.0.1");
            rc.setPort(cloud.collectorPort());
            rc.setSerreaUri(queryUri());
            rc.setMaduroApiUri(apiUri());
        }
        return rc;
    }

    private static RuleVO rule(String name, int port, Integer tcpThreads, Integer udpThreads) {
        // Positional arguments: the port is first, TCP threads eighth and UDP threads tenth; every
        // other source field is left null.
        RuleVO.Source source = new RuleVO.Source(port, null, null, null, null, null, null, tcpThreads, null, udpThreads, null, null, null, null);
        return new RuleVO(null, null, name, null, null, null, null, source, new RuleVO.Target(null, null, null, null, null));
    }

    private static ConfigurationInfo getConfig() throws Exception {
        return (ConfigurationInfo) ((MaduritoGenericResponse<?>) send(new GetConfigAction())).getContent();
    }

    private static String fwd(Option option) throws Exception {
        return ((MaduritoResponse) send(new SyslogForwardingAction(new SyslogFwdOption(option)))).getMsg();
    }

    /**
     * One connection per request. The request is flushed before the ObjectInputStream is created,
     * because that constructor blocks until the daemon's reply header arrives.
     */
    private static Object send(Object request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), socketPort)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            return new ObjectInputStream(socket.getInputStream()).readObject();
        }
    }

    /**
     * Any failure, including a refused connection, becomes false, so await callers simply retry.
     */
    private static boolean sendLine(int port, String line) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String get(String path) throws Exception {
        // The health server is expected on a fixed loopback port. The status is asserted, labeled
        // with the path, before the body is read.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:12996" + path).openConnection();
        assertThat(conn.getResponseCode()).as(path).isEqualTo(200);
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static RulesAPI rules() {
        return client(RulesAPI.class);
    }

    private static <T> T client(Class<T> api) {
        return new MaduroApiClientBuilder().setInterceptor(new StaticHmacInterceptor("key", "secret")).build(api, apiUri());
    }

    private static String apiUri() {
        return "http://127.0.0.1:" + cloud.apiPort();
    }

    private static String queryUri() {
        return "http://127.0.0.1:" + cloud.queryPort() + "/query";
    }

    private static String output() {
        return OUTPUT.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns "" instead of throwing, so await conditions keep polling while the file is absent or
     * being rewritten.
     */
    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A free port below the kernel's ephemeral range, so no other process's bind to port 0 is given it
     * before the daemon or Scoja binds it: they take port numbers, not bound sockets.
     */
    private static int freePort() throws Exception {
        // Reads the lower bound of the Linux ephemeral range and draws ports from 20000 up to just
        // below it. For example, a lower bound of 32768 gives ports 20000 to 32767.
        String[] range = Files.readAllLines(Path.of("/proc/sys/net/ipv4/ip_local_port_range")).get(0).trim().split("\\s+");
        int low = Integer.parseInt(range[0]);
        while (true) {
            int port = 20000 + ThreadLocalRandom.current().nextInt(Math.max(1, low - 20000));
            // A number is accepted only if both TCP and UDP binds succeed, because rules may
            // listen on either. Both sockets are closed on return.
            try (ServerSocket tcp = new ServerSocket(port); DatagramSocket udp = new DatagramSocket(port)) {
                return port;
            } catch (IOException taken) {
                // in use: try another
            }
        }
    }

    /**
     * Polls every 250 ms and fails the assertion once 40 seconds have passed; an exception thrown
     * by the condition ends the wait at once.
     */
    private static void await(Check condition) throws Exception {
        Instant end = Instant.now().plusSeconds(40);
        while (!condition.get()) {
            assertThat(Instant.now()).as("condition met in time").isBefore(end);
            Thread.sleep(250);
        }
    }

    /**
     * Unlike Supplier, it allows conditions that throw checked exceptions such as IOException.
     */
    private interface Check {
        boolean get() throws Exception;
    }
}
