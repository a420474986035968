/*
 * Sends messages through Syslog instances built from URIs that point at a Peer on loopback, then
 * asserts on the text the peer has kept. Each Syslog is closed or flushed before the peer is
 * awaited, so its lines have been written. The peer gathers lines from all connections into one
 * buffer, so tests that use several Syslogs match lines with contains rather than by position. The
 * reset tests use a peer that drops its first connection with a TCP reset;
 * sendFirstAndWaitForReset brings a Syslog to the point where its connection is gone.
 */
package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.pipeline.MultiplePipelinePolicy;
import com.sellalix.deseo.pipeline.PerThreadLinkStorage;
import com.sellalix.deseo.pipeline.PipelineConsumptionPolicy;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogMessage;
import com.sellalix.deseo.syslog.SyslogSeverity;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;

/** Plain TCP targets, formats, the regexp filter and gzip, against a peer that keeps what arrives. */
class SyslogTcpTest {

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "tcpncb", "tcpncab"})
    void sendsLinesOverEachTcpStage(String stage) throws Exception {
        try (Peer peer = new Peer()) {
            Syslog syslog = new Syslog(peer.uri("?tag=app&hostname=h1#" + stage));
            syslog.send("first");
            syslog.send("second");
            // flush and close come before awaitLines, so both messages have left the pipeline.
            syslog.flush();
            syslog.close();
            String got = peer.awaitLines(2);
            // split drops the trailing empty string, so a size of two means no extra or split
            // lines.
            assertThat(got.split("\n")).hasSize(2);
            // (?s) lets .* cross newlines; the header has a BSD timestamp with a space-padded day,
            // and 141 is PRI 17*8+5 by the syslog facility*8+severity rule.
            assertThat(got).matches("(?s)<141>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d h1 app: first\n<141>.* h1 app: second\n");
        }
    }

    @Test
    void formatsBsdStdNoFormatAndNoFormatReplace() throws Exception {
        try (Peer peer = new Peer()) {
            // Facility USER (1) and severity ERROR (3) give PRI 1*8+3 = 11, matched below with
            // processid 42.
            try (Syslog std = new Syslog(peer.uri("?tag=app&hostname=h1&processid=42&facility=USER&severity=ERROR#tcp/std"))) {
                std.send("rfc5424");
                // WARNING (4) and LOCAL0 (16) give 16*8+4 = 132; tag t2, host h2 and a time of 0L
                // come out as the epoch timestamp in the expected line.
                std.send("with fields", SyslogSeverity.WARNING, SyslogFacility.LOCAL0, "t2", "h2", 0L);
            }
            try (Syslog bsd = new Syslog(peer.uri("?extendeddate=true#tcp/bsd"))) {
                // DEBUG (7) and KERN (0) give PRI 7, and extendeddate=true adds the year after the
                // time.
                bsd.send("bsd fields", SyslogSeverity.DEBUG, SyslogFacility.KERN, "t3", "h3", 0L);
            }
            try (Syslog raw = new Syslog(peer.uri("#tcp/noformat"))) {
                // noformat passes the string through unchanged, header included.
                raw.send("<13>Jan  1 00:00:00 x y: as is");
            }
            try (Syslog replace = new Syslog(peer.uri("#tcp/noformatreplace"))) {
                // Only the tag is given, so the BSD header keeps PRI, time and host and swaps tag
                // y for newtag.
                replace.send("<13>Jan  1 00:00:00 x y: kept", null, null, "newtag", null, null);
                // PRI 13 holds facility 13/8 = 1; with ALERT (1) it becomes 1*8+1 = 9, and the
                // rest of the std header stays.
                replace.send("<13>1 2020-01-01T00:00:00.000Z x app - - - std kept", SyslogSeverity.ALERT, null, null, null, null);
                byte[] framed = "..<13>Jan  1 00:00:00 x y: at offset..".getBytes(StandardCharsets.UTF_8);
                // Offset 2 and length framed.length-4 drop the two dots at each end, so only the
                // header and "at offset" are sent.
                replace.send(framed, 2, framed.length - 4, null, null, "off", null, null);
            }
            try (Syslog replace = new Syslog(peer.uri("?replacecustomonly=false&hostname=h4#tcp/noformatreplace"))) {
                // With replacecustomonly=false the header is rebuilt from this instance: PRI 141,
                // a current time, host h4 and tag newtag, keeping only the body "all".
                replace.send("<13>Jan  1 00:00:00 x y: all", null, null, "newtag", null, null);
            }
            // Eight lines: two std, one bsd, one noformat and four noformatreplace.
            List<String> lines = Arrays.asList(peer.awaitLines(8).split("\n"));
            // The six lines with fixed times are matched exactly; the two with current timestamps
            // are matched by pattern below.
            assertThat(lines).hasSize(8).contains(
                    "<13>Jan  1 00:00:00 x off: at offset",
                    "<132>1 1970-01-01T00:00:00.000Z h2 t2 42 - - with fields",
                    "<7>Jan  1 00:00:00 1970 h3 t3: bsd fields",
                    "<13>Jan  1 00:00:00 x y: as is",
                    "<13>Jan  1 00:00:00 x newtag: kept",
                    "<9>1 2020-01-01T00:00:00.000Z x app - - - std kept");
            assertThat(lines).anySatisfy(l -> assertThat(l).matches("<11>1 \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z h1 app 42 - - rfc5424"))
                    .anySatisfy(l -> assertThat(l).matches("<141>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d h4 newtag: all"));
        }
    }

    @Test
    void noFormatReplaceKeepsTheBodyAfterAHeaderWithMultiByteCharacters() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog replace = new Syslog(peer.uri("#tcp/noformatreplace"))) {
                // ô and â take two bytes each in UTF-8; the expected lines show the header located
                // past them, with only the tag replaced.
                replace.send("<13>Jan  1 00:00:00 h\u00f4st t\u00e2g: body", null, null, "new", null, null);
                replace.send("<13>1 2020-01-01T00:00:00.000Z h\u00f4st app - - - std body", null, null, "new", null, null);
            }
            assertThat(peer.awaitLines(2)).isEqualTo("<13>Jan  1 00:00:00 h\u00f4st new: body\n<13>1 2020-01-01T00:00:00.000Z h\u00f4st new - - - std body\n");
        }
    }

    @Test
    void noFormatReplaceEndsTheStdHeaderBeforeTheBody() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog replace = new Syslog(peer.uri("#tcp/noformatreplace"))) {
                // The body holds a colon and " - " that look like header fields; only APP-NAME is
                // expected to change.
                replace.send("<13>1 2020-01-01T00:00:00.000Z h app 42 - - at 10:30 a b c d - x", null, null, "new", null, null);
                // The structured data element holds an escaped ']' inside a quoted value; it is
                // replaced by "[n]" while "[x]" in the body stays.
                replace.send(new SyslogMessage("<13>1 2020-01-01T00:00:00.000Z h app - - [a k=\"p\\] q\"] see [x] y").withStructuredData("[n]"));
            }
            assertThat(peer.awaitLines(2)).isEqualTo("<13>1 2020-01-01T00:00:00.000Z h new 42 - - at 10:30 a b c d - x\n"
                    + "<13>1 2020-01-01T00:00:00.000Z h app - - [n] see [x] y\n");
        }
    }

    @Test
    void stdStructuredDataNamesExcludeOnlyTheCharactersRfc5424Excludes() throws Exception {
        try (Peer peer = new Peer()) {
            // The SD-ID a>b and the parameter name c\d use '>' and '\', which the test expects the
            // std format to accept as they stand.
            String sd = "[a>b c\\d=\"1\"]";
            // URL-encoded because the value holds brackets, a space, '=' and quotes.
            try (Syslog std = new Syslog(peer.uri("?structureddata=" + URLEncoder.encode(sd, StandardCharsets.UTF_8) + "&tag=t#tcp/std"))) {
                std.send("with sd");
            }
            // Tag t, then '-' for procid and msgid, then the structured data unchanged.
            assertThat(peer.awaitLines(1)).endsWith(" t - - " + sd + " with sd\n");
            // After the element "[a]" the rest "b]" is not a further element, so building the
            // Syslog fails.
            assertThatThrownBy(() -> new Syslog(peer.uri("?structureddata=" + URLEncoder.encode("[a]b]", StandardCharsets.UTF_8) + "#tcp/std")))
                    .isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    void regexpFilterDropsMessagesThatDoNotMatch() throws Exception {
        try (Peer peer = new Peer()) {
            // "fine, no err" does not match err.* as a whole, so this instance drops it.
            try (Syslog syslog = new Syslog(peer.uri("?pattern=err.*&tag=t#tcp/regexp"))) {
                syslog.send("error one");
                syslog.send("fine, no err");
                syslog.send("err two");
            }
            // fullmatch=false finds "err" anywhere, so this time "fine, no err" passes and "fine"
            // is dropped.
            try (Syslog syslog = new Syslog(peer.uri("?pattern=err&fullmatch=false&tag=u#tcp/regexp"))) {
                syslog.send("fine, no err");
                syslog.send("fine");
            }
            assertThat(bodies(peer.awaitLines(3))).containsExactlyInAnyOrder("error one", "err two", "fine, no err");
        }
    }

    /** The message after the "tag: " of each line. */
    static List<String> bodies(String text) {
        // Uses the first ": " in the line: the colons of the timestamp are followed by digits, so
        // the first ": " is the one after the tag.
        return Arrays.stream(text.split("\n")).map(l -> l.substring(l.indexOf(": ") + 2)).collect(Collectors.toList());
    }

    @Test
    void gzipCompressesTheStream() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog syslog = new Syslog(peer.uri("#tcp/gzip/noformat"))) {
                syslog.send("zipped one");
                syslog.send("zipped two");
            }
            // The whole stream is awaited because the gzip trailer is only complete once the
            // sender closes.
            byte[] raw = peer.awaitClosed(1);
            // 0x1f 0x8b are the gzip magic bytes.
            assertThat(raw).startsWith(0x1f, 0x8b);
            // noformat leaves only the bodies, each ended by a newline.
            String got = new String(new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.UTF_8);
            assertThat(got).isEqualTo("zipped one\nzipped two\n");
        }
    }

    @ParameterizedTest
    @CsvSource({"FIFO, THREADLOCAL", "PER_THREAD, THREADLOCAL", "PER_THREAD, CONCURRENT_HASHMAP"})
    void concurrentClientsShareAtMostTheConfiguredPipelines(MultiplePipelinePolicy policy, PerThreadLinkStorage storage) throws Exception {
        // Allows at most 3 concurrent clients; each CSV row pairs a pipeline policy with a
        // per-thread storage.
        SyslogConfig config = new SyslogConfig.SyslogConfigBuilder().withMaxConcurrentClients(3)
                .withMultiplePipelinePolicy(policy).withPerThreadLinkStorage(storage).build();
        try (Peer peer = new Peer()) {
            Syslog syslog = new Syslog(peer.uri("?tag=c#tcp"), config);
            ExecutorService pool = Executors.newFixedThreadPool(6);
            List<Future<?>> done = new ArrayList<>();
            // Six threads each send 20 messages, twice as many threads as allowed clients, 120 in
            // all.
            for (int t = 0; t < 6; t++) {
                int thread = t;
                done.add(pool.submit(() -> {
                    for (int i = 0; i < 20; i++) syslog.send("t" + thread + "-" + i);
                    return null;
                }));
            }
            // get rethrows any exception a sender raised, failing the test.
            for (Future<?> f : done) f.get(10, TimeUnit.SECONDS);
            pool.shutdown();
            syslog.close();
            List<String> got = bodies(peer.awaitLines(120));
            // Every body t<thread>-<i> is unique, so a duplicate would mean a message was sent
            // twice.
            assertThat(got).hasSize(120).doesNotHaveDuplicates();
            // Counts the connections the peer accepted, which the test expects to stay within the
            // 3 allowed clients.
            assertThat(peer.sockets.size()).isBetween(1, 3);
            for (int t = 0; t < 6; t++) {
                String prefix = "t" + t + "-";
                assertThat(got.stream().filter(m -> m.startsWith(prefix))).hasSize(20);
            }
        }
    }

    /** A peer that resets its first connection after one line and keeps what later connections send. */
    static Peer resettingPeer() throws Exception {
        // Shared by every connection to this one peer.
        AtomicInteger connections = new AtomicInteger();
        return new Peer((s, p) -> {
            // getAndIncrement returns the count before this connection, so only the first sees 0.
            if (connections.getAndIncrement() > 0) {
                Peer.keep(s, p);
                return;
            }
            // Reads and discards bytes up to the first newline or end of stream.
            for (int c = 0; c != '\n' && c != -1; c = s.getInputStream().read()) { }
            // Linger on with timeout 0 makes the close that follows send a TCP reset instead of a
            // normal end.
            s.setSoLinger(true, 0);
        });
    }

    static Syslog sendFirstAndWaitForReset(Peer peer, PipelineConsumptionPolicy policy, int retries) throws Exception {
        // A fixed 10 ms wait before each pipeline reinitialization keeps the tests short.
        SyslogConfig config = new SyslogConfig.SyslogConfigBuilder().withPipelineConsumptionPolicy(policy)
                .withMaxPipelineReinitializationRetries(retries)
                .withMinInitialPipelineReinitializationWaitMillis(10).withMaxInitialPipelineReinitializationWaitMillis(10).build();
        Syslog syslog = new Syslog(peer.uri("?tag=p#tcp"), config);
        syslog.send("a");
        syslog.flush();
        // Returns only once the first connection's handler has ended, so "a" was read and
        // discarded and the reset is sent.
        peer.awaitClosed(1); // the peer has read the line and closed with a reset
        return syslog;
    }

    @Test
    void aResetConnectionIsReopenedAndTheMessageResent() throws Exception {
        // CONSUME_ALL with one retry: "b" fails on the reset connection and is resent on a new
        // one.
        try (Peer peer = resettingPeer(); Syslog syslog = sendFirstAndWaitForReset(peer, PipelineConsumptionPolicy.CONSUME_ALL, 1)) {
            syslog.send("b");
            syslog.flush();
            // "a" went to the first connection, which keeps nothing, so "b" is the only kept line.
            assertThat(bodies(peer.awaitLines(1))).containsExactly("b");
        }
    }

    @Test
    void withoutRetriesOnlyTheRecreatingPolicyGetsANewPipeline() throws Exception {
        // With no retries "b" is lost, yet the next send gets a new pipeline and "c" arrives.
        try (Peer peer = resettingPeer(); Syslog syslog = sendFirstAndWaitForReset(peer, PipelineConsumptionPolicy.CONSUME_JUST_ONE_AND_RECREATE, 0)) {
            syslog.send("b");
            assertThatThrownBy(syslog::flush).isInstanceOf(CouldNotSendException.class);
            syslog.send("c");
            syslog.flush();
            assertThat(bodies(peer.awaitLines(1))).containsExactly("c");
        }
        // CONSUME_JUST_ONE with no retries: after the failure the Syslog is left with no pipeline.
        try (Peer peer = resettingPeer(); Syslog syslog = sendFirstAndWaitForReset(peer, PipelineConsumptionPolicy.CONSUME_JUST_ONE, 0)) {
            syslog.send("b");
            assertThatThrownBy(syslog::flush).isInstanceOf(CouldNotSendException.class);
            // The later send fails at once, with an IllegalStateException at the root of the cause
            // chain.
            assertThatThrownBy(() -> syslog.send("c")).isInstanceOf(CouldNotSendException.class)
                    .hasRootCauseInstanceOf(IllegalStateException.class);
        }
    }
}
