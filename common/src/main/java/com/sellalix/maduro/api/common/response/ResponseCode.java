/*
 * Numeric application response codes with a reverse lookup from code to constant, built once from
 * all constants.
 */
package com.sellalix.maduro.api.common.response;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Application response codes, looked up by their numeric code.
 */
public enum ResponseCode {
  NO_ERROR(0),

  INTERNAL_ERROR(500),

  ERROR_EXISTING_RELAY(601),

  ERROR_NOT_EXISTING_RELAY(602),
  ERROR_RELAY_RULE(603),
  ERROR_NO_PENDING_CONFIGURATION(610),
  ERROR_MIRRORING_RELAY(620),
  ERROR_CORRECT_TARGET(630),
  ERROR_PROXY_AUTH(631),
  ERROR_PROXY_CONNECTION(632),

  GENERIC(999),

  /** request validation failure */
  VALIDATION_ERROR(1000),

  /** invalid request format */
  INPUT_PARSING_ERROR(1001),

  RELAY_NOT_FOUND(1100),
  INVALID_RELAY_NAME(1101),
  NOT_RESELLER_DOMAIN(1102),
  NOT_ADMIN_RESELLER_DOMAIN(1103),

  RULE_NOT_FOUND(1200),
  INVALID_RELAY_RULE_NAME(1201),
  INVALID_OUTPUT_CONFIG_PARAM(1202),
  INVALID_RELAY_RULE_ID(1203);

  private final int code;

  /**
   * Initialized after the constants exist, so values() is complete; toUnmodifiableMap throws if
   * two constants share a code, which keeps codes unique.
   */
  private static final Map<Integer, ResponseCode> codeToEnumMap =
      Arrays.stream(ResponseCode.values())
          .collect(Collectors.toUnmodifiableMap(ResponseCode::getCode, Function.identity()));

  ResponseCode(int code) {
    this.code = code;
  }

  /**
   * Looks up the map rather than scanning; a code with no constant, e.g. 604, throws
   * IllegalArgumentException instead of returning null.
   */
  public static ResponseCode of(int code) {
    ResponseCode responseCode = codeToEnumMap.get(code);
    if (responseCode == null) {
      throw new IllegalArgumentException(
          "No existing " + ResponseCode.class.getSimpleName() + " with code " + code);
    }
    return responseCode;
  }

  public int getCode() {
    return code;
  }
}
