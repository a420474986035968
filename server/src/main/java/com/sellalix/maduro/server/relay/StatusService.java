package com.sellalix.maduro.server.relay;

import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.vo.old.StatusSyncRequest;
import com.sellalix.maduro.server.MaduroContext;
import com.sellalix.maduro.server.config.properties.RelayPropertiesManager;
import com.sellalix.maduro.server.exception.MaduroServerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Status Syncing Service
 *
 */
@Component
public class StatusService {

    private static final Logger log = LoggerFactory.getLogger(StatusService.class);

    private final MaduroApiCaller maduroApiCaller;
    private final RelayPropertiesManager relayProps;
    private final MaduroContext context;

    @Autowired
    public StatusService(MaduroApiCaller maduroApiCaller, RelayPropertiesManager relayProps, MaduroContext context) {
        this.maduroApiCaller = maduroApiCaller;
        this.relayProps = relayProps;
        this.context = context;
    }

    /**
     * Check current status from the maduro-api
     *
     * @return RelayStatus
     * @throws MaduroApiException if an error occurs with the api
     */
    public RelayStatus checkStatus() throws MaduroApiException {
        // This asks the remote API, not the local context, so it can throw when the API is
        // unreachable.
        return maduroApiCaller.doCheckStatus(relayProps.getHwdId());
    }

    /**
     * Check current status in the local context
     *
     * @return RelayStatus
     */
    public RelayStatus checkLocalStatus() {
        // This never returns null: a missing context or status is reported as UNKNOWN.
        return context != null && context.getStatus() != null ? context.getStatus() : RelayStatus.UNKNOWN;
    }

    /**
     * Sets the relay status to active
     *
     * @throws MaduroApiException if a error occurs when updating status to maduro-api
     */
    public void setActive() throws MaduroApiException {
        // The local status changes only after the remote sync succeeds. On failure the error is
        // logged and a MaduroServerException is thrown, and the local status stays as it was.
        try {
            StatusSyncRequest syncRequest = StatusSyncRequest.builder()
                    .status(RelayStatus.ACTIVE)
                    .relayId(relayProps.getHwdId())
                    .build();
            maduroApiCaller.doSyncStatus(syncRequest);
            context.update(RelayStatus.ACTIVE);
        } catch (MaduroApiException mae) {
            log.error(mae.getMessage(), mae);
            throw new MaduroServerException("Error: Relay " + relayProps.getHwdId() + " could not be set up to date correctly. If the error remains, contact Devo support");
        }
    }

    /**
     * Set the relay status to starting
     */
    public void setStarting() {
        // This uses the same order as setActive: first the remote sync of APPLYING_CONFIG, then
        // the local update, which is skipped on failure.
        try {
            StatusSyncRequest syncRequest = StatusSyncRequest.builder()
                    .status(RelayStatus.APPLYING_CONFIG)
                    .relayId(relayProps.getHwdId())
                    .build();
            maduroApiCaller.doSyncStatus(syncRequest);
            context.update(RelayStatus.APPLYING_CONFIG);
        } catch (MaduroApiException mae) {
            log.error(mae.getMessage(), mae);
            throw new MaduroServerException("Error: Relay " + relayProps.getHwdId() + " could not be started correctly. If the error remains, contact Devo support");
        }
    }

    /**
     * Sets status in the local context to inactive
     */
    public void setLocalToInactive() {
        context.update(RelayStatus.INACTIVE);
    }

    /**
     * Method for updating the status in maduro-api if the status in the local context is different
     * This is done by sending updating the status with a StatusSyncRequest object
     * and by updating the status in the local context
     *
     * @param status RelayStatus
     */
    public void syncStatus(RelayStatus status) {
        // This only acts when the status differs from the local one. The local status is updated
        // even when the remote sync fails, so a later call with the same status will not retry the
        // sync.
        if (status != context.getStatus()) {
            try {
                StatusSyncRequest syncRequest = StatusSyncRequest.builder()
                        .status(status)
                        .relayId(relayProps.getHwdId())
                        .build();
                maduroApiCaller.doSyncStatus(syncRequest);
            } catch (Exception ex) {
                log.error("Error syncing the status {} with maduro-api. {}", status, ex.getMessage());
            }
            context.update(status);
        }
    }

    /**
     * Method for updating the status to active in maduro-api
     */
    public void syncActive() {
        syncStatus(RelayStatus.ACTIVE);
    }

    /**
     * Method for updating the status to active in the context (local)
     */
    public void setLocalToActive() {
        context.update(RelayStatus.ACTIVE);
    }

    /**
     * Method for updating the status to unknown if it doesn't have the status to unknown already
     */
    public void setLocalToUnknown() {
        // The check skips the update when the status is already UNKNOWN.
        if (RelayStatus.UNKNOWN != context.getStatus()) {
            context.update(RelayStatus.UNKNOWN);
        }
    }

    /**
     * Method for stopping the relay
     * @throws MaduroApiException if an error occurs when stopping the relay
     */
    private void stop() throws MaduroApiException {
        var hwdId = relayProps.getHwdId();
        try {
            // Any failure here, including the status check itself, is logged and not propagated.
            RelayStatus status = checkStatus();
            // A stop request is sent only while the remote status is in the active group.
            if (RelayStatus.isInActiveGroup(status.getStatus())) {
                maduroApiCaller.doStopRelay(hwdId);
            }
        } catch (Exception e) {
            log.error("Error: Relay " + hwdId + " could not be stopped correctly {}", e.getMessage(), e);
        }
    }

    /**
     * Check if the context has the initial configuration to stop the relay
     */
    public void ensureGracefullyStopped() {
        // A relay without initial configuration is not stopped remotely.
        if (context.hasInitialConfig()) {
            stop();
        }
    }
}
