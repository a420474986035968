package com.sellalix.madurocom.exception;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error body of the management API: {"cid","code","msg","context"}. An unset code reads 0.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {

  private String cid;
  private int code;
  private String msg;
  private Map<String, Object> context;
}
