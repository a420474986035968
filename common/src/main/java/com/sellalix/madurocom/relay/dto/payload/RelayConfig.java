/*
 * Mutable Serializable payload carried by SetUpAction and filled through setters. Boxed port
 * fields may stay null, while the two booleans default to false.
 */
package com.sellalix.madurocom.relay.dto.payload;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * SETUP payload: the relay's name, credentials, cloud, collector and proxy settings.
 */
@Getter
@Setter
public class RelayConfig implements Serializable {

  /**
   * serialVersionUID fixes the serial form, because instances travel as Java-serialized objects
   * inside an action.
   */
  private static final long serialVersionUID = 1L;

  public enum Cloud {
    AWS_APAC, AWS_CA, AWS_EU, AWS_US, AWS_US3, STAGE, INT, MANUAL
  }

  private String name;
  private String address;
  private String apiKey;
  private String apiSecret;
  private Cloud cloud;
  private String collectorEndpoint;
  private Integer port;
  private String serreaUri;
  private String maduroApiUri;
  private String proxyAddress;
  private Integer proxyPort;
  private String proxyUsername;
  private String proxyPassword;
  private boolean allowsImpersonation;
  private boolean override;
}
