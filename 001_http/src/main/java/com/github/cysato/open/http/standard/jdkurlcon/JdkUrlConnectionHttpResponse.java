/*
 * Exposes a finished HttpURLConnection exchange. Status and headers are read from the connection
 * on each call. The body comes from the stream the client chose: the input stream for 200 and the
 * error stream otherwise. The instance owns both until close.
 */
package com.github.cysato.open.http.standard.jdkurlcon;

import com.github.cysato.open.http.exception.HttpException;
import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cysato.util.CollectionUtils;
import org.cysato.util.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdkUrlConnectionHttpResponse implements HttpResponse {

    private static final Logger log = LoggerFactory.getLogger(JdkUrlConnectionHttpResponse.class);

    private HttpRequest httpRequest;

    private HttpURLConnection conn;

    private InputStream in = null;
    /**
     * Time measured by the client around obtaining the status and response stream.
     */
    private int costTime;

    public JdkUrlConnectionHttpResponse(HttpRequest httpRequest, HttpURLConnection conn, InputStream in, int costTime) {
        this.httpRequest = httpRequest;
        this.conn = conn;
        this.in = in;
        this.costTime = costTime;
    }

    @Override
    public boolean isSuccess() {
        // Strictly 200, so other 2xx codes such as 204 count as failure.
        return getResponseStatus() == HttpURLConnection.HTTP_OK;
    }

    @Override
    public int getResponseStatus() {
        try {
            return conn.getResponseCode();
        } catch (IOException e) {
            throw new HttpRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String getHeader(String name) {
        return conn.getHeaderField(name);
    }

    @Override
    public HttpRequest getRequest() {
        return this.httpRequest;
    }

    @Override
    public List<String> getHeaders(String name) {
        final Map<String, List<String>> listMap = conn.getHeaderFields();
        // An absent or empty header map yields null rather than an empty list, so callers must
        // null-check.
        if (CollectionUtils.isEmpty(listMap)) {
            return null;
        }
        return listMap.get(name);
    }


    @Override
    public Set<String> getHeaderNames() {
        final Map<String, List<String>> headerFields = conn.getHeaderFields();
        if (CollectionUtils.isEmpty(headerFields)) {
            return null;
        }
        return headerFields.keySet();
    }

    @Override
    public int getCostTime() {
        return this.costTime;
    }

    @Override
    public int getDnsTime() {
        // No DNS phase is measured for this transport.
        return -1;
    }

    @Override
    public String body() {
        try {
            // Reads the same stream that getInputStream returns, so whichever consumes it first
            // leaves less for the other; a repeated body call likewise reads what remains.
            return IOUtils.toString(in);
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    @Override
    public String bodyIfSuccess() {
        if (!isSuccess()) {
            // For example, a 404 raises HttpException with the message "http response status :
            // 404" before any body is read.
            throw new HttpException("http response status : " + getResponseStatus());
        }
        return body();
    }

    @Override
    public InputStream getInputStream() {
        return this.in;
    }

    @Override
    public void close() {
        // Closes the stream before disconnecting the connection that produced it.
        IOUtils.close(in);
        conn.disconnect();
    }



}
