/*
 * Dispatches each incoming relay action to the service that handles it and sends back a response
 * object for that action. Each visit method builds a fresh response, calls one or more relay
 * services, sets a message and error flag, and always ends by handing the response to
 * writeResponse, which writes it to the action's own output. MaduroApiException failures are
 * turned into user-facing text and an error code by prepareErrorResponse rather than being
 * rethrown. Relay identity for messages comes from relayProps.getHwdId(), except during set-up,
 * which uses the name in the submitted configuration.
 */
package com.sellalix.maduro.server;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.maduro.server.config.ConfigManager;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.exception.MaduroServerException;
import com.sellalix.maduro.server.relay.ConfigManagerService;
import com.sellalix.maduro.server.relay.SetUpService;
import com.sellalix.maduro.server.relay.StatusService;
import com.sellalix.maduro.server.relay.SyslogForwardingService;
import com.sellalix.maduro.server.relay.TestSendService;
import com.sellalix.maduro.server.util.JksUtils;
import com.sellalix.maduro.server.util.SendQueryTaskResponse;
import com.sellalix.maduro.server.version.ApplicationVersion;
import com.sellalix.madurocom.net.action.Action;
import com.sellalix.madurocom.net.action.GetConfigAction;
import com.sellalix.madurocom.net.action.MaduritoResponse;
import com.sellalix.madurocom.net.action.MirrorAction;
import com.sellalix.madurocom.net.action.SetUpAction;
import com.sellalix.madurocom.net.action.StatusAction;
import com.sellalix.madurocom.net.action.SyslogForwardingAction;
import com.sellalix.madurocom.net.action.TestSendAction;
import com.sellalix.madurocom.net.api.Visitor;
import com.sellalix.madurocom.net.response.MaduritoGenericResponse;
import com.sellalix.madurocom.relay.dto.payload.CertificateInfo;
import com.sellalix.madurocom.relay.dto.payload.ConfigurationInfo;
import com.sellalix.madurocom.relay.dto.payload.RelayConfig;
import com.sellalix.madurocom.relay.dto.payload.RelayName;
import com.sellalix.madurocom.relay.dto.payload.SyslogFwdOption;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActionVisitor implements Visitor {

  private static final Logger log = LoggerFactory.getLogger(ActionVisitor.class);

  /**
   * Collaborators are injected once through the constructor; each visit method uses only the
   * services its action needs.
   */
  private final SetUpService setUpService;
  private final StatusService statusService;
  private final ConfigManagerService configManagerService;
  private final RelayPropertiesManager relayProps;
  private final TestSendService testSendService;
  private final SyslogForwardingService syslogForwardingService;
  private final ApplicationVersion appVersion;

  public ActionVisitor(SetUpService setUpService, StatusService statusService, ConfigManagerService configManagerService, RelayPropertiesManager relayProps, TestSendService testSendService,
                       SyslogForwardingService syslogForwardingService, ApplicationVersion appVersion) {
    this.setUpService = setUpService;
    this.statusService = statusService;
    this.configManagerService = configManagerService;
    this.relayProps = relayProps;
    this.testSendService = testSendService;
    this.syslogForwardingService = syslogForwardingService;
    this.appVersion = appVersion;
  }

  /**
   * Asks StatusService for the relay's status and reports its description under the relay id. An
   * API failure becomes an error response instead, and the response is written in both cases; the
   * declared MaduroServerException comes from writeResponse when the output cannot be written.
   */
  @Override
  public void visit(StatusAction statusAction) throws MaduroServerException {
    MaduritoResponse rsp = new MaduritoResponse();
    try {
      log.info("Checking relay status...");
      String status = statusService.checkStatus().getDescription();
      rsp.setMsg("Your relay " + relayProps.getHwdId() + " status is '" + status + "'");
    } catch (MaduroApiException e) {
      prepareErrorResponse(relayProps.getHwdId(), e, rsp);
    }
    writeResponse(rsp, statusAction);
  }


  /**
   * Applies the submitted RelayConfig through SetUpService. Both the success text and the error
   * text name the relay from that config, not from relayProps.
   */
  @Override
  public void visit(SetUpAction setUpAction) {
    MaduritoResponse rsp = new MaduritoResponse();
    log.info("Setting Up....");
    RelayConfig rc = setUpAction.getParams();
    try {
      setUpService.setUp(rc);
      String msg = "Relay " + rc.getName() + " has been successfully configured.";
      rsp.setMsg(msg);
    } catch (MaduroApiException e) {
      prepareErrorResponse(rc.getName(), e, rsp);
    }

    writeResponse(rsp, setUpAction);
  }

  /**
   * Mirrors the configuration of another relay, named in the action parameters, onto this relay's
   * id.
   */
  @Override
  public void visit(MirrorAction mirrorAction) {
    MaduritoResponse rsp = new MaduritoResponse();

    try {
      RelayName params = mirrorAction.getParams();

      // A missing parameter object or a missing name is answered with an error response without
      // calling the service.
      if (params == null || params.getName() == null) {
        rsp.setMsg("Error: Mirroring relay not given.");
        rsp.setError(true);
      } else {
        String mirrorName = params.getName();
        log.info("Mirroring {}", mirrorName);
        configManagerService.mirrorConfig(relayProps.getHwdId(), mirrorName);

        rsp.setMsg("Success. Relay " + relayProps.getHwdId() + " has been successfully cloned from relay " + mirrorName + " and it is already running");
      }
    } catch (MaduroApiException e) {
      prepareErrorResponse(relayProps.getHwdId(), e, rsp);
    }
    writeResponse(rsp, mirrorAction);
  }

  /**
   * Test data is sent only when the locally known status is in the active group; otherwise the
   * reply reports the current status description and sets the error flag.
   */
  @Override
  public void visit(TestSendAction testSendAction) {
    MaduritoResponse rsp = new MaduritoResponse();
    RelayStatus status = statusService.checkLocalStatus();
    if (RelayStatus.isInActiveGroup(status.getStatus())) {
      SendQueryTaskResponse testResponse = testSendService.testSend();
      // The result is compared by identity. OK leads to syncActive and a success message;
      // NO_RESULT means the relay is not working; any other result gets the weaker "cannot
      // confirm" message. Every non-OK branch sets the error flag.
      if (SendQueryTaskResponse.OK == testResponse) {
        statusService.syncActive();
        rsp.setMsg("Test successful. The relay is working correctly.");
      } else {
        if (SendQueryTaskResponse.NO_RESULT == testResponse) {
          rsp.setMsg("Test failed. The relay is not working correctly.");
        } else {
          rsp.setMsg("Test failed. We cannot confirm if the events are being stored in Devo.");
        }
        rsp.setError(true);
      }
    } else {
      rsp.setMsg("Cannot send test data to the Relay Server. Its current status is '" + status.getDescription() + "'");
      rsp.setError(true);
    }
    writeResponse(rsp, testSendAction);
  }

  /**
   * Handles local syslog forwarding, but only while the relay status is in the active group.
   * Otherwise the reply names the status with name() rather than with its description.
   */
  @Override
  public void visit(SyslogForwardingAction syslogForwardingAction) {
    MaduritoResponse rsp = new MaduritoResponse();

    try {

      RelayStatus status = statusService.checkLocalStatus();
      if (RelayStatus.isInActiveGroup(status.getStatus())) {
        SyslogFwdOption syslogFwdOption = syslogForwardingAction.getParams();

        String syslogStatus;
        // STATUS only queries the service. For example, a true result gives "Local Syslog
        // Forwarding is " followed by ENABLE's description. Any other option is passed to process,
        // and the reply echoes that option's own description.
        if (syslogFwdOption.getOption() == SyslogFwdOption.Option.STATUS) {
          syslogStatus = (syslogForwardingService.checkStatus(relayProps.getHwdId())) ? SyslogFwdOption.Option.ENABLE.getDesc() : SyslogFwdOption.Option.DISABLE.getDesc();
        } else {
          syslogForwardingService.process(relayProps.getHwdId(), syslogFwdOption.getOption());
          syslogStatus = syslogFwdOption.getOption().getDesc();
        }

        rsp.setMsg("Local Syslog Forwarding is " + syslogStatus);
      } else {
        rsp.setMsg("Cannot check the status of the Local Syslog Forwarding command. The status of the relay is " + status.name());
        rsp.setError(true);
      }

    } catch (MaduroApiException e) {
      prepareErrorResponse(relayProps.getHwdId(), e, rsp);
    }

    writeResponse(rsp, syslogForwardingAction);
  }

  @Override
  public void visit(GetConfigAction getConfigAction) {
    // Reads certificate details from the key store and keys file paths that ConfigManager
    // provides.
    CertificateInfo certificate = JksUtils.extractCertificateInfo(ConfigManager.keyStoreFilePath(), ConfigManager.keysFilePath());

    // A null result is replaced by an empty CertificateInfo, so the configuration always carries a
    // certificate object.
    if (certificate == null) {
      certificate = CertificateInfo.builder().build();
    }

    // Gathers the version and the relay properties, credentials and proxy settings included, into
    // one ConfigurationInfo. It is returned as the content of a generic response rather than as a
    // message.
    ConfigurationInfo info = ConfigurationInfo.builder()
      .version(appVersion.version())
      .cloud(relayProps.getCloud())
      .collectorHost(relayProps.getCollectorEndpoint())
      .collectorPort(relayProps.getCollectorPort())
      .maduroApiUrl(relayProps.getApiEndpoint())
      .serreaUrl(relayProps.getSerreaUri())
      .relayName(relayProps.getHwdId())
      .apiKey(relayProps.getApiKey())
      .apiSecret(relayProps.getApiSecret())
      .proxyHost(relayProps.getProxyHost())
      .proxyPort(relayProps.getProxyPort())
      .proxyUsername(relayProps.getProxyUsername())
      .proxyPassword(relayProps.getProxyPassword())
      .certificate(certificate)
      .build();
    MaduritoGenericResponse<ConfigurationInfo> rsp = new MaduritoGenericResponse<>();
    rsp.setContent(info);
    writeResponse(rsp, getConfigAction);
  }

  /**
   * Writes the response object with writeObject on the stream attached to the action. An
   * IOException is wrapped in an unchecked MaduroServerException carrying the same message, so the
   * calling visit method does not handle it.
   */
  private void writeResponse(MaduritoResponse rsp, Action<?> action) {
    try {
      action.getOutput().writeObject(rsp);
    } catch (IOException ioe) {
      throw new MaduroServerException(ioe, ioe.getMessage());
    }
  }

  /**
   * Marks the response as an error first, so every branch below yields an error response; only the
   * message and the optional error code differ.
   */
  private void prepareErrorResponse(String relayName, Throwable throwable, MaduritoResponse responseObject) {
    responseObject.setError(true);
    String defaultError = "Error. Please, review the relay configuration and credentials. " +
      "Otherwise, check the relay logs for errors and try again later or contact support.";
    String msg;

    // For API exceptions the numeric code is copied to the response and mapped to a ResponseCode.
    // For example, ERROR_EXISTING_RELAY with relayName "r1" gives "Error. Relay having the name r1
    // already exists". The relay and domain cases log a warning without a stack trace. Proxy
    // failures and unmapped codes log an error with the stack trace, and unmapped codes get the
    // default text.
    if (throwable instanceof MaduroApiException e) {
      responseObject.setErrorCode(e.getCode());
      switch (ResponseCode.of(e.getCode())) {
        case ERROR_EXISTING_RELAY:
          log.warn(throwable.getMessage());
          msg = "Error. Relay having the name " + relayName + " already exists";
          break;
        case ERROR_NOT_EXISTING_RELAY:
          log.warn(throwable.getMessage());
          msg = "Error. Relay having the name " + relayName + " could not be found";
          break;
        case NOT_RESELLER_DOMAIN:
          log.warn(throwable.getMessage());
          msg = "Error. " + e.getMessage();
          break;
        case NOT_ADMIN_RESELLER_DOMAIN:
          log.warn(throwable.getMessage());
          msg = "Error. Domain does not have admin level permissions in the multitenant";
          break;
        case ERROR_PROXY_AUTH:
          log.error(throwable.getMessage(), e);
          msg = "Error. Proxy authentication failure.";
          break;
        case ERROR_PROXY_CONNECTION:
          log.error(throwable.getMessage(), e);
          msg = "Error. Proxy connection failure.";
          break;
        default:
          log.error(throwable.getMessage(), e);
          msg = defaultError;
      }
    } else {
      // Throwables that are not API exceptions always get the default message and a logged stack
      // trace.
      log.error(throwable.getMessage(), throwable);
      msg = defaultError;
    }
    responseObject.setMsg(msg);
  }
}
