package com.sellalix.madurocom.net.command;

/**
 * The socket-API commands. A bare INFO is sent on its own; the others name the actions.
 */
public enum CommandType {
  INFO,
  STATUS,
  SETUP,
  MIRROR,
  TEST,
  LOCAL_SYSLOG_FWD,
  GET_CONFIG
}
