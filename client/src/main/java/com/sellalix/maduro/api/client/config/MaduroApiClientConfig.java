/*
 * Holds the API base URI read from the maduro.api.uri Spring property, for use as the client
 * target URL.
 */
package com.sellalix.maduro.api.client.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MaduroApiClientConfig {

    @Value("${maduro.api.uri}")
    private String targetUrl;

    public String getTargetUrl() {
        return targetUrl;
    }
}
