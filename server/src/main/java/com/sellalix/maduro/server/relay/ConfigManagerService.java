/*
 * Wraps the API caller for three relay operations: downloading and unpacking the relay config,
 * mirroring one relay's config onto another, and requesting certificate renewal. downloadConfig
 * sends the hardware id from the relay properties, the application version, a password read from a
 * file and the containerized flag, then passes the response to RelayConfigFileUtil.extractConfig,
 * so extraction happens only after the call returns successfully. API errors propagate to callers
 * unchanged.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.version.ApplicationVersion;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigManagerService {

    private static final Logger log = LoggerFactory.getLogger(ConfigManagerService.class);

    private final MaduroApiCaller maduroApiCaller;
    private final RelayPropertiesManager relayProps;
    private final RelayConfigFileUtil relayConfigFileUtil;
    private final ApplicationVersion appVersion;
    private final MaduroContext context;

    @Autowired
    public ConfigManagerService(MaduroApiCaller maduroApiCaller, RelayPropertiesManager relayProps, RelayConfigFileUtil relayConfigFileUtil,
        ApplicationVersion appVersion, MaduroContext context) {
        this.maduroApiCaller = maduroApiCaller;
        this.relayProps = relayProps;
        this.relayConfigFileUtil = relayConfigFileUtil;
        this.appVersion = appVersion;
        this.context = context;
    }

    public void downloadConfig() throws MaduroApiException {
        var config = maduroApiCaller.doUpdateConfig(relayProps.getHwdId(), appVersion.version(), getMaginotPass(), context.isContainerizedEnv());
        relayConfigFileUtil.extractConfig(config);
    }

    public void mirrorConfig(String sourceRelayName, String targetRelayName) throws MaduroApiException {
        maduroApiCaller.doMirror(sourceRelayName, targetRelayName);
    }

    public void renewCert() {
        maduroApiCaller.doRenewCert();
    }

    private String getMaginotPass() {
        // The environment variable holds a file path, not the password itself; when it is unset
        // the method returns null and downloadConfig sends null.
        String envXConfig = System.getenv("DEVO_XCONFIG");
        if (envXConfig != null) {
            Path pwdFilePath = Path.of(envXConfig);
            try {
                // Decodes the file with the platform default charset and trims surrounding
                // whitespace such as a trailing newline; a read failure is logged and also yields
                // null.
                return new String(Files.readAllBytes(pwdFilePath)).trim();
            } catch (IOException e) {
                log.error("Error retrieving maginot password: {}", e.getMessage());
                return null;
            }
        }
        return null;
    }
}
