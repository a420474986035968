/*
 * Maps compression names case-insensitively, e.g. "gzip" to GZIP; unknown names throw
 * IllegalArgumentException.
 */
package com.sellalix.maduro.api.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Compression {
  NONE,
  GZIP;

  @JsonCreator
  public static Compression fromString(String value) {
    return Compression.valueOf(value.toUpperCase());
  }
}
