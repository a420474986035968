/*
 * Assembles Feign clients for the API interfaces, each with a JSON encoder that handles java.time
 * values, a decoder chosen by content type, an exception-mapping error decoder, SLF4J logging and
 * three-attempt retries. On the instance path you construct the builder, optionally set the proxy,
 * interceptors and hostname handling on the two shared builders, and then call build, which turns
 * the OkHttp settings into a client and targets an interface at a URI. The static factories ignore
 * instance state and use a default OkHttp client.
 */
package com.sellalix.maduro.api.client;

import com.sellalix.maduro.api.client.decoder.MultiTypeDecoder;
import com.sellalix.maduro.api.client.exception.ExceptionErrorDecoder;
import com.sellalix.maduro.api.client.exception.MaduroApiException;
import com.sellalix.maduro.api.common.response.ResponseCode;
import com.sellalix.madurocom.exception.ErrorResponse;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import feign.Feign;
import feign.RequestInterceptor;
import feign.Retryer;
import feign.codec.Decoder;
import feign.codec.Encoder;
import feign.jackson.JacksonEncoder;
import feign.slf4j.Slf4jLogger;

import java.net.Proxy;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public class MaduroApiClientBuilder {

    private final Feign.Builder clientBuilder;
    private final OkHttpClient.Builder httpClientBuilder;

    public MaduroApiClientBuilder() {
        // Retryer.Default(100, 1000, 3) waits 100 ms before the first retry, lengthens the wait up
        // to a 1000 ms cap, and gives up after 3 attempts in total.
        clientBuilder = Feign.builder()
            .encoder(new JacksonEncoder(List.of(new JavaTimeModule())))
            .decoder(new MultiTypeDecoder())
            .errorDecoder(new ExceptionErrorDecoder())
            .logger(new Slf4jLogger())
            .retryer(new Retryer.Default(100, TimeUnit.SECONDS.toMillis(1), 3));

        // OkHttp options collect here and take effect only when build creates a client from them.
        httpClientBuilder = new OkHttpClient.Builder();
    }

    /**
     * Call this before build, because later changes reach only clients built afterwards. A null
     * proxy is rejected.
     */
    public MaduroApiClientBuilder setProxyConfig(Proxy proxy, String user, String pass) {
        if (proxy==null) throw new IllegalArgumentException("Proxy is null");
        //add the proxy
        httpClientBuilder.proxy(proxy);

        // With a null or empty user no authenticator is set, so OkHttp does not retry a 407 reply
        // with credentials.
        if (user != null && !user.isEmpty()) {
            //preemptive proxy authenticator
            httpClientBuilder.proxyAuthenticator(proxyAuthenticator(user,pass));
        }
        return this;
    }

    /**
     * Feign's requestInterceptors replaces any interceptors added earlier, while setInterceptor
     * appends one.
     */
    public MaduroApiClientBuilder setInterceptors(Collection<RequestInterceptor> interceptors) {
        this.clientBuilder.requestInterceptors(interceptors);
        return this;
    }

    public MaduroApiClientBuilder setInterceptor(RequestInterceptor interceptor) {
        this.clientBuilder.requestInterceptor(interceptor);
        return this;
    }

    /**
     * When true, every hostname is accepted during the TLS handshake. False leaves the current
     * verifier as it is, so an earlier true is not undone.
     */
    public MaduroApiClientBuilder skipSslHostnameVerification(boolean skipSslHostnameVerification) {
        if(skipSslHostnameVerification) {
            httpClientBuilder.hostnameVerifier((hostname, session) -> true);
        }
        return this;
    }

    /**
     * Each call builds a new OkHttp client from the current settings. Because the Feign builder is
     * shared, interceptors added between calls carry over to later clients.
     */
    public <T> T build(Class<? extends T> clientType, String uri) {
        this.clientBuilder.client(new feign.okhttp.OkHttpClient( httpClientBuilder.build()));
        return this.clientBuilder.target(clientType, uri);
    }

    /**
     * Uses the same codec, retry and logging setup as the constructor but a default OkHttp client,
     * so no builder's proxy or hostname settings apply.
     */
    public static <T> T createClientWithInterceptor(Class<? extends T> client, String targetUrl, RequestInterceptor interceptor) {
        return Feign.builder()
                .encoder(new JacksonEncoder(List.of(new JavaTimeModule())))
                .decoder(new MultiTypeDecoder())
                .errorDecoder(new ExceptionErrorDecoder())
                .logger(new Slf4jLogger())
                .client(new feign.okhttp.OkHttpClient())
                .requestInterceptor(interceptor)
                .retryer(new Retryer.Default(100, TimeUnit.SECONDS.toMillis(1), 3))
                .target(client, targetUrl);
    }

    /**
     * The caller supplies the encoder and decoder. Error handling, logging and retries match the
     * other factory.
     */
    public static <T> T createClientWithInterceptors(Class<? extends T> client, String targetUrl, Encoder encoder, Decoder decoder, Collection<RequestInterceptor> interceptors) {
        return Feign.builder()
                .encoder(encoder)
                .decoder(decoder)
                .errorDecoder(new ExceptionErrorDecoder())
                .logger(new Slf4jLogger())
                .client(new feign.okhttp.OkHttpClient())
                .requestInterceptors(interceptors)
                .retryer(new Retryer.Default(100, TimeUnit.SECONDS.toMillis(1), 3))
                .target(client, targetUrl);

    }

    //proxy authenticator. Only used when proxy authentication needed
    private Authenticator proxyAuthenticator(String user, String pass) {
        // OkHttp calls this on a 407 reply, and also before opening a proxy tunnel with a
        // synthetic challenge of scheme OkHttp-Preemptive, which is answered at once with Basic
        // credentials.
        return (route, response) -> {
            //are we trying to pre-authenticate?
            for (final Challenge challenge: response.challenges()) {
                if (challenge.scheme().equalsIgnoreCase("OkHttp-Preemptive")) {
                    String credential = "";
                    //if user or pass is null the authentication fails
                    if (user != null && pass != null) {
                        //add header to request and proceed
                        credential = Credentials.basic(user, pass);
                        return response.request().newBuilder().header("Proxy-Authorization",credential).build();
                    }
                    // A preemptive attempt with a missing user or password fails straight away
                    // with ERROR_PROXY_AUTH instead of sending an unauthenticated request.
                    throw new MaduroApiException(response.code(),ErrorResponse.builder()
                            .code(ResponseCode.ERROR_PROXY_AUTH.getCode())
                            .msg("Proxy authentication failure. User or password are null.").build());
                }
            }
            // If it fails the second time also, don't try and authenticate
            if (response.request().header("Proxy-Authorization") != null) {
                // Throwing here ends the loop that would otherwise keep resending the same
                // rejected header.
                throw new MaduroApiException(response.code(),ErrorResponse.builder()
                        .code(ResponseCode.ERROR_PROXY_AUTH.getCode())
                        .msg("Proxy authentication failure.").build());
            }
            if (user != null && pass != null) {
                return response.request().newBuilder()
                        .header("Proxy-Authorization", Credentials.basic(user, pass)).build();
            }
            // Returning null tells OkHttp to stop and hand the 407 response back to the caller.
            return null;
        };
    }
}
