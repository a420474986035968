/*
 * Runs Syslog's RELP stages against relpServer, a Peer handler that parses each RELP frame,
 * records it as one text line "command data" and answers it with a 200 OK response; the tests then
 * check the recorded lines. The last two tests feed RelpFrameParser directly with whole, empty,
 * split and multi-byte frames.
 */
package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.deseo.internal.stages.encapsulation.RelpFrameParser;
import com.sellalix.deseo.syslog.Syslog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** RELP against a peer that answers open, syslog and close, as a RELP server does. */
class RelpTest {

    /** Answers every frame with "200 OK" after delayMillis, keeping "command data" lines. */
    static Peer.Handler relpServer(long delayMillis) {
        return (Socket s, Peer peer) -> {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                // A frame reads "txnr command datalen[ data]\n"; end of stream at the start of a
                // frame ends the handler.
                String txnr = token(in), command = token(in);
                if (txnr == null || command == null) return;
                ByteArrayOutputStream len = new ByteArrayOutputStream();
                // The digits form the data length; the first non-digit is ' ' when data follows
                // and '\n' when the length is 0, as in "1 rsp 0\n".
                int c;
                while ((c = in.read()) >= '0' && c <= '9') len.write(c);
                byte[] data = new byte[0];
                if (c == ' ') {
                    data = in.readNBytes(Integer.parseInt(len.toString()));
                    in.read(); // trailer
                }
                // Newlines in the data become '|' so each frame is one line for awaitLines, e.g.
                // the open offers joined by '|'.
                byte[] line = (command + " " + new String(data, StandardCharsets.UTF_8).replace('\n', '|') + "\n").getBytes(StandardCharsets.UTF_8);
                peer.add(line, 0, line.length);
                // The delay lets a test make the reply slower than the client's socket timeout.
                try { Thread.sleep(delayMillis); } catch (InterruptedException e) { return; }
                // Data length 6 counts the bytes of "200 OK".
                out.write((txnr + " rsp 6 200 OK\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (command.equals("close")) return;
            }
        };
    }

    private static String token(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != ' '; ) {
            if (c == -1) return null;
            sb.append((char) c);
        }
        return sb.toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"tcp", "tcpncab"})
    void sendsEachMessageAsAnAcknowledgedFrame(String stage) throws Exception {
        try (Peer peer = new Peer(relpServer(0))) {
            try (Syslog syslog = new Syslog(peer.uri("?buffer.buffersize=0&tcpsotimeout=1000&tag=r&hostname=h#relp/" + stage))) {
                syslog.send("one");
                syslog.send("two");
            }
            // Four frames: open, the two syslog messages and close.
            String got = peer.awaitLines(4);
            assertThat(got).startsWith("open relp_version=0|relp_software=deseo,").contains("|commands=syslog\n");
            assertThat(got).containsPattern("syslog <141>.* h r: one\nsyslog <141>.* h r: two\nclose bye\n");
        }
    }

    @Test
    void slowAnswersOutlastingTheSocketTimeoutAreAwaitedUpToTheRelpTimeout() throws Exception {
        try (Peer peer = new Peer(relpServer(300))) {
            // The peer's 300 ms delay is longer than tcpsotimeout=100 and shorter than
            // relptimeout=5000.
            try (Syslog syslog = new Syslog(peer.uri("?buffer.buffersize=0&tcpsotimeout=100&relptimeout=5000#relp/tcpncab"))) {
                syslog.send("late");
            }
            assertThat(peer.awaitLines(3)).contains("late\nclose bye\n");
        }
    }

    @Test
    void parsesFramesWithEmptyData() {
        RelpFrameParser parser = new RelpFrameParser();
        byte[] alone = "1 rsp 0\n".getBytes(StandardCharsets.US_ASCII);
        assertThat(parser.parse(alone, 0, alone.length)).hasSize(1);
        byte[] two = "2 rsp 0\n3 rsp 6 200 OK\n".getBytes(StandardCharsets.US_ASCII);
        assertThat(parser.parse(two, 0, two.length)).hasSize(2);
        // a frame split across reads is completed by the next one
        byte[] head = "4 rsp 6 20".getBytes(StandardCharsets.US_ASCII), tail = "0 OK\n5 rsp 0\n".getBytes(StandardCharsets.US_ASCII);
        // Half a response yields nothing; the parser keeps the bytes, so the tail completes frame
        // 4 and adds frame 5.
        assertThat(parser.parse(head, 0, head.length)).isEmpty();
        assertThat(parser.parse(tail, 0, tail.length)).hasSize(2);
    }

    @Test
    void parsesDataLengthInBytesOfMultiByteCharacters() {
        RelpFrameParser parser = new RelpFrameParser();
        // Data lengths count bytes: "héllo" is 6 bytes in UTF-8 and "€!" is 4. The first frame
        // spans bytes 0 to 17 and the second header 18 to 28, so the euro sign takes bytes 29 to
        // 31.
        byte[] frames = "1 syslog 6 h\u00e9llo\n2 syslog 4 \u20ac!\n".getBytes(StandardCharsets.UTF_8);
        // the first read ends inside the three-byte character of the second frame
        assertThat(parser.parse(frames, 0, 30)).extracting("data").containsExactly("h\u00e9llo");
        // The remaining 4 bytes from offset 30 complete the character and the frame.
        assertThat(parser.parse(frames, 30, frames.length - 30)).extracting("data").containsExactly("\u20ac!");
    }
}
