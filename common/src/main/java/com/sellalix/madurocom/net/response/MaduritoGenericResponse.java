package com.sellalix.madurocom.net.response;

import com.sellalix.madurocom.net.action.MaduritoResponse;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A response carrying a payload besides the message.
 */
@Getter
@Setter
public class MaduritoGenericResponse<T extends Serializable> extends MaduritoResponse {

  private static final long serialVersionUID = 1L;

  private T content;
}
