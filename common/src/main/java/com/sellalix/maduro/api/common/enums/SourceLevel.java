/*
 * Severity names paired with numbers 0 to 7, read from and written as JSON objects, with key and
 * value exposed through the getters.
 */
package com.sellalix.maduro.api.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SourceLevel {

  EMERG("EMERG", 0),
  ALERT("ALERT", 1),
  CRIT("CRIT", 2),
  ERR("ERR", 3),
  WARNING("WARNING", 4),
  NOTICE("NOTICE", 5),
  INFO("INFO", 6),
  DEBUG("DEBUG", 7);

  private final String key;
  private final int value;

  SourceLevel(String key, int value) {
    this.key = key;
    this.value = value;
  }

  /**
   * Reads only the key, upper-cased, e.g. "warning" gives WARNING; an unknown key throws.
   */
  @JsonCreator
  public static SourceLevel fromString(@JsonProperty(value = "key") String key) {
    return SourceLevel.valueOf(key.toUpperCase());
  }

  public String getKey() {
    return key;
  }

  public int getValue() {
    return value;
  }
}
