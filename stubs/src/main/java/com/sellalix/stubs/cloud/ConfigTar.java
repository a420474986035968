/*
 * STAND-IN part: builds the relay config tar of the cloud stand-in (see CloudStandIn):
 * pass.temp (the key store password), rules/ports.cfg ("tcp|p|p", "udp|p" from the rules' ports),
 * rules/target.pconf (the output config, keys at column 0) and keys/client.jks (a leaf certificate
 * for the relay issued by a CA held in the same store).
 */
package com.sellalix.stubs.cloud;

import com.sellalix.maduro.api.common.vo.OutputConfigVO;
import com.sellalix.maduro.api.common.vo.RuleVO;
import com.sellalix.maduro.api.common.vo.old.Target;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

class ConfigTar {

    private static final X500Name CA_NAME = new X500Name("CN=Cloud stand-in CA,O=stand-in");
    private static final Duration VALIDITY = Duration.ofDays(365);

    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final Map<String, Object[]> leaves = new HashMap<>();

    ConfigTar() {
        try {
            caKeys = keyPair();
            caCert = certificate(CA_NAME, caKeys, caKeys.getPrivate(), true);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the stand-in CA", e);
        }
    }

    byte[] build(String relay, List<RuleVO> rules, OutputConfigVO output, boolean newCert) throws Exception {
        if (newCert || !leaves.containsKey(relay)) {
            KeyPair keys = keyPair();
            leaves.put(relay, new Object[] {keys.getPrivate(), certificate(new X500Name("CN=" + relay), keys, caKeys.getPrivate(), false)});
        }
        String pass = UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            add(tar, "pass.temp", pass.getBytes(StandardCharsets.UTF_8));
            add(tar, "rules/ports.cfg", ports(rules).getBytes(StandardCharsets.UTF_8));
            add(tar, "rules/target.pconf", target(relay, output).getBytes(StandardCharsets.UTF_8));
            add(tar, "keys/client.jks", keyStore(leaves.get(relay), pass));
        }
        return bytes.toByteArray();
    }

    /** A rule's port is UDP when its source sets only UDP options, TCP otherwise. */
    static String ports(List<RuleVO> rules) {
        TreeSet<Integer> tcp = new TreeSet<>();
        TreeSet<Integer> udp = new TreeSet<>();
        for (RuleVO rule : rules) {
            RuleVO.Source s = rule.source();
            if (s.port() == null) {
                continue;
            }
            boolean isUdp = s.udpThreads() != null || s.udpReceiveBuffer() != null;
            boolean isTcp = s.tcpThreads() != null || s.tcpReceiveBuffer() != null;
            (isUdp && !isTcp ? udp : tcp).add(s.port());
        }
        StringBuilder out = new StringBuilder();
        if (!tcp.isEmpty()) {
            out.append("tcp|").append(tcp.stream().map(String::valueOf).collect(Collectors.joining("|"))).append('\n');
        }
        if (!udp.isEmpty()) {
            out.append("udp|").append(udp.stream().map(String::valueOf).collect(Collectors.joining("|"))).append('\n');
        }
        return out.toString();
    }

    static String target(String relay, OutputConfigVO o) {
        return "# output of relay " + relay + "\n"
                + Target.MEMORY_BUFF_LIMIT_LBL + " = " + value(o.memoryBufferSize() == null ? null : Math.round(o.memoryBufferSize())) + ",\n"
                + Target.DISK_BUFF_LIMIT_LBL + " = " + value(o.diskBufferSize() == null ? null : Math.round(o.diskBufferSize())) + ",\n"
                + Target.TIMEOUT_LBL + " = " + value(o.socketTimeout()) + ",\n"
                + Target.KEEP_ALIVE_LBL + " = " + value(o.socketKeepAlive()) + ",\n"
                + Target.SND_BUFF_LBL + " = " + value(o.socketBufferSize()) + ",\n"
                + Target.COMPRESSION_LBL + " = " + value(o.compression() == null ? "none" : o.compression().name().toLowerCase()) + "\n";
    }

    private static String value(Object v) {
        return v == null ? "None" : "\"" + v + "\"";
    }

    private static void add(TarArchiveOutputStream tar, String name, byte[] content) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    private byte[] keyStore(Object[] leaf, String pass) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(null, null);
        ks.setCertificateEntry("ca", caCert);
        ks.setKeyEntry("client", (PrivateKey) leaf[0], pass.toCharArray(), new X509Certificate[] {(X509Certificate) leaf[1], caCert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, pass.toCharArray());
        return out.toByteArray();
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        return gen.generateKeyPair();
    }

    private static X509Certificate certificate(X500Name subject, KeyPair keys, PrivateKey signer, boolean ca) throws Exception {
        Instant now = Instant.now();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(CA_NAME, BigInteger.valueOf(now.toEpochMilli()).add(BigInteger.valueOf(System.nanoTime() & 0xffff)),
                Date.from(now.minus(Duration.ofDays(1))), Date.from(now.plus(VALIDITY)), subject, keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)));
    }
}
