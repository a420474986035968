/*
 * Manages the relay's on-disk configuration. It unpacks config tarballs received from the API,
 * renders the local and key-store config files from Jinjava templates, and parses port and target
 * settings back out of the rules directory. extractConfig clears the rules directory, then routes
 * each tar entry either to the password template or to a file under the run directory. applyConfig
 * and updateCertPassword share interpolateFiles, which rewrites a destination file wholesale from
 * its template. Every location comes from ConfigManager, so readPortConfig and readTargets read
 * whatever the last extraction wrote.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.common.enums.Compression;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.maduro.server.config.ConfigManager;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.exception.MaduroServerException;
import com.sellalix.maduro.server.util.FileUtil;
import com.sellalix.maduro.server.util.TransportLayerProtocol;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;
import com.google.common.collect.Maps;
import com.hubspot.jinjava.Jinjava;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StringUtils;

@Component
public class RelayConfigFileUtil {

    private static final Logger log = LoggerFactory.getLogger(RelayConfigFileUtil.class);

    private static final String TAR_RULES_DIR = "rules";
    private static final String TAR_KEYS_DIR = "keys";
    /**
     * Entry name of the key store inside the tarball, matched by string equality against each
     * entry name.
     */
    private static final Path TAR_KEY_STORE_FILE = Path.of(TAR_KEYS_DIR, "client.jks");
    private static final String PASS_FILE = "pass.temp";
    private static final String TARGET_FILE = "target.pconf";
    private static final String TMP_CONFIG_FILE = "config.tar";

    private final String bufferPath;
    private final String localLogsPath;
    private final RelayPropertiesManager relayProps;

    public RelayConfigFileUtil(RelayPropertiesManager relayProps,
                               @Value("${config.localLogs.path}") String localLogsPath,
                               @Value("${config.buffer.path}") String bufferPath) {
        this.relayProps = relayProps;
        // A separator is appended to the logs path here, while bufferPath is kept exactly as
        // configured; applyConfig passes both to the local config template.
        this.localLogsPath = FileUtil.appendSeparator(localLogsPath);
        this.bufferPath = bufferPath;
    }

    /**
     * Untars the given config file into the run directory, applying the
     * password found in pass.temp, extracting the rules and the key store,
     * and deleting the temp file.
     *
     * @param config the given tar file.
     */
    public void extractConfig(byte[] config) {
        try {
            Path tmpDirPath = ConfigManager.tmpDirPath();
            if (!Files.exists(tmpDirPath)) {
                Files.createDirectory(tmpDirPath);
            }

            // The tarball is staged as config.tar in the temp dir and read back as a stream. It is
            // deleted only after every entry has been processed, so a failure leaves it in place.
            Path path = Files.write(tmpDirPath.resolve(TMP_CONFIG_FILE), config);

            // Runs before extraction so rules from a previous config never survive alongside the
            // new ones.
            createDirs();

            //Extracts the files
            try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
                // Entries are classified by name: exactly pass.temp, any name starting with rules,
                // or the key store path. Every other entry is skipped unread, and getNextEntry
                // moves past it.
                while (tarIn.getNextEntry() != null) {
                    ArchiveEntry current = tarIn.getCurrentEntry();
                    if (PASS_FILE.equals(current.getName())) {
                        log.info("Extracting password...");
                        // The password entry is never written to disk as-is; its content becomes
                        // KEY_PASS in the keys template.
                        updatePass(tarIn, current);
                    } else if (current.getName().startsWith(TAR_RULES_DIR)) {
                        log.info("Extracting rule {}...", current.getName());
                        updateFile(tarIn, current);
                    } else if (TAR_KEY_STORE_FILE.toString().equals(current.getName())) {
                        log.info("Extracting jks...");
                        updateFile(tarIn, current);
                    }
                }
            }

            deleteTmpFile();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure, including an entry resolving outside the run directory, surfaces as
            // MaduroServerException with the original cause attached.
            throw new MaduroServerException(e.getMessage(), e);
        }
    }

    /**
     * Parses ports.cfg file in order to extract only the ports in use, grouped by protocol.
     * Returns null if the file could not be read.
     */
    public Map<TransportLayerProtocol, Set<Integer>> readPortConfig() {
        Path portsFilePath = ConfigManager.rulesDirPath().resolve("ports.cfg");
        try {
            final Map<TransportLayerProtocol, Set<Integer>> portsMapping = new EnumMap<>(TransportLayerProtocol.class);
            Set<Integer> tcp = new HashSet<>();
            Set<Integer> udp = new HashSet<>();

            try (Stream<String> lines = Files.lines(portsFilePath)) {
                lines.forEach(s -> {
                    // Each line is a protocol name followed by ports, all separated by pipes. For
                    // example, tcp|514|601 adds 514 and 601 to the TCP set, with the protocol
                    // matched case-insensitively. Lines naming another protocol are ignored, and
                    // repeated ports collapse in the sets.
                    String[] ports = s.split("\\|");
                    if (ports[0].equalsIgnoreCase(TransportLayerProtocol.TCP.name())) {
                        tcp.addAll(Arrays.asList(ports).subList(1, ports.length).stream().map(Integer::parseInt).collect(Collectors.toSet()));
                    } else if (ports[0].equalsIgnoreCase(TransportLayerProtocol.UDP.name())) {
                        udp.addAll(Arrays.asList(ports).subList(1, ports.length).stream().map(Integer::parseInt).collect(Collectors.toSet()));
                    }
                });
            }

            // Once the file has been read, both protocols are present in the map, possibly with
            // empty sets.
            portsMapping.put(TransportLayerProtocol.TCP, tcp);
            portsMapping.put(TransportLayerProtocol.UDP, udp);

            return portsMapping;
        } catch (IOException e) {
            // Only an IOException leads to the null result; a non-numeric port throws
            // NumberFormatException to the caller.
            log.error("Could not update ports list into the context. The file '" + portsFilePath + "' could not be read", e);
        }

        return null;
    }

    private void deleteTmpFile() throws IOException {
        Files.deleteIfExists(ConfigManager.tmpDirPath().resolve(TMP_CONFIG_FILE));
    }

    private void createDirs() throws IOException {
        Path rulesPath = ConfigManager.rulesDirPath();
        Path keysPath = ConfigManager.keysDirPath();
        File file = rulesPath.toFile();
        //Deletes the rules directory if it exists to discard old files
        if (file.isDirectory()) {
            FileSystemUtils.deleteRecursively(file);
        }
        // createDirectory fails if the path already exists, which the deletion above rules out
        // when it was a directory.
        Files.createDirectory(rulesPath);

        file = keysPath.toFile();
        //We don't recreate the keys directory so we don't discard the client.jks
        if (!file.isDirectory()) {
            Files.createDirectory(keysPath);
        }
    }

    private void updateFile(TarArchiveInputStream tarIn, ArchiveEntry entry) throws IOException {
        Path runDir = ConfigManager.runDirPath().toAbsolutePath().normalize();
        // Entry names are resolved against the normalized absolute run directory, so
        // rules/ports.cfg lands at runDir/rules/ports.cfg. A name like ../x normalizes outside
        // runDir and is rejected before anything is written.
        Path target = runDir.resolve(entry.getName()).normalize();
        if (!target.startsWith(runDir)) {
            throw new IOException("Entry is outside of the run directory: " + entry.getName());
        }
        File file = target.toFile();
        // Files.write creates or truncates the target, so an existing key store is replaced by the
        // one in the tarball.
        Files.write(file.toPath(), readEntry(tarIn, entry));
    }

    /** Reads the whole entry into memory, sized from its tar header. */
    private static byte[] readEntry(TarArchiveInputStream tarIn, ArchiveEntry entry) throws IOException {
        byte[] content = new byte[(int) entry.getSize()];
        // readNBytes keeps reading until the buffer is full or the entry ends, so a short count
        // means the tar data is shorter than its header size.
        if (tarIn.readNBytes(content, 0, content.length) != content.length) {
            throw new IOException("Unexpected end of entry: " + entry.getName());
        }
        return content;
    }

    private void updatePass(TarArchiveInputStream tarIn, ArchiveEntry pass) throws IOException {
        byte[] content = readEntry(tarIn, pass);
        // The bytes are decoded with the platform default charset before being used as the
        // keystore password.
        updateCertPassword(new String(content));
    }

    /**
     * Writes the keystore password into the keys file, rendered from its template.
     *
     * @param newPass keystore password to be configured.
     */
    public void updateCertPassword(String newPass) {
        Map<String, Object> varValues = Maps.newHashMap();
        varValues.put("KEY_PASS", newPass);
        interpolateFiles(ConfigManager.keysTemplateFilePath(), ConfigManager.keysFilePath(), varValues);
    }

    /**
     * Replaces all the available variables of the template file with their actual values.
     *
     * @param templateFilePath   the template file that will be applied.
     * @param destinationFilePath the file resulting of applying the values to the template file.
     * @param context             key-value map that contains all the variables to be replaced with their actual values.
     */
    private void interpolateFiles(Path templateFilePath, Path destinationFilePath, Map<String, ?> context) {
        Jinjava jinjava;
        String inter;
        String appliedFile;

        try {
            jinjava = new Jinjava();
            inter = new String(Files.readAllBytes(templateFilePath));
            // Jinjava substitutes the context keys into the template, such as the KEY_PASS
            // variable, and the rendered text replaces the destination file completely. Any read,
            // render or write failure becomes MaduroServerException.
            appliedFile = jinjava.render(inter, context);
            Files.write(destinationFilePath, appliedFile.getBytes());
        } catch (Exception e) {
            throw new MaduroServerException(e.getMessage(), e);
        }

    }

    public void reloadConfig() {
        // Without a hardware id nothing is rendered. Otherwise the local config is rebuilt from
        // the relay properties alone, with the hardware id as the relay name.
        if (StringUtils.hasText(relayProps.getHwdId())) {
            RelayConfig config = new RelayConfig();
            config.setName(relayProps.getHwdId());
            config.setCollectorEndpoint(relayProps.getCollectorEndpoint());
            config.setPort(relayProps.getCollectorPort());
            config.setProxyAddress(relayProps.getProxyHost());
            config.setProxyPort(relayProps.getProxyPort());
            config.setProxyUsername(relayProps.getProxyUsername());
            config.setProxyPassword(relayProps.getProxyPassword());
            applyConfig(config);
        }
    }

    /**
     * Rewrites the local config file from its template using the given config.
     *
     * @param config the new config for the maduro relay.
     */
    public void applyConfig(RelayConfig config) {
        Map<String, Object> varValues = Maps.newHashMap();
        varValues.put("RELAY_NAME", config.getName());
        varValues.put("COLLECTOR_ENDPOINT", config.getCollectorEndpoint());
        varValues.put("COLLECTOR_PORT", config.getPort());
        varValues.put("BUFFER_PATH", bufferPath);
        varValues.put("LOCAL_LOGS", localLogsPath);
        varValues.put("PROXY_ADDRESS", config.getProxyAddress());
        varValues.put("PROXY_PORT", config.getProxyPort());
        varValues.put("PROXY_USERNAME", config.getProxyUsername());
        varValues.put("PROXY_PASSWORD", config.getProxyPassword());
        // Each call rewrites the whole local file, so every variable has to be supplied even when
        // only one setting changed.
        interpolateFiles(ConfigManager.localTemplateFilePath(), ConfigManager.localFilePath(), varValues);
    }

    /**
     * Parses the target.pconf file into a generic target to be used internally
     * by the relay.
     */
    public Target[] readTargets() {
        // Delegates with the target.pconf path inside the rules directory.
        return readTargets(ConfigManager.rulesDirPath().resolve(RelayConfigFileUtil.TARGET_FILE));
    }

    public Target[] readTargets(Path targetsPath) {
        try {

            final Target.TargetBuilder target = Target.builder();
            // Turns a key=value line into its value: whitespace removed, one trailing comma
            // dropped, text after the first '=' kept, quotes stripped, and None mapped to 0. For
            // example, memoryBufferLimit = "1024", becomes memoryBufferLimit="1024", then "1024",
            // and finally 1024.
            UnaryOperator<String> extractProp = s -> {
                s = StringUtils.trimAllWhitespace(s);
                int eol = 0;
                if (s.charAt(s.length() - 1) == ',') {
                    eol = 1;
                }
                s = s.substring(s.indexOf('=') + 1, s.length() - eol);
                s = s.replace("\"", "");
                log.debug("Parsed line {}", s);
                if (s.equals("None")) {
                    s = "0";
                }
                return s;
            };

            try (Stream<String> lines = Files.lines(targetsPath)) {
                lines.forEach(s -> {
                    // Keys are matched with startsWith on the raw line, so an indented line is not
                    // recognized. Keys absent from the file keep the builder's defaults, and a
                    // repeated key takes the last value.
                    if (s.startsWith("memoryBufferLimit")) {
                        target.memoryBuffLimit(Long.parseLong(extractProp.apply(s)));
                    } else if (s.startsWith("diskBufferLimit")) {
                        target.diskBuffLimit(Long.parseLong(extractProp.apply(s)));
                    } else if (s.startsWith("keepAlive")) {
                        target.keepAlive(Boolean.parseBoolean(extractProp.apply(s)));
                    } else if (s.startsWith("bufferSize")) {
                        target.sndBufferSize(Long.parseLong(extractProp.apply(s)));
                    } else if (s.startsWith("compression")) {
                        target.compression(Compression.fromString(extractProp.apply(s)));
                    }
                });
            }
            // A readable file yields exactly one target marked as updated; an IOException gives an
            // empty array, while parse errors propagate to the caller.
            target.updated(true);
            return new Target[] {target.build()};
        } catch (IOException e) {
            log.error("Error: Parsing the targets configuration at file {}: {}", TARGET_FILE, e.getMessage(), e);
        }

        return new Target[0];
    }
}
