/*
 * Makes a self-signed EC key pair with the JDK's keytool once per class into a temporary PKCS12
 * store and serves TLS 1.3 from a Peer that uses it. Syslog must reach that peer with the store's
 * passphrase given plain, wrapped in CLEAR(...), or encrypted as ENC(...) in a child JVM. An
 * in-process HTTP CONNECT proxy built on Peer records each request head and replies with a chosen
 * status; on a 200 it tunnels bytes both ways to the host and port of the request line. The proxy
 * serves plain TCP, TLS through the proxy, and a refused CONNECT.
 */
package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sellalix.deseo.exception.CouldNotSendException;
import com.sellalix.deseo.syslog.Syslog;
import com.sellalix.deseo.syslog.SyslogConfig;
import com.sellalix.sec.crypass.CryptoUtils;
import com.sellalix.sec.crypass.EncOrClear;
import com.sellalix.sec.crypass.PBEWithSHA512AndAES256;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TLS against a TLS peer holding a key store made by keytool, and the HTTP CONNECT proxy stage. */
class TlsProxyTest {

    /**
     * Used as both store and key password, and passed to Syslog through tlsParams.
     */
    static final String PASS = "store-pass";

    @TempDir static Path dir;
    static Path keyStore;

    @BeforeAll
    static void makeKeyStore() throws Exception {
        // Set before any test runs, since tlsPeer and tlsParams read it.
        keyStore = dir.resolve("peer.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start();
        // Draining the merged output first keeps keytool from blocking on a full pipe before
        // waitFor.
        p.getInputStream().readAllBytes();
        assertThat(p.waitFor()).isZero();
    }

    /** A TLS server socket on 127.0.0.1 with the test key store, keeping what it reads. */
    static Peer tlsPeer() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        // Null trust managers and random source select the defaults; only the server presents a
        // certificate.
        SSLContext ctx = SSLContext.getInstance("TLSv1.3");
        ctx.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accepted sockets are TLS sockets, so keep reads decrypted bytes and the handshake
        // happens on its first read.
        return new Peer(server, Peer::keep);
    }

    static String tlsParams(String passphrase) {
        // The passphrase is URL-encoded because the CLEAR(...) and ENC(...) forms hold characters
        // that are special in a query.
        return "?keystore=" + keyStore + "&passphrase=" + URLEncoder.encode(passphrase, StandardCharsets.UTF_8) + "&trustkeystorecas=true&tag=s";
    }

    @Test
    void sendsOverTlsWithPlainAndClearPassphrase() throws Exception {
        try (Peer peer = tlsPeer()) {
            try (Syslog syslog = new Syslog(peer.uri(tlsParams(PASS) + "#tcp/tls"))) {
                syslog.send("plain passphrase");
            }
            // The same passphrase wrapped in CLEAR(...), through the tcpncab stage.
            try (Syslog syslog = new Syslog(peer.uri(tlsParams("CLEAR(" + PASS + ")") + "#tcpncab/tls"))) {
                syslog.send("clear passphrase");
            }
            String got = peer.awaitLines(2);
            assertThat(got).contains(" s: plain passphrase\n", " s: clear passphrase\n");
        }
    }

