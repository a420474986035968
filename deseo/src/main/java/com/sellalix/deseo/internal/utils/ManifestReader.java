/*
 * Loads the manifest of the jar that holds this class once, at class initialization, and exposes
 * its main attributes, with the implementation version falling back to "unknown" when absent.
 * Outside a jar, or when reading fails, the manifest is null and every lookup returns null.
 */
package com.sellalix.deseo.internal.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/** Read attributes defined in the manifest file of the jar. */
public class ManifestReader {
  public static final String IMPLEMENTATION_VERSION;
  /**
   * Must stay above the static block, which reads it through getAttribute.
   */
  private static final Manifest MANIFEST = getClassManifest(ManifestReader.class);

  static {
    var version = getAttribute("Implementation-Version");
    IMPLEMENTATION_VERSION = version != null ? version : "unknown";
  }

  private ManifestReader() {
    throw new AssertionError("Utility class, should not be instantiated");
  }

  public static String getAttribute(String name) {
    try {
      // A null manifest makes this call throw, which the catch turns into null.
      return MANIFEST.getMainAttributes().getValue(name);
    } catch (Exception ignored) {
      return null;
    }
  }

  private static Manifest getClassManifest(Class<?> klass) {
    var classUri = klass.getResource(klass.getSimpleName() + ".class");
    if (classUri == null) {
      return null;
    }

    var classUriStr = classUri.toString();
    if (!classUriStr.startsWith("jar:")) {
      return null;
    }

    var jarUri = classUriStr.substring(0, classUriStr.lastIndexOf('!'));
    var manifestUri = jarUri + "!/META-INF/MANIFEST.MF";

    try (InputStream is = new URL(manifestUri).openStream()) {
      return new Manifest(is);
    } catch (Exception ignored) {
      return null;
    }
  }
}
