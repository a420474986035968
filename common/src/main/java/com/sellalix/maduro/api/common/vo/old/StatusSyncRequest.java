/*
 * Reports a relay's status, error code and message. A Lombok builder creates and copies instances,
 * and any code other than NO_ERROR's code counts as an error.
 */
package com.sellalix.maduro.api.common.vo.old;

import com.sellalix.maduro.api.common.enums.RelayStatus;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;

@Builder(toBuilder = true)
public record
StatusSyncRequest(@JsonProperty("relayId") String relayId,
                  @JsonProperty("status") RelayStatus status,
                  @JsonProperty("errorCode") int errorCode,
                  @JsonProperty("message") String message) {

    /**
     * The result is true exactly when errorCode differs from NO_ERROR's code.
     */
    public boolean isError() {
        return ResponseCode.NO_ERROR.getCode() != errorCode;
    }
}
