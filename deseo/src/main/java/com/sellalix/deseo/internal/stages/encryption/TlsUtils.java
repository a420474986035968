package com.sellalix.deseo.internal.stages.encryption;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TlsUtils {

    private TlsUtils() { }


    /**
     * Creates a {@link SSLContext} using the keys within {@code keyStore}.
     * 
     * @param protocol TLS protocol name for the context.
     * @param keyStore file with the private key to exhibit and, optionally, the CAs to trust.
     * @param passphrase passphrase for the key store.
     * @param trustKeyStoreCAs whether to trust the CAs in the key store instead of the JRE default ones.
     *
     * @return SSL context created.
     *
     * @throws GeneralSecurityException if some call to provider raises any error.
     * @throws IOException if the key store cannot be read.
     */
    public static SSLContext createSSLContext(String protocol, String keyStore, String passphrase, boolean trustKeyStoreCAs)
    throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance(new File(keyStore), passphrase.toCharArray());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, passphrase.toCharArray());

        TrustManager[] trustManagers = null;
        if (trustKeyStoreCAs) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext sslCtx = SSLContext.getInstance(protocol);
        sslCtx.init(kmf.getKeyManagers(), trustManagers, null);
        return sslCtx;
    }

    /**
     * Constructs an array of protocols from a comma-separated list of them.
     *
     * @param commaSeparatedProtocols comma-separated list with all allowed protocols.
     *
     * @return an array with all the protocols in the list.
     *
     * @throws NoSuchAlgorithmException if protocol in list, once trimmed, is not supported by the installed providers.
     */
    public static String[] protocols(String commaSeparatedProtocols) throws NoSuchAlgorithmException {
        if (commaSeparatedProtocols.isEmpty()) {
            return new String[0];
        }
        List<String> toReturn = new ArrayList<>();
        for (String p : commaSeparatedProtocols.split(",")) {
            String trimmed = p.trim();
            SSLContext.getInstance(trimmed);
            toReturn.add(trimmed);
        }
        return toReturn.toArray(new String[0]);
    }
}
