/*
 * Carries out the RequestBuilder steps on an HttpURLConnection. makeUrl and makeParams only build
 * the url string. The first step that needs a connection opens it lazily from the url as it stands
 * at that moment. So the url and params must be made before content type, method, headers or
 * timeouts; params added after the connection opens are not sent. The body and forms are left to
 * the client, which fetches the connection through createUrlConnection.
 */
package com.github.cysato.open.http.standard.jdkurlcon;

import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.standard.FormFile;
import com.github.cysato.open.http.standard.RequestBuilder;
import com.github.cysato.open.http.standard.UrlBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Opens the connection once the url and params are made, and sets each later part on it. The body
 * and the forms are written by JdkUrlConnectionClientImpl.
 */
public class JdkUrlConnectionRequestBuilder implements RequestBuilder {

    private String url;
    private HttpURLConnection conn;

    @Override
    public void makeUrl(String url) {
        this.url = url;
    }

    @Override
    public void makeParams(Map<String, Object> params) {
        // UrlBuilder joins with '?' or, when the url already has a query, with '&'.
        url = new UrlBuilder(url).addParamsEncoded(params).toUrlString();
    }

    @Override
    public void makeRequestBody(String requestBody) {
        // written by the client
    }

    @Override
    public void makeForm(Map<String, Object> textForm, Map<String, FormFile> fileForm) {
        // written by the client
    }

    @Override
    public void makeContentType(String contentType) {
        // A null type leaves the header unset rather than sending an empty one.
        if (contentType != null) {
            connection().setRequestProperty("Content-Type", contentType);
        }
    }

    @Override
    public void makeRequestMethod(String method) {
        try {
            // HttpURLConnection rejects a method it doesn't know with a ProtocolException, an
            // IOException, which is rethrown unchecked.
            connection().setRequestMethod(method);
        } catch (IOException e) {
            throw new HttpRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void makeHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                // addRequestProperty keeps earlier values of the same name, so each value in the
                // list is sent.
                connection().addRequestProperty(entry.getKey(), value);
            }
        }
    }

    @Override
    public void makeConnectTimeout(long connectTimeoutMs) {
        // The narrowing cast keeps only the low 32 bits, so the value has to fit an int.
        connection().setConnectTimeout((int) connectTimeoutMs);
    }

    @Override
    public void makeReadTimeout(long readTimeoutMs) {
        connection().setReadTimeout((int) readTimeoutMs);
    }

    /**
     * The connection made so far, or null; it never opens a second one.
     */
    public HttpURLConnection createUrlConnection() {
        return conn;
    }

    private HttpURLConnection connection() {
        if (conn == null) {
            try {
                // openConnection only creates the connection object; the network connect comes
                // later, so properties can still be set. A malformed url surfaces here as an
                // IOException.
                conn = (HttpURLConnection) new URL(url).openConnection();
            } catch (IOException e) {
                throw new HttpRuntimeException(e.getMessage(), e);
            }
        }
        return conn;
    }
}
