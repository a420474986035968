package com.sellalix.maduro.server.util;

import com.sellalix.madurocom.relay.dto.payload.CertificateInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JksUtils {
    private static final Logger log = LoggerFactory.getLogger(JksUtils.class);

    /**
     * Must match a whole line of the form keypass = "value", with any spaces around the equals
     * sign. Group 1 is the quoted text.
     */
    private static final Pattern KEYPASS_PATTERN = Pattern.compile("keypass\\s*=\\s*\"(.+)\"");

    private JksUtils() {}

    /**
     * Extract the relevant information from a Java keystore. The information to be extracted is:
     * <ul>
     *     <li>Domain (CN).</li>
     *     <li>Validity from date.</li>
     *     <li>Validity to date.</li>
     * </ul>
     *
     * @param keyStoreFile The path to the KeyStore file.
     * @param keyStorePassFile The path to the file containing the password for the KeyStore.
     * @return The information extracted from the keystore on success. On error, {@code null} is returned.
     */
    public static CertificateInfo extractCertificateInfo(Path keyStoreFile, Path keyStorePassFile) {
        if (keyStoreFile == null) {
            log.error("A KeyStore file must be specified.");
            return null;
        }

        // Stays null when no certificate qualifies or any step fails.
        CertificateInfo info = null;
        try (FileInputStream is = new FileInputStream(keyStoreFile.toString())) {
            String jksPass = getJksPassword(keyStorePassFile.toString());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(is, jksPass.toCharArray());

            List<X509Certificate> certificates = new ArrayList<>();
            Iterator<String> iterator = ks.aliases().asIterator();
            while (iterator.hasNext()) {
                String alias = iterator.next();
                Certificate c = ks.getCertificate(alias);
                // Aliases with no certificate, or with a non-X.509 one, are skipped.
                if (c instanceof X509Certificate x509Cert) {
                    certificates.add(x509Cert);
                }
            }

            Optional<X509Certificate> userCert = getUserCertificate(certificates);
            if (userCert.isPresent()) {
                info = CertificateInfo.builder()
                        .domain(getCNFromCertificate(userCert.get()))
                        .validityFrom(userCert.get().getNotBefore())
                        .validityTo(userCert.get().getNotAfter())
                        .build();
            }

        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            log.error("Could not extract the certificate information. KeyStore file: {}, password file: {}. {}",
                    keyStoreFile, keyStorePassFile, e.getMessage());
        }

        return info;
    }

    public static boolean keyStoreExists(Path keyStoreFile) {
        return Files.exists(keyStoreFile);
    }

    /**
     * Picks the leaf: the certificate whose subject issues none of the others. A self-signed
     * certificate names itself as issuer, so it is never chosen. With several leaves, the first in
     * alias order wins. An empty list gives an empty Optional.
     */
    private static Optional<X509Certificate> getUserCertificate(List<X509Certificate> certs) {
        // Collect all of the issuers in all of the certs
        Set<String> issuers = certs.stream()
                .map(c -> c.getIssuerX500Principal().getName())
                .collect(Collectors.toSet());

        // Filter out all of the certs where the subject ends up in the list of issuers. This should return the user cert.
        return certs.stream()
                .filter(c -> !issuers.contains(c.getSubjectX500Principal().getName()))
                .findFirst();
    }

    /*
        Helper method to extract the Common Name (CN) from the certificate "subject".
     */
    private static String getCNFromCertificate(X509Certificate cert) {
        String cn = "";
        String name = cert.getSubjectX500Principal().getName();
        // Uses the first "CN=" attribute in the RFC 2253 name and stops at the next comma. For example,
        // "CN=host.local,O=Org" gives "host.local". Without a CN the result is an empty string.
        int start = ("," + name).indexOf(",CN=");
        if (start >= 0) {
            start += 3; // skip "CN="
            int end = name.indexOf(",", start);
            if (end >= 0) {
                cn = name.substring(start, end);
            } else {
                cn = name.substring(start);
            }
        }

        return cn;
    }

    private static String getJksPassword(String keyStorePassFile) throws IOException {
        if (keyStorePassFile == null) {
            throw new IllegalArgumentException("The file containing the password for the KeyStore must be specified.");
        }

        // The first matching line wins. With no match the password stays empty and the keystore is
        // loaded with it.
        String pass = "";
        Path jksPassPath = Path.of(keyStorePassFile);
        List<String> lines = Files.readAllLines(jksPassPath);
        for (String line : lines) {
            Matcher matcher = KEYPASS_PATTERN.matcher(line);
            if (matcher.matches()) {
                pass = matcher.group(1);
                break;
            }
        }

        return pass;
    }

}
