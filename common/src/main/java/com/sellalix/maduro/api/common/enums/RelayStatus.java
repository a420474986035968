/*
 * Maps stored integer relay states to named statuses and groups them for checks; every helper
 * takes the raw int, and all but isInActiveGroup resolve it through of().
 */
package com.sellalix.maduro.api.common.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public enum RelayStatus {
  APPLYING_CONFIG(0, "Applying config"),
  @Deprecated(since = "2.8.0", forRemoval = true)
  PENDING(1, "Pending"),
  ACTIVE(2, "Active"),
  DELETED(4, "Deleted"),
  INACTIVE(5, "Inactive"),
  STOPPED(6, "Stopped"),
  APPLYING_CONFIG_GEN_CERT(7, "Applying config and downloading cert"),
  ERROR(9, "Healthcheck failed"),
  UNKNOWN(-1, "Unknown");

  private final int status;

  private final String description;

  public static RelayStatus of(int value) {
    // Unlisted numbers, such as 3 or 8, fall to INACTIVE through the default branch, which also
    // covers INACTIVE's own 5.
    return switch (value) {
      case -1 -> UNKNOWN;
      case 0 -> APPLYING_CONFIG;
      case 1 -> PENDING;
      case 2 -> ACTIVE;
      case 4 -> DELETED;
      case 6 -> STOPPED;
      case 7 -> APPLYING_CONFIG_GEN_CERT;
      case 9 -> ERROR;
      default -> INACTIVE;
    };
  }

  public static boolean isPendingChanges(int status) {
    RelayStatus relayStatus = RelayStatus.of(status);
    // True only for codes 0 and 7, the two config-applying states.
    return relayStatus == APPLYING_CONFIG || relayStatus == APPLYING_CONFIG_GEN_CERT;
  }

  public static boolean isError(int status) {
    return RelayStatus.of(status) == ERROR;
  }

  public static boolean isGenCert(int status) {
    return RelayStatus.of(status) == APPLYING_CONFIG_GEN_CERT;
  }

  public static boolean isInActiveGroup(int status) {
    // Matches the raw int against the group, so a code such as 3 is never in it.
    return RelayStatus.getActiveGroup().contains(status);
  }

  /**
   * Builds a new unmodifiable set on each call, holding 0, 7, 2 and 9.
   */
  public static Set<Integer> getActiveGroup() {
    Set<Integer> group = new HashSet<>();
    group.add(APPLYING_CONFIG.status);
    group.add(APPLYING_CONFIG_GEN_CERT.status);
    group.add(ACTIVE.status);
    group.add(ERROR.status);
    return Collections.unmodifiableSet(group);
  }

  RelayStatus(int status, String description) {
    this.status = status;
    this.description = description;
  }

  public int getStatus() {
    return status;
  }

  public String getDescription() {
    return description;
  }
}
