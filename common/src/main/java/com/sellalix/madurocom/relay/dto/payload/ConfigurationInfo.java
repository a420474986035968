/*
 * Serializable, builder-made value returned for GET_CONFIG, holding the version, cloud, endpoints,
 * credentials, proxy settings and certificate details. Fields left unset in the builder stay null,
 * including the boxed ports.
 */
package com.sellalix.madurocom.relay.dto.payload;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;

/**
 * GET_CONFIG answer: the relay's version, cloud, endpoints, credentials, proxy and certificate.
 */
@Getter
@Builder
public class ConfigurationInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String version;
  private String cloud;
  private String collectorHost;
  private Integer collectorPort;
  private String maduroApiUrl;
  private String serreaUrl;
  private String relayName;
  private String apiKey;
  private String apiSecret;
  private String proxyHost;
  private Integer proxyPort;
  private String proxyUsername;
  private String proxyPassword;
  /**
   * Java serialization of this object needs CertificateInfo to be Serializable as well, and it is.
   */
  private CertificateInfo certificate;
}
