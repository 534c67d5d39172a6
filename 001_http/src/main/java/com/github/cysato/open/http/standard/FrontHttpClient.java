/*
 * Runs one request through the interceptor pipeline. Every registered interceptor's pre-request
 * hook runs first. A Point then walks the interceptors' process methods down to the subclass's
 * doRequest, and finally every pre-response hook sees the result.
 */
package com.github.cysato.open.http.standard;

import com.github.cysato.open.http.standard.interceptor.Chain;
import com.github.cysato.open.http.standard.interceptor.HttpInvoker;
import com.github.cysato.open.http.standard.interceptor.Point;

public abstract class FrontHttpClient {

    protected HttpRequest request;

    public FrontHttpClient(HttpRequest request) {
        this.request = request;
    }

    public HttpResponse request() {
        final Chain chain = new Chain(request);
        chain.doPreRequest();
        final Point point = new Point(new HttpInvoker() {
            @Override
            public HttpResponse invoke() {
                return doRequest();
            }
        });
        point.setRequest(request);
        HttpResponse response = point.process();
        chain.doPreResponse(response);
        return response;
    }

    abstract protected HttpResponse doRequest();
}
