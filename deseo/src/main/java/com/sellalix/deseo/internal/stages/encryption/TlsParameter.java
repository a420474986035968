/*
 * Each constant ties a user-facing parameter name to a Tls stage field and a default, and turns
 * the raw string value into what the stage stores. Protocol names are checked against the
 * installed providers, the passphrase is decrypted with one CryptoAlgorithm shared by all
 * constants, and the flag becomes a boolean. generalValidation then cross-checks the protocol
 * against the allowed list.
 */
package com.sellalix.deseo.internal.stages.encryption;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.Stage;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;
import com.sellalix.sec.crypass.CryptoAlgorithm;
import com.sellalix.sec.crypass.CryptoUtils;

import java.util.Arrays;

public enum TlsParameter implements StageParameter {

    PROTOCOL("protocol", "protocol", Tls.TLS_DEFAULT_PROTOCOL) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            try {
                // TlsUtils.protocols throws NoSuchAlgorithmException for any name the providers do
                // not support, which becomes an IllegalArgumentException; the original string is
                // returned, not the parsed array.
                TlsUtils.protocols(value);
                return value;
            }
            catch (Exception e) {
                throw createIllegalArgumentException(Tls.name(), value, e);
            }
        }
    },

    ALLOWED_PROTOCOLS("allowedprotocols", "allowedProtocols", "") {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            try {
                // An empty string parses to an empty array and is accepted; generalValidation
                // treats that as no restriction.
                TlsUtils.protocols(value);
                return value;
            }
            catch (Exception e) {
                throw createIllegalArgumentException(Tls.name(), value, e);
            }
        }
    },

    KEYSTORE("keystore", "keyStore", null) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // The path is kept as given; the file is first read in TlsUtils.createSSLContext when
            // the engine is created.
            return value;
        }
    },

    /**
     * The default is read from the system property once, when the enum is initialized, and is null
     * if the property is unset; true marks the value as secret.
     */
    PASSPHRASE("passphrase",
               "passphrase",
               // DO NOT update this value
               System.getProperty("deseo-lib.tls.passphrase"),
               true)
    {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            // Decrypts with whatever algorithm is set when validation runs, so setCryptoAlgorithm
            // must come before it.
            return cryptoAlgorithm.decrypt(value);
        }
    },

    TRUST_KEYSTORE_CAS("trustkeystorecas", "trustKeyStoreCAs", false) {
        @Override
        public Object validateValue(String value, Pipeline pipeline) {
            return validateBoolean(Tls.name(), value);
        }
    };

    private static CryptoAlgorithm cryptoAlgorithm;

    static {
        setDefaultCryptoAlgorithm();
    }

    private StageParameterData data;


    private TlsParameter(String userName, String stageField, Object defaultValue) {
        this(userName, stageField, defaultValue, false);
    }


    private TlsParameter(String userName, String stageField, Object defaultValue, boolean isSecret) {
        data = new StageParameterData(userName, stageField, defaultValue, isSecret);
    }


    @Override
    public StageParameterData data() {
        return data;
    }


    /**
     * Requires a Tls stage in the pipeline. For example, protocol "TLSv1.3" with allowed "TLSv1.2,
     * TLSv1.3" trims to [TLSv1.2, TLSv1.3] and passes; allowed "TLSv1.2" throws.
     */
    public static void generalValidation(Pipeline pipeline) {
        Stage tlsStage = pipeline.stage(Tls.class);
        assert tlsStage != null;
        final String protocol = (String) tlsStage.parameterValue(PROTOCOL);

        String[] allowedProtocols;
        try {
            allowedProtocols = TlsUtils.protocols((String) tlsStage.parameterValue(ALLOWED_PROTOCOLS));
        }
        catch (Exception e) {
            // This string already parsed in validateValue, so a failure here is reported as an
            // AssertionError rather than user error.
            AssertionError error = new AssertionError(String.format("Could not access the list of allowed protocols when general-validating the `%s` stage",
                                                                    Tls.name()));
            error.initCause(e);
            throw error;
        }
        if (allowedProtocols.length > 0 && !Arrays.asList(allowedProtocols).contains(protocol)) {
            throw new IllegalArgumentException(String.format("`%s` stage requires '%s' parameter to contain '%s' parameter",
                                                             Tls.name(),
                                                             ALLOWED_PROTOCOLS,
                                                             PROTOCOL));
        }
    }


    static void setDefaultCryptoAlgorithm() {
        cryptoAlgorithm = CryptoUtils.stdDevoAlgorithm();
    }


    /**
     * Replaces the algorithm for every constant; setDefaultCryptoAlgorithm restores the default.
     */
    static void setCryptoAlgorithm(CryptoAlgorithm algorithm) {
        cryptoAlgorithm = algorithm;
    }

}
