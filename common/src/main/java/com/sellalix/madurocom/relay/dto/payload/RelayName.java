package com.sellalix.madurocom.relay.dto.payload;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * MIRROR payload: the relay to clone the configuration from.
 */
@Getter
@AllArgsConstructor
public class RelayName implements Serializable {

  private static final long serialVersionUID = 1L;

  private String name;
}
