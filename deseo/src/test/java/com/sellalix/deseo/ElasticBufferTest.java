/*
 * Drives a Syslog client over TCP with an elastic buffer against local peers whose connections
 * hold at a latch. Messages therefore pile up in memory and, when configured, in files under the
 * temporary directory. Each test sends COUNT numbered messages, opens the gate and closes the
 * client. It then waits on the peer text and compares the message ids received, either in exact
 * order or as a sorted set across target and relay. A Logger observer reports statistics to
 * another peer, which stats() parses to check disk use and the delivered, fallback and lost
 * counts. One test kills a child JVM that spilled to disk and checks that the next process sends
 * what it left.
 */
package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.deseo.fallback.BlockingFallback;
import com.sellalix.deseo.fallback.DroppingFallback;
import com.sellalix.deseo.fallback.FallbackPolicy;
import com.sellalix.deseo.fallback.RelayingFallback;
import com.sellalix.deseo.observer.Logger;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogSeverity;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The elastic buffer in memory and on disk, its fallback policies, and the Logger observer, against a
 * peer that reads nothing until the test lets it.
 */
class ElasticBufferTest {

    /**
     * Each message is "m", a five-digit number, a space and PAD, 87 characters in all, so COUNT of
     * them, about 174,000 characters, far exceed the memory size set in MEMORY_ONLY.
     */
    static final int COUNT = 2000;
    static final String PAD = "x".repeat(80);
    static final String MEMORY_ONLY = "?tcpsendbuffersize=1024&quantumsize=1024&memorysize=4096#tcp/elasticbuffer";

    @TempDir Path dir;
    /**
     * Counted down once per test; until then, every connection of a gated peer waits before
     * reading, which keeps the target stalled.
     */
    final CountDownLatch gate = new CountDownLatch(1);

