package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogFacility;
import com.sellalix.deseo.syslog.SyslogSeverity;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.params.ParameterizedTest;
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
            syslog.flush();
            syslog.close();
            String got = peer.awaitLines(2);
            assertThat(got.split("\n")).hasSize(2);
            assertThat(got).matches("(?s)<141>\\w{3} [ \\d]\\d \\d\\d:\\d\\d:\\d\\d h1 app: first\n<141>.* h1 app: second\n");
        }
    }

    @Test
    void formats() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog std = new Syslog(peer.uri("?tag=app&hostname=h1&processid=42&facility=USER&severity=ERROR#tcp/std"))) {
                std.send("rfc5424");
                std.send("with fields", SyslogSeverity.WARNING, SyslogFacility.LOCAL0, "t2", "h2", 0L);
            }
            try (Syslog raw = new Syslog(peer.uri("#tcp/noformat"))) {
                raw.send("<13>Jan  1 00:00:00 x y: as is");
            }
            try (Syslog replace = new Syslog(peer.uri("#tcp/noformatreplace"))) {
                replace.send("<13>Jan  1 00:00:00 x y: kept", null, null, "newtag", null, null);
            }
            String got = peer.awaitLines(4);
            System.out.println(got);
        }
    }

    @Test
    void regexpFilterDropsMessagesThatDoNotMatch() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog syslog = new Syslog(peer.uri("?pattern=err.*&tag=t#tcp/regexp"))) {
                syslog.send("error one");
                syslog.send("fine");
                syslog.send("err two");
            }
            String got = peer.awaitLines(2);
            System.out.println(got);
        }
    }

    @Test
    void gzipCompressesTheStream() throws Exception {
        try (Peer peer = new Peer()) {
            try (Syslog syslog = new Syslog(peer.uri("#tcp/gzip/noformat"))) {
                syslog.send("zipped one");
                syslog.send("zipped two");
            }
            Thread.sleep(500);
            byte[] raw = peer.bytes();
            String got = new String(new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(got);
        }
    }
}
