package com.sellalix.madurocom.relay.dto.payload;

import java.io.Serializable;
import java.util.Date;

import lombok.Builder;
import lombok.Getter;

/**
 * The relay certificate's domain (CN) and validity period.
 */
@Getter
@Builder
public class CertificateInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private String domain;
  private Date validityFrom;
  private Date validityTo;
}
