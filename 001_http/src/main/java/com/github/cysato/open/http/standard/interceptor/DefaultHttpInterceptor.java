/*
 * No-op interceptor that HttpClient registers at startup; its hooks do nothing and process simply
 * passes control onward through the Point.
 */
package com.github.cysato.open.http.standard.interceptor;

import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

/**
 * 默认的interceptor
 */

public class DefaultHttpInterceptor implements HttpInterceptor {

    @Override
    public void preRequest(HttpRequest request) {

    }

    @Override
    public void preResponse(HttpResponse response) {

    }

    @Override
    public HttpResponse process(Point point) {
        return point.process();
    }
}
