/*
 * Reads and writes relay settings in a properties file through a Commons Configuration reloading
 * builder. Every getter asks the builder for the configuration, and each request triggers a reload
 * check, so edits made on disk are picked up at most about two seconds later. At construction, a
 * stored relay.version that differs from the running application's version is rewritten.
 * writeRelayConfigToFile merges a RelayConfig into the live configuration and saves it back to the
 * same file.
 */
package com.sellalix.maduro.server.config.properties;

import static java.util.Map.entry;
import static java.util.Objects.nonNull;
import static org.springframework.util.StringUtils.hasText;

import com.sellalix.maduro.server.exception.MaduroServerException;
import com.sellalix.maduro.server.version.ApplicationVersion;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RelayPropertiesManager {

  private static final Logger log = LoggerFactory.getLogger(RelayPropertiesManager.class);

  public static final String CLOUD = "cloud";

  /**
   * Evaluated once when the class loads, so the header date is the load time, not the time of each
   * write.
   */
  private static final String HEADER = "Auto-generated file Relay Properties\n" + new Date();

  private final String propertiesFilePath;

  private final ApplicationVersion appVersion;

  private final ReloadingFileBasedConfigurationBuilder<PropertiesConfiguration> builder;

  public RelayPropertiesManager(@Value("${relay.config.file}") String path, ApplicationVersion appVersion) {
    this.appVersion = appVersion;
    builder = new ReloadingFileBasedConfigurationBuilder<>(PropertiesConfiguration.class);
    // Reload the file, if it changed on disk, each time the configuration is requested
    builder.configure(new Parameters()
                        .fileBased()
                        .setFile(new File(path))
                        .setReloadingRefreshDelay(2000L))
           .addEventListener(ConfigurationBuilderEvent.CONFIGURATION_REQUEST, event -> builder.getReloadingController().checkForReloading(null));
    propertiesFilePath = path;
    // Must run after the builder is configured, because it reads and saves through the builder.
    updateVersionIfNecessary();
  }

  public void writeRelayConfigToFile(RelayConfig relayConfig) {
    try {
      log.info("Updating relay config at {}", propertiesFilePath);
      // The configuration object returned is the one the builder saves. Keys not set below keep
      // their existing values; for example, a blank name leaves the old relay.hwdId in place.
      PropertiesConfiguration props = unwrap(builder);
      props.setLayout(defaultLayout());
      // The set is ordered by key alone, so properties are set alphabetically (client.apiKey,
      // client.apiSecret, cloud, collector.endpoint, and so on).
      Set<Map.Entry<String, String>> orderedPropsSet = new TreeSet<>(Map.Entry.comparingByKey());
      orderedPropsSet.add(entry("relay.version", appVersion.version()));
      if(nonNull(relayConfig.getCloud())) orderedPropsSet.add(entry(CLOUD, relayConfig.getCloud().name()));
      if(hasText(relayConfig.getName())) orderedPropsSet.add(entry("relay.hwdId", relayConfig.getName()));
      if(hasText(relayConfig.getAddress())) orderedPropsSet.add(entry("relay.address", relayConfig.getAddress()));
      if(hasText(relayConfig.getApiKey())) orderedPropsSet.add(entry("client.apiKey", relayConfig.getApiKey()));
      if(hasText(relayConfig.getApiSecret())) orderedPropsSet.add(entry("client.apiSecret", relayConfig.getApiSecret()));
      if(hasText(relayConfig.getCollectorEndpoint())) orderedPropsSet.add(entry("collector.endpoint", relayConfig.getCollectorEndpoint()));
      if(nonNull(relayConfig.getPort())) orderedPropsSet.add(entry("collector.port", String.valueOf(relayConfig.getPort())));
      // A null value becomes an empty string, so these keys are always written. The port getters
      // map "" back to null.
      orderedPropsSet.add(entry("proxy.address", Optional.ofNullable(relayConfig.getProxyAddress()).orElse("")));
      orderedPropsSet.add(entry("proxy.port", Optional.ofNullable(relayConfig.getProxyPort()).map(Objects::toString).orElse("")));
      orderedPropsSet.add(entry("proxy.username", Optional.ofNullable(relayConfig.getProxyUsername()).orElse("")));
      orderedPropsSet.add(entry("proxy.password", Optional.ofNullable(relayConfig.getProxyPassword()).orElse("")));
      orderedPropsSet.add(entry("serrea.uri", Optional.ofNullable(relayConfig.getSerreaUri()).orElse("")));
      orderedPropsSet.add(entry("maduro.api.uri", Optional.ofNullable(relayConfig.getMaduroApiUri()).orElse("")));
      for(Map.Entry<String, String> entry : orderedPropsSet) {
        props.setProperty(entry.getKey(), entry.getValue());
      }
      builder.save();
    } catch (Exception e) {
      // Every failure surfaces as MaduroServerException, which MaduritoSocketApi turns into an
      // error reply.
      throw new MaduroServerException(e.getMessage(), e);
    }
  }

  public String getApiKey() {
    // Returns null when the key is absent.
    return (String) unwrap(builder).getProperty("client.apiKey");
  }

  public String getApiSecret() {
    return (String) unwrap(builder).getProperty("client.apiSecret");
  }

  public String getHwdId() {
    return (String) unwrap(builder).getProperty("relay.hwdId");
  }

  public String getAddress() {
    return (String) unwrap(builder).getProperty("relay.address");
  }

  public String getVersionFromProperties() {
    return (String) unwrap(builder).getProperty("relay.version");
  }

  public String getCollectorEndpoint() {
    return (String) unwrap(builder).getProperty("collector.endpoint");
  }

  public Integer getCollectorPort() {
    String portString = (String) unwrap(builder).getProperty("collector.port");
    // A missing or blank value gives null, "8443" gives 8443, and non-numeric text throws
    // NumberFormatException.
    return !hasText(portString) ? null : Integer.valueOf(portString);
  }
  public String getSerreaUri() {
    return (String) unwrap(builder).getProperty("serrea.uri");
  }
  public String getApiEndpoint() {
    return (String) unwrap(builder).getProperty("maduro.api.uri");
  }

  public String getProxyHost() {
    return (String) unwrap(builder).getProperty("proxy.address");
  }

  public Integer getProxyPort() {
    String portString = (String) unwrap(builder).getProperty("proxy.port");
    return !hasText(portString) ? null : Integer.valueOf(portString);
  }

  public String getProxyUsername() {
    return (String) unwrap(builder).getProperty("proxy.username");
  }

  public String getProxyPassword() {
    return (String) unwrap(builder).getProperty("proxy.password");
  }

  public String getCloud() {
    return (String) unwrap(builder).getProperty(CLOUD);
  }

  private void updateVersionIfNecessary() {
    PropertiesConfiguration props = unwrap(builder);
    String currentVersionInProperties = getVersionFromProperties();
    String relayVersion = appVersion.version();
    // Rewrites only when a version is already stored and differs from the current one; a file
    // without relay.version is left untouched.
    if (nonNull(currentVersionInProperties) && !relayVersion.equals(currentVersionInProperties)) {
      log.info("Updating version for relay {} from {} to {}", getHwdId(), currentVersionInProperties, relayVersion);
      props.setProperty("relay.version", relayVersion);
      try {
        builder.save();
      } catch (ConfigurationException e) {
        throw new MaduroServerException(e);
      }
    }
  }

  private static PropertiesConfigurationLayout defaultLayout() {
    PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
    layout.setHeaderComment(HEADER);
    layout.setGlobalSeparator("=");
    return layout;
  }

  /**
   * Converts the checked ConfigurationException into the unchecked MaduroServerException, so
   * getters can call it directly.
   */
  private PropertiesConfiguration unwrap(FileBasedConfigurationBuilder<PropertiesConfiguration> builder) {
    try {
      return builder.getConfiguration();
    } catch (ConfigurationException e) {
      throw new MaduroServerException(e);
    }
  }

}
