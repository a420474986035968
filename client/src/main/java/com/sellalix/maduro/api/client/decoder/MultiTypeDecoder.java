/*
 * Picks a Feign decoder by the response's media type. JSON goes to Jackson with java.time support
 * and octet-stream goes to FileStreamDecoder. Anything else, including a missing header, falls
 * back to Feign's default decoder.
 */
package com.sellalix.maduro.api.client.decoder;

import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.FeignException;
import feign.Response;
import feign.codec.Decoder;
import feign.jackson.JacksonDecoder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MultiTypeDecoder implements Decoder {

    /**
     * Keys must be lower-case media types without parameters, because decode looks them up in that
     * form.
     */
    Map<String, Decoder> decoders;

    public MultiTypeDecoder() {
        this.decoders = new HashMap<>();
        decoders.put("application/json", new JacksonDecoder(List.of(new JavaTimeModule())));
        decoders.put("application/octet-stream", new FileStreamDecoder());
    }

    /**
     * The given map is used as it is, and no default entries are added.
     */
    public MultiTypeDecoder(Map<String, Decoder> decoders) {
        this.decoders = decoders;
    }

    @Override
    public Object decode(Response response, Type type) throws IOException, FeignException {
        Optional<String> contentTypeOpt = response.headers()
                .getOrDefault("Content-Type", Collections.emptyList()).stream().findFirst();

        String contentType;
        if (contentTypeOpt.isPresent()) {
            // Drops any parameters, so "Application/JSON; charset=UTF-8" becomes
            // "Application/JSON", which is lower-cased below before the lookup.
            contentType = contentTypeOpt.get().split(";")[0].trim();
        } else {
            contentType = "";
        }

        Decoder decoder = decoders.getOrDefault(contentType.toLowerCase(), new Default());

        return decoder.decode(response, type);
    }
}
