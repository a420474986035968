package com.sellalix.madurocom.net.action;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The answer to a socket-API action: a message, whether it is an error, and the API error code.
 */
@Getter
@Setter
public class MaduritoResponse implements Serializable {

  private static final long serialVersionUID = 1L;

  private String msg;
  private boolean error;
  private int errorCode;

  public MaduritoResponse() {
  }

  public MaduritoResponse(String msg, boolean error) {
    this.msg = msg;
    this.error = error;
  }
}
