package com.sellalix.maduro.server.relay;

import com.sellalix.madurocom.relay.dto.payload.SyslogFwdOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Syslog Forwarding Monitoring Service
 *
 */
@Component
public class SyslogForwardingService {

    private final MaduroApiCaller maduroApiCaller;

    @Autowired
    public SyslogForwardingService(MaduroApiCaller maduroApiCaller) {
        this.maduroApiCaller = maduroApiCaller;
    }

    /**
     * Method for checking the current status of Local Syslog forwarding
     * by using the doCheckLocalSyslogForwarding with the relayId
     *
     * @param relayId the id of the Relay
     * @return boolean (True/False)
     */
    public boolean checkStatus(String relayId) {
        // The answer comes from the remote API for the given relay id.
        return maduroApiCaller.doCheckLocalSyslogForwarding(relayId);
    }
    /**
     * Method for processing the change in the status of Local Syslog forwarding
     *
     * @param relayId the id of the Relay
     * @param option Option the Local Syslog Forwarding option which defines the status to enable/disable
     */
    public void process(String relayId, SyslogFwdOption.Option option) {
        // Only ENABLE turns forwarding on. Any other option, including null, disables it, and
        // calling equals on the constant avoids a NullPointerException.
        maduroApiCaller.doChangeLocalSyslogForwarding(relayId, SyslogFwdOption.Option.ENABLE.equals(option));
    }
}
