/*
 * Declares the Tcp stage's socket options as parameters. Each maps a lower-case name to a Tcp
 * field with a default, and its validateValue checks for a non-negative integer or a boolean.
 */
package com.sellalix.deseo.internal.stages.remote_target_stream;

import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

public enum TcpParameter implements StageParameter {

    /**
     * Default 0 leaves the socket's send buffer size unchanged, since Tcp sets it only when
     * positive.
     */
    TCP_SEND_BUFFER_SIZE    ("tcpsendbuffersize",       "tcpSendBufferSize",    0) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateInteger(Tcp.name(), value, 0, null); }
    },
    TCP_NO_DELAY            ("tcpnodelay",              "tcpNoDelay",           false) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateBoolean(Tcp.name(), value); }
    },
    /**
     * Default 0 is passed to Socket.setSoTimeout, where 0 means no read timeout.
     */
    TCP_SO_TIMEOUT          ("tcpsotimeout",            "tcpSoTimeout",         0) {
        @Override
        public Object validateValue(String value, Pipeline unused)                          { return validateInteger(Tcp.name(), value, 0, null); }
    },
    ;

    private StageParameterData data;

    TcpParameter(String userName, String stageField, Object defaultValue) {
        data = new StageParameterData(userName, stageField, defaultValue);
    }

    @Override
    public StageParameterData data() {
        return data;
    }
}