    /** A peer whose connections wait at the gate before reading, with a small receive buffer. */
    Peer gatedPeer() throws IOException {
        java.net.ServerSocket server = new java.net.ServerSocket();
        // The receive buffer is set before binding so that accepted connections get the small
        // size, and little data is absorbed while the gate is closed.
        server.setReceiveBufferSize(1024);
        server.bind(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0));
        return new Peer(server, (s, peer) -> {
            // An interrupted wait ends the connection handler without reading.
            try { gate.await(); } catch (InterruptedException e) { return; }
            Peer.keep(s, peer);
        });
    }

    static void sendAll(Syslog syslog) throws Exception {
        // Zero-padded numbers make string order equal numeric order, which ids() relies on when it
        // sorts.
        for (int i = 0; i < COUNT; i++) syslog.send(String.format("m%05d %s", i, PAD));
    }

    /** The complete lines of the text: a last line still arriving, without its '\n', is left out. */
    static Stream<String> whole(String text) {
        // With no newline in the text, lastIndexOf gives -1, the substring is empty and no lines
        // result; "a\nb" yields only "a".
        return text.substring(0, text.lastIndexOf('\n') + 1).lines();
    }

    static long lines(String text, String needle) {
        return whole(text).filter(l -> l.contains(needle)).count();
    }

    static SyslogConfig config(FallbackPolicy policy, Logger logger) {
        SyslogConfig.SyslogConfigBuilder b = new SyslogConfig.SyslogConfigBuilder().withFallbackPolicy(policy);
        // The observer is added only when a logger is given.
        return (logger == null ? b : b.withObserver(logger)).build();
    }

    /** Sums the message, fallback and lost columns of the Logger's statistics lines, and keeps the peak disk use. */
    static double[] stats(String text) {
        // Index 0 sums column 4, index 1 keeps the largest value of column 6, and indices 2 and 3
        // sum columns 7 and 8 of each pipe-separated statistics line.
        double[] sum = new double[4];
        for (String line : whole(text).toArray(String[]::new)) {
            if (!line.contains("syslog.deseo.stats.pipeline: ")) continue;
            String[] f = line.split("\\|");
            sum[0] += Integer.parseInt(f[4]);
            sum[1] = Math.max(sum[1], Double.parseDouble(f[6]));
            sum[2] += Integer.parseInt(f[7]);
            sum[3] += Long.parseLong(f[8]);
        }
        return sum;
    }

    static String ids(String... texts) {
        // Cuts the six characters starting at "m0" from each line, e.g. "m01234", and sorts them,
        // so a message delivered twice or missing makes the joined string differ from allIds().
        return Stream.of(texts).flatMap(ElasticBufferTest::whole).filter(l -> l.contains(" m0")).map(l -> l.substring(l.indexOf(" m0") + 1, l.indexOf(" m0") + 7))
                .sorted().collect(Collectors.joining(","));
    }

    static String allIds() {
        return IntStream.range(0, COUNT).mapToObj(i -> String.format("m%05d", i)).collect(Collectors.joining(","));
    }

    @Test
    void spillsToDiskWhileTheTargetStallsAndDeliversEverythingInOrder() throws Exception {
        try (Peer peer = gatedPeer(); Peer stats = new Peer()) {
            // The logger's own syslog flushes each line at once, so a line arrives while the target still stalls.
            Logger logger = new Logger(SyslogSeverity.INFO, 100, stats.uri("#tcp"),
                    new SyslogConfig.SyslogConfigBuilder().withAutoFlushMaxTimeMillis(10).withAutoFlushWaitMillis(10).build());
            // The file size and location let the buffer spill past its 4096 bytes of memory onto
            // disk.
            Syslog syslog = new Syslog(peer.uri("?tcpsendbuffersize=1024&quantumsize=1024&memorysize=4096&filesize=1048576&fileslocation="
                    + dir + "#tcp/elasticbuffer"), config(new DroppingFallback(), logger));
            sendAll(syslog);
            // While the target still stalls, exactly one buffer file exists and it holds data.
            try (Stream<Path> files = Files.list(dir)) {
                assertThat(files).singleElement().satisfies(f -> assertThat(Files.size(f)).isPositive());
            }
            // A statistics period passes while the disk holds messages: the logger has sent a line with disk use.
            assertThat(stats(stats.await(t -> stats(t)[1] > 0))[1]).as("disk use while the target stalls").isPositive();
            gate.countDown();
            syslog.close();
            String got = peer.awaitLines(COUNT);
            // Ids are compared in arrival order, so any reordering between disk and memory fails
            // the test.
            assertThat(Arrays.stream(got.split("\n")).map(l -> l.substring(l.indexOf(" m0") + 1, l.indexOf(" m0") + 7)))
                    .containsExactlyElementsOf(Arrays.asList(allIds().split(",")));
            double[] sum = stats(stats.await(t -> stats(t)[0] >= COUNT));
            assertThat(sum[0]).isEqualTo(COUNT);
            assertThat(sum[1]).as("peak disk use").isPositive();
            // With room on disk, nothing went to the fallback and nothing was lost.
            assertThat(sum[2] + sum[3]).as("fallback and lost").isZero();
        }
    }

    @Test
    void aOneByteMessageIsSentOnceWhenTheNextOneNeedsANewMemoryQuantum() throws Exception {
        try (Peer peer = new Peer()) {
            // noformat and noencapsulation leave the raw bytes, so the expected output is the
            // plain concatenation of the three messages.
            try (Syslog syslog = new Syslog(peer.uri("?quantumsize=16#tcp/noformat/noencapsulation/elasticbuffer"))) {
                syslog.send("a");
                // The 26 bytes exceed a 16-byte quantum once "a" is buffered; the final assert
                // checks that "a" appears only once.
                syslog.send("b".repeat(26));
                syslog.send("c");
            }
            assertThat(new String(peer.awaitClosed(1), java.nio.charset.StandardCharsets.UTF_8)).isEqualTo("a" + "b".repeat(26) + "c");
        }
    }

    /** Spills COUNT messages to the disk buffer of a target that never reads, then waits to be killed. */
    public static class Spiller {
        public static void main(String[] args) throws Exception {
            Syslog syslog = new Syslog(args[0], new SyslogConfig.SyslogConfigBuilder().withClientName("spill").withSyslogId("spill").build());
            sendAll(syslog);
            // "sent" is printed only after flush, so the parent knows the messages reached the
            // buffer; the long sleep keeps the process from closing the client itself.
            syslog.flush();
            System.out.println("sent");
            Thread.sleep(60_000);
        }
    }

    @Test
    void messagesLeftOnDiskByAKilledProcessAreSentByTheNextOneAndNewOnesStayWhole() throws Exception {
        // Both processes use the same string, so the second one finds the first one's buffer files
        // in dir.
        String params = "?tcpsendbuffersize=1024&quantumsize=1024&memorysize=0&filesize=1048576&fileslocation=" + dir + "#tcp/elasticbuffer";
        try (Peer stalled = gatedPeer()) {
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                    System.getProperty("java.class.path"), Spiller.class.getName(), stalled.uri(params)).redirectErrorStream(true).start();
            try {
                assertThat(new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine()).isEqualTo("sent");
            } finally {
                // A forced kill leaves the files as the process had them, with no close.
                p.destroyForcibly().waitFor();
            }
        }
        try (Peer peer = new Peer((s, pr) -> {
            byte[] b = new byte[512];
            // Reading 512 bytes at a time with a short sleep keeps the peer slow, so new messages
            // meet leftover data that is still being sent.
            for (int n; (n = s.getInputStream().read(b)) != -1; ) {
                pr.add(b, 0, n);
                try { Thread.sleep(1); } catch (InterruptedException e) { return; }
            }
        })) {
            // A blocking fallback keeps every new message.
            Syslog syslog = new Syslog(peer.uri(params), new SyslogConfig.SyslogConfigBuilder().withClientName("spill").withSyslogId("spill")
                    .withFallbackPolicy(new BlockingFallback()).build());
            // Bodies of 80 to 116 y's (i % 37 runs from 0 to 36) give the new lines lengths unlike
            // the recovered ones.
            for (int i = 0; i < COUNT; i++) syslog.send(String.format("n%05d %s", i, "y".repeat(80 + i % 37)));
            syslog.close();
            String got = new String(peer.awaitClosed(1), java.nio.charset.StandardCharsets.UTF_8);
            assertThat(lines(got, " m0")).as("recovered").isPositive();
            // Every line must be one whole old or new message, so a line that mixes bytes of both
            // fails the match.
            assertThat(got.split("\n")).allSatisfy(l -> assertThat(l).matches("<141>.* (m\\d{5} x{80}|n\\d{5} y{80,116})"));
            assertThat(lines(got, " n0")).isEqualTo(COUNT);
        }
    }

    @Test
    void droppingFallbackDropsWhatDoesNotFitAndCountsIt() throws Exception {
        try (Peer peer = gatedPeer(); Peer stats = new Peer()) {
            Logger logger = new Logger(SyslogSeverity.INFO, 100, stats.uri("#tcp"));
            Syslog syslog = new Syslog(peer.uri(MEMORY_ONLY), config(new DroppingFallback(), logger));
            sendAll(syslog);
            gate.countDown();
            syslog.close();
            // Waits until the statistics count every message before the fallback column is read.
            double[] sum = stats(stats.await(t -> stats(t)[0] >= COUNT));
            // Waits until received plus dropped covers COUNT, then checks that the drop count
            // equals exactly what did not arrive.
            long received = lines(peer.await(t -> lines(t, " m0") + sum[2] >= COUNT), " m0");
            assertThat(received).isPositive().isLessThan(COUNT);
            assertThat(sum[2]).as("fallback").isEqualTo(COUNT - received);
        }
    }

    @Test
    void relayingFallbackSendsWhatDoesNotFitToAnotherTarget() throws Exception {
        try (Peer peer = gatedPeer(); Peer relay = new Peer()) {
            SyslogConfig relayConfig = new SyslogConfig.SyslogConfigBuilder().build();
            Syslog syslog = new Syslog(peer.uri(MEMORY_ONLY), config(new RelayingFallback(relay.uri("#tcp"), relayConfig, true), null));
            sendAll(syslog);
            gate.countDown();
            syslog.close();
            // The relay and the target together must hold every message before the comparison.
            String relayed = relay.await(t -> lines(t, " m0") + lines(peer.text(), " m0") >= COUNT);
            assertThat(lines(relayed, " m0")).isPositive();
            assertThat(relayed).doesNotContain(": <141>");
            // The ids from both peers together must equal every id once, so no message was both
            // relayed and delivered.
            assertThat(ids(peer.text(), relayed)).isEqualTo(allIds());
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"bsd", "std"})
    void relayedMessagesLoseExactlyTheHeaderWrittenWithMultiByteCharacters(String format) throws Exception {
        try (Peer peer = gatedPeer(); Peer relay = new Peer()) {
            SyslogConfig relayConfig = new SyslogConfig.SyslogConfigBuilder().build();
            // The tag parameter holds a percent-encoded multi-byte character, and the relay uses
            // its own tag "r".
            Syslog syslog = new Syslog(peer.uri(MEMORY_ONLY.replace("#", "&tag=t%C3%A2g#") + "/" + format),
                    config(new RelayingFallback(relay.uri("?tag=r#tcp"), relayConfig, true), null));
            sendAll(syslog);
            gate.countDown();
            syslog.close();
            String relayed = relay.await(t -> lines(t, " m0") + lines(peer.text(), " m0") >= COUNT);
            // Each relayed line must show the relay's tag directly before the message, so bytes
            // left over from the first header would break the match.
            assertThat(whole(relayed)).isNotEmpty().allSatisfy(l -> assertThat(l).contains(" r: m0"));
        }
    }

    @Test
    void blockingFallbackHoldsTheSenderUntilThereIsRoom() throws Exception {
        try (Peer peer = gatedPeer()) {
            Syslog syslog = new Syslog(peer.uri(MEMORY_ONLY), config(new BlockingFallback(), null));
            Thread sender = new Thread(() -> { try { sendAll(syslog); } catch (Exception e) { throw new RuntimeException(e); } });
            sender.start();
            // After 300 ms, the sender must still be blocked in send, because the gated target has
            // left no room.
            sender.join(300);
            assertThat(sender.isAlive()).as("blocked while the target stalls").isTrue();
            gate.countDown();
            // Once the gate opens, the sender must finish within 10 seconds.
            sender.join(10_000);
            assertThat(sender.isAlive()).isFalse();
            syslog.close();
            // Blocking must lose nothing: every id arrives exactly once.
            assertThat(ids(peer.awaitLines(COUNT))).isEqualTo(allIds());
        }
    }
}
