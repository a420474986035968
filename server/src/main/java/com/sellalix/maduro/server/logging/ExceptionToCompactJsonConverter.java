/*
 * Logback converter that renders a logged exception as single-line JSON, cause chain included, by
 * delegating to ProxyThrowableFormatter with the compact format.
 */
package com.sellalix.maduro.server.logging;

import ch.qos.logback.classic.pattern.ThrowableProxyConverter;
import ch.qos.logback.classic.spi.IThrowableProxy;

public class ExceptionToCompactJsonConverter extends ThrowableProxyConverter {
    private static final ProxyThrowableFormatter.Format format = ProxyThrowableFormatter.Format.JSON_COMPACT;

    @Override
    protected String throwableProxyToString(IThrowableProxy tp) {
        return ProxyThrowableFormatter.toString(tp, format);
    }
}
