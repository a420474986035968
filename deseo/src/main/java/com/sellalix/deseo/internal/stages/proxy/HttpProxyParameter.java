/*
 * Declares the HttpProxy stage's parameters. Each constant pairs the lower-case name a user
 * supplies with the HttpProxy field it sets and a default, and overrides validateValue to check or
 * convert the raw string. Host, user and password pass through unchanged, the port must be an
 * integer from 1 to 65535, and the timeout is checked by TimeoutValidator.
 */
package com.sellalix.deseo.internal.stages.proxy;

import com.sellalix.deseo.internal.utils.TimeoutValidator;
import com.sellalix.deseo.pipeline.Pipeline;
import com.sellalix.deseo.stage.StageParameter;
import com.sellalix.deseo.stage.StageParameterData;

import javax.annotation.Nullable;

public enum HttpProxyParameter implements StageParameter {

    /**
     * Default null, so no proxy host unless one is configured.
     */
    PROXY_HOST              ("proxyhost",               "proxyHost",            null) {
        @Override
        public Object validateValue(String value, Pipeline unused)     { return value; }
    },
    PROXY_PORT              ("proxyport",               "proxyPort",            HttpProxy.DEFAULT_HTTP_PROXY_PORT) {
        @Override
        public Object validateValue(String value, Pipeline unused)      { return validateInteger(HttpProxy.name(), value, 1, 65535); }
    },
    /**
     * The empty default means no Proxy-Authorization header is sent, since HttpProxy needs both
     * user and password to be non-empty.
     */
    PROXY_USER              ("proxyuser",               "proxyUser",            "") {
        @Override
        public Object validateValue(String value, Pipeline unused)      { return value; }
    },
    /**
     * The default comes from a JVM system property if it is set, otherwise it is empty; it is read
     * once, when the enum is initialised. The extra true argument is passed to StageParameterData
     * as isSecret.
     */
    PROXY_PASSWORD          ("proxypassword",           "proxyPassword",        System.getProperty("deseo-lib.proxy.password") != null ? System.getProperty("deseo-lib.proxy.password") : "", true) {
        @Override
        public Object validateValue(String value, Pipeline unused)      { return value; }
    },
    /**
     * Default 10000 ms, given as a long to match HttpProxy's long field; it is the deadline for
     * the proxy's reply line.
     */
    PROXY_TIMEOUT           ("proxytimeout",            "proxyTimeout",         10000L) {
        @Override
        public Object validateValue(String value, Pipeline p)           { return TimeoutValidator.validateValue(this, HttpProxy.name(), value, p); }
    },
    ;

    private final StageParameterData data;

    HttpProxyParameter(String userName, String stageField, @Nullable Object defaultValue) {
        data = new StageParameterData(userName, stageField, defaultValue, false);
    }

    HttpProxyParameter(String userName, String stageField, @Nullable Object defaultValue, boolean isSecret) {
        data = new StageParameterData(userName, stageField, defaultValue, isSecret);
    }

    @Override
    public StageParameterData data() {
        return data;
    }
}
