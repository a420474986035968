package com.sellalix.maduro.api.client.api;

import com.sellalix.maduro.api.common.vo.OutputConfigVO;

import feign.Headers;
import feign.Param;
import feign.RequestLine;

public interface OutputAPI {

    /***
     * Get the Output Config for a relay
     *
     * @param relayName name of the relay
     * @return VO containing the Output Configuration
     */
    @RequestLine("GET /relays/{name}/output")
    OutputConfigVO get(@Param("name") String relayName);

    /**
     * Update the Output Config for a relay
     *
     * @param relayName name of the relay
     * @param outputConfig object with the output config
     */
    @RequestLine("PUT /relays/{name}/output")
    @Headers(value = "Content-Type: application/json")
    void update(@Param("name") String relayName, OutputConfigVO outputConfig);
}
