/*
 * Facility names paired with fixed numbers, read from and written as JSON objects rather than bare
 * strings; the numbers jump from 11 to 16.
 */
package com.sellalix.maduro.api.common.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum SourceFacility {

  KERN("KERN", 0),
  USER("USER", 1),
  MAIL("MAIL", 2),
  DAEMON("DAEMON", 3),
  AUTH("AUTH", 4),
  SYSLOG("SYSLOG", 5),
  LPR("LPR", 6),
  NEWS("NEWS", 7),
  UUCP("UUCP", 8),
  CRON("CRON", 9),
  AUTHPRIV("AUTHPRIV", 10),
  FTP("FTP", 11),
  LOCAL0("LOCAL0", 16),
  LOCAL1("LOCAL1", 17),
  LOCAL2("LOCAL2", 18),
  LOCAL3("LOCAL3", 19),
  LOCAL4("LOCAL4", 20),
  LOCAL5("LOCAL5", 21),
  LOCAL6("LOCAL6", 22),
  LOCAL7("LOCAL7", 23);

  /**
   * The annotations on both fields name the JSON properties key and value written for each
   * constant.
   */
  @JsonProperty("key")
  private final String key;

  @JsonProperty("value")
  private final int value;

  SourceFacility(String key, int value) {
    this.key = key;
    this.value = value;
  }

  /**
   * Builds from the key property alone, upper-cased, so {"key":"cron"} gives CRON; any value given
   * is ignored and an unknown key throws.
   */
  @JsonCreator
  public static SourceFacility fromString(@JsonProperty(value = "key") String key) {
    return SourceFacility.valueOf(key.toUpperCase());
  }

  public String getKey() {
    return key;
  }

  public int getValue() {
    return value;
  }
}
