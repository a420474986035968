/*
 * Checks that a JSON body whose Content-Type carries a charset parameter is still decoded as JSON
 * into the declared generic list type.
 */
package com.sellalix.maduro.api.client.decoder;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellalix.maduro.api.common.vo.RelayVO;

import feign.Request;
import feign.Response;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MultiTypeDecoderTest {

    @Test
    void jsonWithCharsetParameterIsDecodedAsJson() throws Exception {
        Request request = Request.create(Request.HttpMethod.GET, "http://127.0.0.1/relays", Map.of(), null, StandardCharsets.UTF_8, null);
        Map<String, Collection<String>> headers = Map.of("Content-Type", List.of("application/json;charset=UTF-8"));
        Response response = Response.builder().status(200).request(request).headers(headers)
                .body("[{\"name\":\"r1\"}]", StandardCharsets.UTF_8).build();
        // The generic return type of a one-method interface supplies List<RelayVO>, which a Class
        // literal cannot express, so the decoder receives the element type.
        Type relays = RelaysType.class.getMethod("relays").getGenericReturnType();

        Object decoded = new MultiTypeDecoder().decode(response, relays);

        assertThat(decoded).asList().extracting(r -> ((RelayVO) r).name()).containsExactly("r1");
    }

    private interface RelaysType {
        List<RelayVO> relays();
    }
}
