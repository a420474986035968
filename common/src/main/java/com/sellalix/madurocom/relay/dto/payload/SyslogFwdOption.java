package com.sellalix.madurocom.relay.dto.payload;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * SYSLOG_FWD payload: turn local syslog forwarding on or off, or ask for its state.
 */
@Getter
@AllArgsConstructor
public class SyslogFwdOption implements Serializable {

  private static final long serialVersionUID = 1L;

  @Getter
  @AllArgsConstructor
  public enum Option {
    ENABLE("enabled"),
    DISABLE("disabled"),
    STATUS("status");

    private final String desc;
  }

  private Option option;
}
