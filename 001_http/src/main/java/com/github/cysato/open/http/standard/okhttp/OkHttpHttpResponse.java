/*
 * Adapts an OkHttp Response, the request that produced it and the measured call time to
 * HttpResponse. Status and headers are read straight from the response. body and bodyIfSuccess
 * read the body into a string, getInputStream streams it, and close releases it. An OkHttp body
 * can be consumed only once, so use just one of these per response.
 */
package com.github.cysato.open.http.standard.okhttp;

import com.github.cysato.open.http.exception.HttpException;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

/**
 * Answers as JdkUrlConnectionHttpResponse does; close releases the body.
 */
public class OkHttpHttpResponse implements HttpResponse {

    private final HttpRequest httpRequest;
    private final Response response;
    private final int costTime;

    public OkHttpHttpResponse(HttpRequest httpRequest, Response response, int costTime) {
        this.httpRequest = httpRequest;
        this.response = response;
        this.costTime = costTime;
    }

    /**
     * Only 200 counts as success.
     */
    @Override
    public boolean isSuccess() {
        // Compared with HTTP_OK, so 201 or 204 are failures too.
        return response.code() == HttpURLConnection.HTTP_OK;
    }

    @Override
    public int getResponseStatus() {
        return response.code();
    }

    @Override
    public String getHeader(String name) {
        return response.header(name);
    }

    @Override
    public HttpRequest getRequest() {
        return httpRequest;
    }

    /**
     * Null, not an empty list, when there is no header with this name.
     */
    @Override
    public List<String> getHeaders(String name) {
        final List<String> values = response.headers(name);
        // OkHttp gives an empty list for a missing header; it is turned into null.
        return values.isEmpty() ? null : values;
    }

    @Override
    public Set<String> getHeaderNames() {
        return response.headers().names();
    }

    @Override
    public int getCostTime() {
        return costTime;
    }

    @Override
    public int getDnsTime() {
        // -1: no DNS timing is recorded for OkHttp calls.
        return -1;
    }

    /**
     * Reads the body to its end and releases it.
     */
    @Override
    public String body() {
        try {
            return response.body().string();
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    @Override
    public String bodyIfSuccess() {
        if (!isSuccess()) {
            // The body is left unread here, so the caller still has to close the response.
            throw new HttpException("http response status : " + getResponseStatus());
        }
        return body();
    }

    @Override
    public InputStream getInputStream() {
        // The stream stays open until it is read to the end or close is called.
        return response.body().byteStream();
    }

    @Override
    public void close() {
        response.close();
    }
}
