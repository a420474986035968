/*
 * Wraps the relay management API clients behind simple do* calls used by the relay server. When an
 * endpoint is set, the constructor reads the endpoint, credentials and proxy settings from
 * RelayPropertiesManager and builds three API clients from one HMAC-signed, relay-tagged builder.
 * doSetup later rebuilds those clients with the credentials it was given. Every client build
 * probes the proxy first, so an unreachable proxy stops the clients from being built, with a
 * MaduroApiException. Until a configuration succeeds the three API fields are null, so every do*
 * method except doSetup needs a prior successful configuration.
 */
package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.MaduroApiClientBuilder;
import com.sellalix.maduro.api.client.api.FileDownloaderRelayManagerAPI;
import com.sellalix.maduro.api.client.api.RelayManagerAPI;
import com.sellalix.maduro.api.client.api.RelaysAPI;
import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.client.interceptor.StaticHmacInterceptor;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.sellalix.maduro.api.common.vo.old.Target;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.madurocom.exception.ErrorResponse;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class MaduroApiCaller {

    private static final Logger log = LoggerFactory.getLogger(MaduroApiCaller.class);

    private static final String DEVO_RELAY_HTTP_HEADER = "DEVO-RELAY";

    /**
     * Shared clients, reassigned together by configureHttpClient; they stay null when no endpoint
     * is configured or the constructor's configuration failed.
     */
    private RelayManagerAPI relayManagerAPI;
    private RelaysAPI relaysAPI;

    private FileDownloaderRelayManagerAPI relayDownloaderAPI;

    private final RelayPropertiesManager relayProps;

    /**
     * Bound from maduro.api.hostnameVerification, defaulting to true, and inverted into
     * skipSslHostnameVerification for every builder, including the one-off setup client.
     */
    private final boolean verifySslHostname;


    @Autowired
    public MaduroApiCaller(RelayPropertiesManager relayProps,
                           @Value("${maduro.api.hostnameVerification:true}") boolean verifySslHostname) {
        this.relayProps = relayProps;
        this.verifySslHostname = verifySslHostname;
        // A failure here, for example the proxy probe throwing, is only logged, so the bean is
        // still created with its API clients left unset.
        try {
            if (StringUtils.hasLength(relayProps.getApiEndpoint())) {
                configureHttpClient(relayProps.getApiKey(), relayProps.getApiSecret(), relayProps.getApiEndpoint(), relayProps.getProxyHost(), relayProps.getProxyPort(), relayProps.getProxyUsername(), relayProps.getProxyPassword());
            }
        } catch (Exception e) {
            log.error("Error initializing MaduroApiCaller. Please review your relay.properties file for incorrect values. {}", e.getMessage(), e);
        }
    }

    public RelayStatus doCheckStatus(String relayName) throws MaduroApiException {
        return relayManagerAPI.checkStatus(relayName);
    }

    public RelayStatus doSyncStatus(StatusSyncRequest syncRequest) throws MaduroApiException {
        return relayManagerAPI.syncStatus(syncRequest);
    }

    public RelayStatus doStopRelay(String relayName) throws MaduroApiException {
        // Stopping is sent as a status sync with STOPPED for this relay id, so the server's reply
        // is returned like that of any other sync.
        StatusSyncRequest syncRequest = StatusSyncRequest.builder().relayId(relayName).status(RelayStatus.STOPPED).build();
        return doSyncStatus(syncRequest);
    }

    public RelayStatus doSetup(String apiKey, String apiSecret, String relayName, String relayAddress, String version, String targetUrl, String proxyAddress, Integer proxyPort, String proxyUser, String proxyPassword, boolean allowsImpersonation, boolean overrideIfExists) throws MaduroApiException {
        // Setup runs on a one-off client aimed at targetUrl with the supplied credentials, since
        // the shared clients may not exist yet or may point elsewhere. configureHttpClient
        // rebuilds the shared clients only if setup returns without throwing, and that rebuild
        // probes the proxy a second time.
        RelayStatus status = generateClientBuilder(apiKey, apiSecret, proxyAddress, proxyPort, proxyUser, proxyPassword, verifySslHostname).build(RelayManagerAPI.class, targetUrl)
                .setup(relayName, relayAddress, version, allowsImpersonation, overrideIfExists);
        // We must set API data and proxy config one last time, to save auth and proxy conf..
        configureHttpClient(apiKey, apiSecret, targetUrl, proxyAddress, proxyPort, proxyUser, proxyPassword);
        return status;
    }

    public byte[] doUpdateConfig(String relayName, String version, String maginotPass, boolean isContainerized) throws MaduroApiException {
        return relayDownloaderAPI.updateConfig(relayName, version, maginotPass, isContainerized);
    }

    public void doMirror(String sourceRelayName, String targetRelayName) throws MaduroApiException {
        // The API takes the target relay first and the source second, the reverse of this method's
        // parameter order.
        relayManagerAPI.mirrorConfig(targetRelayName, sourceRelayName);
    }

    public void doCorrectTargetConfig(String relayName, Target target) throws MaduroApiException {
        relayManagerAPI.correctTarget(relayName, target);
    }

    public boolean doCheckLocalSyslogForwarding(String relayName) {
        return relayManagerAPI.getLocalSyslogForwarding(relayName);
    }

    public void doChangeLocalSyslogForwarding(String relayName, boolean active) {
        //there is no response
        relayManagerAPI.changeLocalSyslogForwarding(relayName, active);
    }

    public void doRenewCert() {
        // Certificate renewal is keyed by the hardware id from the relay properties rather than by
        // a relay name argument.
        relaysAPI.renewCert(relayProps.getHwdId());
    }

    /**
     * Registers two interceptors on each builder: HMAC signing with the given key and secret, then
     * a lambda adding the relay header constant. The proxy is attached only when getProxyConfig
     * returns one.
     */
    private MaduroApiClientBuilder generateClientBuilder(String apiKey, String apiSecret, String proxyAddress, Integer proxyPort, String proxyUser, String proxyPassword, boolean verifySslHostname) {
        // Set up builder with HMAC interceptor
        // Use a dummy request interceptor to include the necessary headers so the server knows this is a relay-associated request
        MaduroApiClientBuilder clientBuilder = new MaduroApiClientBuilder().setInterceptor(new StaticHmacInterceptor(apiKey, apiSecret))
                .setInterceptor(requestTemplate -> requestTemplate.header(DEVO_RELAY_HTTP_HEADER))
                .skipSslHostnameVerification(!verifySslHostname);

        // If proxy config was given, append proxy parameters
        Proxy proxy = getProxyConfig(proxyAddress, proxyPort);

        if (proxy != null) {
            clientBuilder.setProxyConfig(proxy, proxyUser, proxyPassword);
        }

        return clientBuilder;
    }

    /*
     * (Re)configure the HTTP API client with different settings
     */
    private void configureHttpClient(String apiKey, String apiSecret, String uri, String proxyAddress, Integer proxyPort, String proxyUser, String proxyPassword) {
        // Configure the builder
        MaduroApiClientBuilder clientBuilder = generateClientBuilder(apiKey, apiSecret, proxyAddress, proxyPort, proxyUser, proxyPassword, verifySslHostname);

        // Set the APIs using the configured client
        relayManagerAPI = clientBuilder.build(RelayManagerAPI.class, uri);
        relayDownloaderAPI = clientBuilder.build(FileDownloaderRelayManagerAPI.class, uri);
        relaysAPI = clientBuilder.build(RelaysAPI.class, uri);

    }

    /*
     * Generates the proxy settings, or null if no proxy address is given
     */
    private Proxy getProxyConfig(String proxyAddress, Integer proxyPort) {

        if (StringUtils.hasLength(proxyAddress)) {
            // A missing port falls back to 80, so a proxy host with a null port is both probed and
            // used at port 80.
            int port = proxyPort != null ? proxyPort : 80;
            checkProxyConnection(proxyAddress, port);
            InetSocketAddress proxyHost = new InetSocketAddress(proxyAddress, port);
            return new Proxy(Proxy.Type.HTTP, proxyHost);
        }

        return null;

    }

    private void checkProxyConnection(String address, int port) {
        // Opening and immediately closing a plain TCP socket is the whole reachability test. Any
        // failure, including an unknown host, becomes a MaduroApiException with status 400 and the
        // proxy connection error code, and the address and port appear only in the log.
        try (Socket ignored = new Socket(address, port)) {
            // If connection is successful, it reflects that proxy is available and accessible
        } catch (Exception e) {
            String message = "Failed to connect to proxy at " + address + ":" + port;
            log.error(message);
            throw new MaduroApiException(400,
                    ErrorResponse.builder()
                            .code(ResponseCode.ERROR_PROXY_CONNECTION.getCode())
                            .msg("Proxy connection failure.")
                            .build());
        }
    }
}
