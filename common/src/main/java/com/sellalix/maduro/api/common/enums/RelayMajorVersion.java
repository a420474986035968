/*
 * Sorts version strings into two major versions, with isV2 as a shortcut over fromVersion.
 */
package com.sellalix.maduro.api.common.enums;

public enum RelayMajorVersion {

  V1("1.0"),
  V2("2.0");

  private final String version;

  RelayMajorVersion(String version) {
    this.version = version;
  }

  public static RelayMajorVersion fromVersion(String version) {
    // Compares strings, not numbers: "2.1" gives V2, while "1.5" and null give V1.
    return version != null && version.compareTo(V2.version) >= 0 ? V2 : V1;
  }

  public static boolean isV2(String version) {
    return V2 == fromVersion(version);
  }
}
