/*
 * Spring configuration that loads relay/maduro.properties under the MADURO_CONF directory plus a
 * classpath properties file, and scans the server and relay packages for components.
 */
package com.sellalix.maduro.server.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@Configuration
@PropertySources({
        // MADURO_CONF must be resolvable when the context starts; a missing file fails startup
        // because ignoreResourceNotFound is not set.
        @PropertySource("file:///${MADURO_CONF}/relay/maduro.properties"),
        @PropertySource("classpath:maduro-server.private.properties")
})
@ComponentScan(basePackages = {"com.sellalix.maduro.server", "com.sellalix.madurocom.relay"})
public class MaduroSpringConfiguration {

}
