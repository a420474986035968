/*
 * The two transport protocols, TCP and UDP, as enum constants.
 */
package com.sellalix.maduro.server.util;

public enum TransportLayerProtocol {
    TCP,
    UDP
}
