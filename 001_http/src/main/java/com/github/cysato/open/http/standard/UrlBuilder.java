package com.github.cysato.open.http.standard;

import com.github.cysato.open.http.exception.HttpRuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Appends URL-encoded parameters to a url: "?a=1&b=2", or "&a=1" when the url has a query already.
 */
public class UrlBuilder {

    private final String url;
    private final StringBuilder query = new StringBuilder();

    public UrlBuilder(String url) {
        this.url = url;
    }

    /**
     * Names and values are encoded as UTF-8; a null value is sent empty.
     */
    public UrlBuilder addParamsEncoded(Map<String, Object> params) {
        if (params == null) {
            return this;
        }
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            Object value = entry.getValue();
            query.append(encode(entry.getKey())).append('=')
                    .append(value == null ? "" : encode(String.valueOf(value)));
        }
        return this;
    }

    public String toUrlString() {
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HttpRuntimeException(e);
        }
    }
}
