package com.sellalix.deseo.stage;

/**
 * Liquid stage that represents a proxy.
 */
public interface ProxyStage extends LiquidStage {
    /**
     * Host and port of the proxy this stage represents.
     */
    String proxyHost();

    int proxyPort();
}
