/*
 * Declares the TcpNcb stage's parameters: buffer size, TCP send buffer size, TCP_NODELAY and read
 * timeout. Each is mapped to the TcpNcb field named by its stage field, with a default. Each is
 * validated as a non-negative integer, with null as the upper bound, or as a boolean.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum TcpNcbParameter implements StageParameter {

    /**
     * Default 4096 bytes, the size of the stage's direct byte buffer.
     */
    BUFFERSIZE              ("buffersize",              "pipelineBufferSize",      4 * 1024) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateInteger(TcpNcb.name(), value, 0, null); }
    },
    /**
     * Default 0, which createSocketChannel treats as leaving SO_SNDBUF at the system value.
     */
    TCP_SEND_BUFFER_SIZE    ("tcpsendbuffersize",       "tcpSendBufferSize",    0) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateInteger(TcpNcb.name(), value, 0, null); }
    },
    TCP_NO_DELAY            ("tcpnodelay",              "tcpNoDelay",           false) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateBoolean(TcpNcb.name(), value); }
    },
    /**
     * Default 0 sets the socket adaptor's SO timeout to 0, so reads block without limit.
     */
    TCP_SO_TIMEOUT          ("tcpsotimeout",            "tcpSoTimeout",         0) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateInteger(TcpNcb.name(), value, 0, null); }
    },
    ;

    private final StageParameterData data;

    TcpNcbParameter(String userName, String stageField, Object defaultValue) {
        data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return data;
    }
}
