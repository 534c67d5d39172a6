/*
 * Hands each HttpRequest an OkHttpClientImpl built on one shared OkHttpClient, so connections and
 * threads are pooled across all requests.
 */
package com.github.cysato.open.http.standard.okhttp;

import com.github.cysato.open.http.standard.FrontHttpClient;
import com.github.cysato.open.http.standard.FrontHttpClientCreator;
import com.github.cysato.open.http.standard.HttpRequest;

import okhttp3.OkHttpClient;

/**
 * One shared INSTANCE; its OkHttpClient keeps the connection pool that every request reuses.
 */
public class OkHttpFrontHttpClientCreator implements FrontHttpClientCreator {

    public static final OkHttpFrontHttpClientCreator INSTANCE = new OkHttpFrontHttpClientCreator();

    /**
     * Built once with OkHttp's defaults; per-request timeouts are applied to derived clients.
     */
    private final OkHttpClient okHttpClient = new OkHttpClient();

    @Override
    public FrontHttpClient create(HttpRequest httpRequest) {
        return new OkHttpClientImpl(httpRequest, okHttpClient);
    }
}
