/*
 * Declares the TcpNcab stage's parameters, each mapping a lower-case name to a TcpNcab field with
 * a default and a validateValue override. Integer values are validated with a lower bound of 0 and
 * null as the upper bound. tcpnodelay is parsed as a boolean.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum TcpNcabParameter implements StageParameter {

    /**
     * Default 4 * 1024 = 4096, the size given to the stage's direct byte buffer.
     */
    BUFFERSIZE              ("buffersize",              "pipelineBufferSize",      4 * 1024) {
        @Override
        public Object validateValue(String value, Pipeline unused)   { return validateInteger(TcpNcab.name(), value, 0, null); }
    },
    /**
     * Default 0; the value is passed to AsynchronousSocketOutputStream together with tcpNoDelay.
     */
    TCP_SEND_BUFFER_SIZE    ("tcpsendbuffersize",       "tcpSendBufferSize",    0) {
        @Override
        public Object validateValue(String value, Pipeline unused)   { return validateInteger(TcpNcab.name(), value, 0, null); }
    },
    TCP_NO_DELAY            ("tcpnodelay",              "tcpNoDelay",           false) {
        @Override
        public Object validateValue(String value, Pipeline unused)   { return validateBoolean(TcpNcab.name(), value); }
    },
    /**
     * Default 0; handed to the input stream derived from the output stream.
     */
    TCP_SO_TIMEOUT          ("tcpsotimeout",            "tcpSoTimeout",         0) {
        @Override
        public Object validateValue(String value, Pipeline unused)   { return validateInteger(TcpNcab.name(), value, 0, null); }
    },;

    private final StageParameterData data;

    TcpNcabParameter(String userName, String stageField, Object defaultValue) {
        data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return data;
    }
}
