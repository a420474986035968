/*
 * Builds a self-signed CA and a leaf signed by it, then stores the leaf key under alias client
 * with its chain. One password, changeit, protects both the store and the key, and keys.py is
 * written with that value. Both certificates start one day in the past; the CA runs 400 days and
 * only the leaf's end varies.
 */
package com.sellalix.maduro.server;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Writes a client.jks holding a CA and a leaf certificate for the domain, and its keys.py. */
final class TestKeyStores {

    private TestKeyStores() {
    }

    /**
     * With daysLeft 20, the leaf ends 20 days from now, which MaduroDaemonTest sees as before 21
     * days.
     */
    static void writeExpiringSoon(Path jks, Path keysPy, String domain, int daysLeft) throws Exception {
        KeyPair ca = keys();
        KeyPair leaf = keys();
        Instant now = Instant.now();
        X509Certificate caCert = certificate("CN=test CA", "CN=test CA", ca, ca.getPrivate(), now.plus(Duration.ofDays(400)));
        X509Certificate leafCert = certificate("CN=test CA", "CN=" + domain, leaf, ca.getPrivate(), now.plus(Duration.ofDays(daysLeft)));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading a null stream initializes an empty store, which KeyStore requires before entries
        // can be added.
        store.load(null, null);
        store.setCertificateEntry("ca", caCert);
        // The chain lists the leaf first and the CA last, the end-entity-first order KeyStore
        // expects.
        store.setKeyEntry("client", leaf.getPrivate(), "changeit".toCharArray(), new X509Certificate[] {leafCert, caCert});
        try (OutputStream out = Files.newOutputStream(jks)) {
            store.store(out, "changeit".toCharArray());
        }
        // keys.py is rewritten as a single line, dropping anything else the file held before.
        Files.writeString(keysPy, "keypass = \"changeit\"\n");
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static X509Certificate certificate(String issuer, String subject, KeyPair keys, PrivateKey signer, Instant notAfter) throws Exception {
        var builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(System.nanoTime()),
            Date.from(Instant.now().minus(Duration.ofDays(1))), Date.from(notAfter), new X500Name(subject), keys.getPublic());
        // Both calls sign with the CA private key, so the CA certificate is self-signed and the
        // leaf is issued by it.
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }
}
