package com.sellalix.maduro.api.client.api;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.sellalix.maduro.api.common.vo.old.Target;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * Relay Manager API definition.
 */
@Deprecated(since = "2.9.0", forRemoval = true)
public interface RelayManagerAPI {

    /**
     * Relay initial setup. This will generate configuration data to POD.
     * Must be called at Relay startup
     *
     * @param relayName Relay name
     * @param publicIp Relay public IP
     * @param version Relay version
     * @param allowsImpersonation If Relay is prepared to impersonate a user.
     * @param overrideIfExists If Relay is prepared to override a previous configuration if Relay already exists in POD.
     * @return RelayStatus
     *
     * @throws MaduroApiException if Relay HWDId does not exist or not released
     */
    @RequestLine("POST /relay/setup?hwdId={hwdId}&relayAddress={relayAddress}&version={version}&allowsImpersonation={allowsImpersonation}&overrideIfExists={overrideIfExists}")
    RelayStatus setup(@Param("hwdId") String relayName,
                      @Param("relayAddress") String publicIp,
                      @Param("version") String version,
                      @Param("allowsImpersonation") boolean allowsImpersonation,
                      @Param("overrideIfExists") boolean overrideIfExists) throws MaduroApiException;

    /**
     * This call is used to check the RelayStatus at startup. It will request the status of the specified relay's hostId.
     *
     * @param hostId unique identifier of Relay
     * @return RelayStatus
     *
     * @throws MaduroApiException if Relay HostId does not exist
     */
    @RequestLine("POST /relay/check?hwdId={hwdId}")
    RelayStatus checkStatus(@Param("hwdId") String hostId) throws MaduroApiException;

    /**
     * Sends relay DAO modifications to POD Manager.
     *
     * @param statusSyncRequest DAO to sync
     * @return Relay status after sync
     * @throws MaduroApiException if an exception is detected on POD Manager
     */
    @RequestLine("POST /relay/sync")
    @Headers(value = "Content-Type: application/json")
    RelayStatus syncStatus(StatusSyncRequest statusSyncRequest) throws MaduroApiException;

    /**
     * Checks if a Relay entity is saved on POD Manager
     *
     * @param hostId unique identifier of Relay
     * @return True if entity exists else false
     * @throws MaduroApiException if an exception is detected on POD Manager
     */
    @RequestLine("POST /relay/exist?hwdId={hwdId}")
    boolean checkExist(@Param("hwdId") String hostId) throws MaduroApiException;

    /**
     * Updates Target Base64Encoded File
     *
     * @param hostId unique identifier of Relay
     * @param mirror key to use in configuration tag
     * @throws MaduroApiException if exception is detected on POD Manager
     *
     * @deprecated use {@link OutputAPI#update(String, OutputConfigVO)}
     */
    @RequestLine("POST /relay/mirror?hwdId={hwdId}&mirror={mirror}")
    void mirrorConfig(@Param("hwdId") String hostId, @Param("mirror") String mirror) throws MaduroApiException;

    /**
     * Overrides current in-memory and persisted {@link Target} configuration. Only use if absolutely necessary.
     *
     * @param hwdId relay HostId
     * @param target current Relay {@link Target} configuration
     *
     * @deprecated use {@link OutputAPI#update(String, OutputConfigVO)}
     */
    @RequestLine("POST /relay/correctTarget?hwdId={hwdId}&target={target}")
    @Headers(value = "Content-Type: application/json")
    void correctTarget(@Param("hwdId") String hwdId, Target target);

    /**
     * Check if the relay has the local syslog forwarding enabled.
     *
     * @param hwdId relay HostId
     * @return True if enabled else False
     */
    @RequestLine("GET /relay/localSyslogForwarding?hwdId={hwdId}")
    @Headers(value = "Content-Type: application/json")
    boolean getLocalSyslogForwarding(@Param("hwdId") String hwdId);

    /**
     * Enable or disables the local syslog forwarding property of the relay.
     *
     * @param hwdId relay HostId
     * @param enabled if true syslog is sent to /dev/log socket. otherwise, internally.
     */
    @RequestLine("PUT /relay/localSyslogForwarding?hwdId={hwdId}")
    @Headers(value = "Content-Type: application/json")
    void changeLocalSyslogForwarding(@Param("hwdId") String hwdId, boolean enabled);
}