    @Test
    void sendsOverTlsWithPassphraseEncryptedByCrypass() throws Exception {
        // The file holds the master password; the child process is pointed at it below.
        Path pwFile = Files.writeString(dir.resolve("xconfig"), "master-pw\n");
        // The store passphrase is encrypted with that master password at the library's standard
        // iteration count.
        String enc = new EncOrClear(new PBEWithSHA512AndAES256("master-pw", CryptoUtils.STD_KEY_ITERATIONS)).encrypt(PASS);
        assertThat(enc).startsWith("ENC(");
        try (Peer peer = tlsPeer()) {
            // A child JVM with the same class path is used because an environment variable can
            // only be set for a new process.
            ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), SendMain.class.getName(),
                    peer.uri(tlsParams(enc) + "#tcp/tls"), "encrypted passphrase").redirectErrorStream(true);
            // Gives the child the password file's path under the variable that CryptoUtils names.
            pb.environment().put(CryptoUtils.STD_ENV_VAR, pwFile.toString());
            Process p = pb.start();
            // The output is read before waiting, to drain the pipe, and serves as the failure
            // message below.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertThat(p.waitFor(30, TimeUnit.SECONDS)).isTrue();
            assertThat(p.exitValue()).as(output).isZero();
            assertThat(peer.awaitLines(1)).endsWith(" s: encrypted passphrase\n");
        }
    }

    /** An HTTP CONNECT proxy: keeps the request head, answers with status, then tunnels to the target. */
    static Peer.Handler proxy(String status, List<String> heads) {
        return (Socket s, Peer peer) -> {
            // ISO-8859-1 maps each byte to one char, so the head reads byte for byte.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            StringBuilder head = new StringBuilder();
            // Reads up to the blank line that ends the head, joining lines with '\n'.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) head.append(line).append('\n');
            heads.add(head.toString());
            // Status line and the blank line, with no headers.
            s.getOutputStream().write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            // On any non-200 status the handler returns and Peer closes the client socket.
            if (!status.startsWith("200")) return;
            String[] target = head.toString().split(" ")[1].split(":");
            try (Socket t = new Socket(target[0], Integer.parseInt(target[1]))) {
                // Target-to-client runs on a pump thread; client-to-target runs here until the
                // client ends, then the target socket closes.
                Peer.pump(t.getInputStream(), s.getOutputStream());
                s.getInputStream().transferTo(t.getOutputStream());
            }
        };
    }

    @Test
    void tunnelsThroughHttpConnectProxy() throws Exception {
        // Handler threads add heads while the test thread reads them.
        List<String> heads = new CopyOnWriteArrayList<>();
        try (Peer target = new Peer(); Peer proxy = new Peer(proxy("200 Connection established", heads))) {
            try (Syslog syslog = new Syslog(target.uri("?tcpsotimeout=1000&proxyhost=127.0.0.1&proxyport=" + proxy.port()
                    + "&proxyuser=u&proxypassword=p&tag=x#tcp/httpproxy"))) {
                syslog.send("via proxy");
            }
            assertThat(target.awaitLines(1)).endsWith(" x: via proxy\n");
            // One CONNECT naming the target's port, carrying a Basic Proxy-Authorization header
            // built from proxyuser and proxypassword.
            assertThat(heads).singleElement().asString()
                    .startsWith("CONNECT 127.0.0.1:" + target.port() + " HTTP/1.1\n")
                    .contains("Proxy-Authorization: Basic dTpw\n");
        }
    }

    @Test
    void tlsThroughProxyAndRefusedConnect() throws Exception {
        List<String> heads = new CopyOnWriteArrayList<>();
        try (Peer target = tlsPeer(); Peer proxy = new Peer(proxy("200 OK", heads));
             Peer refusing = new Peer(proxy("407 Proxy Authentication Required", heads))) {
            // TLS runs inside the tunnel, so the proxy only relays encrypted bytes.
            try (Syslog syslog = new Syslog(target.uri(tlsParams(PASS) + "&tcpsotimeout=1000&proxyhost=127.0.0.1&proxyport=" + proxy.port() + "#tcpncab/tls/httpproxy"))) {
                syslog.send("tls via proxy");
            }
            assertThat(target.awaitLines(1)).endsWith(" s: tls via proxy\n");
            // With no retries the refused CONNECT is tried once, which keeps the head count below
            // exact.
            SyslogConfig noRetry = new SyslogConfig.SyslogConfigBuilder().withMaxPipelineReinitializationRetries(0).build();
            assertThatThrownBy(() -> {
                try (Syslog syslog = new Syslog(target.uri("?tcpsotimeout=1000&proxyhost=127.0.0.1&proxyport=" + refusing.port() + "#tcp/httpproxy"), noRetry)) {
                    syslog.send("refused");
                }
            }).isInstanceOf(CouldNotSendException.class);
            // One head from each proxy: the tunnelled send and the single refused attempt.
            assertThat(heads).hasSize(2);
            // Read without waiting: the refused message never reached the target.
            assertThat(target.text()).doesNotContain("refused");
        }
    }
}
