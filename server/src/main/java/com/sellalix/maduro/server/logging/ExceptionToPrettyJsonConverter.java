/*
 * Logback converter that renders a logged exception as multi-line, tab-indented JSON, cause chain
 * included, by delegating to ProxyThrowableFormatter with the pretty format.
 */
package com.sellalix.maduro.server.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

public class ExceptionToPrettyJsonConverter extends ThrowableProxyConverter {
    private static final ProxyThrowableFormatter.Format format = ProxyThrowableFormatter.Format.JSON_PRETTY;

    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        return ProxyThrowableFormatter.toString(tp, format);
    }
}
