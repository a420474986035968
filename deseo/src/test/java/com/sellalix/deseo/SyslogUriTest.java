package com.sellalix.deseo;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.deseo.syslog.SyslogUri;
import org.junit.jupiter.api.Test;

/** The masked form of a syslog URI, the one written to logs and events. */
class SyslogUriTest {

    @Test
    void maskedUriHidesASecretGivenBothBareAndWithItsStageName() {
        String masked = new SyslogUri("syslog://127.0.0.1:6514?passphrase=bare-secret&tls.passphrase=staged-secret#tls").maskedUri();
        assertThat(masked).doesNotContain("bare-secret", "staged-secret").contains("127.0.0.1:6514", "tls");
    }
}
