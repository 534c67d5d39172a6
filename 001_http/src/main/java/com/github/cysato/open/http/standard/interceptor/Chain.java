/*
 * Runs the side hooks around a request: doPreRequest hands the request to each registered
 * interceptor before sending, and doPreResponse hands the response to each one afterward. Both
 * walk HttpClient's shared list in registration order, so the first interceptor added also sees
 * the response first.
 */
package com.github.cysato.open.http.standard.interceptor;

import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.util.List;

public class Chain {

    private HttpRequest request;

    public Chain(HttpRequest request) {
        this.request = request;
    }

    public void doPreRequest() {
        final List<HttpInterceptor> interceptors = HttpClient.getInterceptors();
        for (HttpInterceptor interceptor : interceptors) {
            interceptor.preRequest(request);
        }
    }

    public void doPreResponse(HttpResponse response) {
        final List<HttpInterceptor> interceptors = HttpClient.getInterceptors();
        for (HttpInterceptor interceptor : interceptors) {
            interceptor.preResponse(response);
        }
    }
}
