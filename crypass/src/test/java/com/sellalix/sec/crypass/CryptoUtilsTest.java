/*
 * Checks the standard algorithm and the properties decrypter built by CryptoUtils, using a
 * variable name that no environment sets, so no password file is found and only the clear markers
 * work. It then checks an EncOrClear over PBEWithSHA512AndAES256 with a fixed password. Together
 * these cases cover unwrapping CLEAR(...), leaving unmarked text as it is, and refusing ENC(...)
 * without a key. They also cover decrypting named properties on a copy and round-tripping
 * non-ASCII text.
 */
package com.sellalix.sec.crypass;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    /** A variable name no environment sets, so the standard setup has no password file. */
    private static final String UNSET = "CRYPASS_TEST_UNSET_VARIABLE";

    @Test
    void stdAlgorithmWithoutPasswordFileUsesClearMarkers() {
        CryptoAlgorithm alg = CryptoUtils.stdDevoAlgorithm(UNSET);
        assertThat(alg.decrypt("CLEAR(secret)")).isEqualTo("secret");
        assertThat(alg.decrypt("plain")).isEqualTo("plain");
        assertThatThrownBy(() -> alg.decrypt("ENC(abc)")).isInstanceOf(SCryptException.class);
    }

    @Test
    void propertiesDecrypterDecryptsNamedPropertiesOnACopy() {
        Properties props = new Properties();
        props.setProperty("user", "CLEAR(me)");
        props.setProperty("pass", "CLEAR(pw)");
        // Only "pass" is named, so "user" keeps its marker; the last assert shows the input object
        // is left unmodified.
        Properties out = CryptoUtils.stdDevoPropertiesDecrypter(UNSET, false, "pass").apply(props);
        assertThat(out.getProperty("pass")).isEqualTo("pw");
        assertThat(out.getProperty("user")).isEqualTo("CLEAR(me)");
        assertThat(props.getProperty("pass")).isEqualTo("CLEAR(pw)");
    }

    @Test
    void missingPropertyFailsUnlessOmitted() {
        Properties props = new Properties();
        // The boolean decides the outcome: false throws with the missing key in the message, and
        // true returns an empty result.
        assertThatThrownBy(() -> CryptoUtils.stdDevoPropertiesDecrypter(UNSET, false, "pass").apply(props))
            .isInstanceOf(SCryptException.class).hasMessageContaining("pass");
        assertThat(CryptoUtils.stdDevoPropertiesDecrypter(UNSET, true, "pass").apply(props)).isEmpty();
    }

    @Test
    void encryptedValuesRoundTripAndRejectBadInput() {
        CryptoAlgorithm alg = new EncOrClear(new PBEWithSHA512AndAES256("pw", CryptoUtils.STD_KEY_ITERATIONS));
        String enc = alg.encrypt("sécret");
        // Two encryptions of the same text differ, so the test cannot compare against a fixed
        // value and checks the round trip instead.
        assertThat(enc).startsWith("ENC(").isNotEqualTo(alg.encrypt("sécret"));
        Properties props = new Properties();
        props.setProperty("pass", enc);
        assertThat(new PropertiesDecrypter(alg, false, "pass").apply(props).getProperty("pass")).isEqualTo("sécret");
        // "AAAA" is valid Base64 but not a decryptable value, and the next input is not Base64 at
        // all; both must raise SCryptException.
        assertThatThrownBy(() -> alg.decrypt("ENC(AAAA)")).isInstanceOf(SCryptException.class);
        assertThatThrownBy(() -> alg.decrypt("ENC(not base64!)")).isInstanceOf(SCryptException.class);
    }
}
