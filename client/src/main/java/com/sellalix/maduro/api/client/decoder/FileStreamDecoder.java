/*
 * Reads a Feign response body fully into a byte array for endpoints that return binary files such
 * as a tar. A response without a body yields null, and the stream is closed once it has been read.
 */
package com.sellalix.maduro.api.client.decoder;

import feign.FeignException;
import feign.Response;
import feign.Util;
import feign.codec.Decoder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * Decodes an application/octet-stream body, such as the config tar, into its bytes.
 */
public class FileStreamDecoder implements Decoder {

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        if (response.body() == null) {
            return null;
        }
        try (InputStream in = response.body().asInputStream()) {
            return Util.toByteArray(in);
        }
    }
}
