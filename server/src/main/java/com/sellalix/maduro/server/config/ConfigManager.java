/*
 * Computes the filesystem layout of the relay's configuration and exposes shared property key
 * names. The root directory is resolved once during class initialization from MADURO_CONF, or from
 * a default under the working directory. The relay, run, static and tmp paths are then derived
 * from that root. The run directory holds keys.py, local.py and keys/client.jks, and
 * static/templates holds template copies of the two .py files.
 */
package com.sellalix.maduro.server.config;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigManager {

  /**
   * Must be declared before ROOT_CONFIG_DIR, because configureRootConfigPath logs during static
   * initialization and would find the logger still null if the order were reversed.
   */
  private static final Logger log = LoggerFactory.getLogger(ConfigManager.class);

  private static final String CONFIG_KEY = "MADURO_CONF";

  private static final Path ROOT_CONFIG_DIR = configureRootConfigPath();

  private static final String MODULE_PATH = "maduro-server";
  private static final String CONFIG_DIR = "conf";

  private static final String RULES_DIR = "rules";
  private static final String KEYS_DIR = "keys";
  private static final String TEMPLATES_DIR = "templates";

  private static final String LOCAL_PY_FILE = "local.py";
  private static final String KEYS_PY_FILE = "keys.py";
  private static final String JKS_FILE = "client.jks";

  public static final String KEY_PASS = "KEY_PASS";
  public static final String BUFFER_PATH = "BUFFER_PATH";
  public static final String LOCAL_LOGS_PATH = "LOCAL_LOGS";
  public static final String RELAY_NAME = "RELAY_NAME";
  public static final String COLLECTOR_ENDPOINT = "COLLECTOR_ENDPOINT";
  public static final String COLLECTOR_PORT = "COLLECTOR_PORT";
  public static final String PROXY_ADDRESS_KEY = "PROXY_ADDRESS";
  public static final String PROXY_PORT_KEY = "PROXY_PORT";
  public static final String PROXY_USERNAME_KEY = "PROXY_USERNAME";
  public static final String PROXY_PASSWORD_KEY = "PROXY_PASSWORD";

  /**
   * These derived paths depend on ROOT_CONFIG_DIR already being set, so they must stay below it.
   */
  private static final Path RELAY_DIR_PATH = ROOT_CONFIG_DIR.resolve("relay");
  private static final Path RUN_DIR_PATH = RELAY_DIR_PATH.resolve("run");
  private static final Path STATIC_DIR_PATH = RUN_DIR_PATH.resolve("static");
  private static final Path TMP_DIR_PATH = RELAY_DIR_PATH.resolve("tmp");

  private ConfigManager() {
  }

  public static Path rootDirPath() {
    return ROOT_CONFIG_DIR;
  }

  public static Path rulesDirPath() {
    return RUN_DIR_PATH.resolve(RULES_DIR);
  }

  public static Path keysDirPath() {
    return RUN_DIR_PATH.resolve(KEYS_DIR);
  }

  public static Path templatesDirPath() {
    return STATIC_DIR_PATH.resolve(TEMPLATES_DIR);
  }

  public static Path runDirPath() {
    return RUN_DIR_PATH;
  }

  public static Path tmpDirPath() {
    return TMP_DIR_PATH;
  }

  /**
   * Equivalent to keysDirPath().resolve(JKS_FILE).
   */
  public static Path keyStoreFilePath() {
    return RUN_DIR_PATH.resolve(KEYS_DIR).resolve(JKS_FILE);
  }

  public static Path keysFilePath() {
    return RUN_DIR_PATH.resolve(KEYS_PY_FILE);
  }

  public static Path keysTemplateFilePath() {
    return templatesDirPath().resolve(KEYS_PY_FILE);
  }

  public static Path localFilePath() {
    return RUN_DIR_PATH.resolve(LOCAL_PY_FILE);
  }

  public static Path localTemplateFilePath() {
    return templatesDirPath().resolve(LOCAL_PY_FILE);
  }

  // Uses MADURO_CONF from the environment or system properties; otherwise falls back to
  // <working dir>/maduro-server/conf and publishes it as a system property.
  public static Path configureRootConfigPath() {
    // During class initialization ROOT_CONFIG_DIR is still null, so the path is computed; later
    // calls return the cached value.
    if (ROOT_CONFIG_DIR != null) {
      return ROOT_CONFIG_DIR;
    } else {
      String rootConfigPath;
      if (System.getenv(CONFIG_KEY) == null && System.getProperty(CONFIG_KEY) == null) {
        var basePath = Path.of(System.getProperty("user.dir"));
        // For example, a working directory of /opt/app gives /opt/app/maduro-server/conf, while
        // /opt/maduro-server gives /opt/maduro-server/conf. resolve("") leaves the path unchanged.
        basePath = basePath.endsWith(MODULE_PATH) ? basePath.resolve("") : basePath.resolve(MODULE_PATH);
        rootConfigPath = basePath.resolve(CONFIG_DIR).toString();
        // Publishing the default as a system property lets ${MADURO_CONF} placeholders, such as
        // the one in MaduroSpringConfiguration, resolve.
        System.setProperty(CONFIG_KEY, rootConfigPath);
      } else {
        var env = System.getenv(CONFIG_KEY);
        // When both are set, the environment variable takes precedence over the system property.
        rootConfigPath = env != null ? env : System.getProperty(CONFIG_KEY);
      }
      log.info("{} = {}", CONFIG_KEY, rootConfigPath);
      return Path.of(rootConfigPath);
    }
  }

}
