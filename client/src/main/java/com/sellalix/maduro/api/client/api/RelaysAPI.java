package com.sellalix.maduro.api.client.api;

import com.sellalix.maduro.api.common.vo.RelayVO;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

import java.util.List;

/**
 * Relays API definition.
 */
public interface RelaysAPI {

    /**
     * Gets all relays
     *
     * @return List of RelayVOs
     */
    @RequestLine("GET /relays")
    List<RelayVO> getAll();

    /**
     * Gets a specific relay by name
     *
     * @param relayName Name of the Relay
     * @return RelayVO object
     */
    @RequestLine("GET /relays/{name}")
    RelayVO get(@Param("name") String relayName);

    /**
     * Deletes a relay by is name
     * @param relayName Name of the Relay
     */
    @RequestLine("DELETE /relays/{name}")
    void delete(@Param("name") String relayName);

    /**
     * Activates a previously created Relay but not deployed yet
     *
     * @param relayName Relay name
     */
    @RequestLine("PUT /relays/{name}/activate")
    void activate(@Param("name") String relayName);

    /**
     * Deactivates a previously created Relay (status=DEPLOYED)
     *
     * @param relayName Relay name
     */
    @RequestLine("PUT /relays/{name}/deactivate")
    void deactivate(@Param("name") String relayName);

    /**
     * Renew the certificate on a Relay
     *
     * @param relayName Relay name
     */
    @RequestLine("PUT /relays/{name}/renewCert")
    void renewCert(@Param("name") String relayName);

    /**
     * Sends relay modifications to POD Manager.
     *
     * @param statusSyncRequest Status to sync
     * @param relayName Relay name
     */
    @RequestLine("PUT /relays/{name}/sync")
    @Headers(value = "Content-Type: application/json")
    void sync(@Param("name") String relayName, StatusSyncRequest statusSyncRequest);

    /**
     * Creates a relay in a SLAVE configuration type from a MASTER. Therefore, cloning its configuration and not
     * allowing changes from any of both.
     *
     * @param sourceName source relay name
     * @param targetName slave relay name
     */
    @RequestLine("PUT /relays/{name}/clone?source={source}")
    void clone(@Param("source") String sourceName, @Param("name") String targetName);

    /**
     * Updates the localSyslogFwd flag in a relay
     *
     * @param relayName Relay name
     * @param enabled Value to set the localSyslogFwd flag
     */
    @RequestLine("PUT /relays/{name}/localSyslogFwd")
    @Headers(value = "Content-Type: application/json")
    void changeLocalSyslogFwd(@Param("name") String relayName, boolean enabled);
}
