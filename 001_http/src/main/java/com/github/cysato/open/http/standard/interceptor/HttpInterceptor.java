/*
 * Extension point for requests: override preRequest or preResponse to observe, or override process
 * to wrap, replace or skip the call made through Point.
 */
package com.github.cysato.open.http.standard.interceptor;

import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

/**
 * http的拦截器
 */

public interface HttpInterceptor {

    default public void preRequest(HttpRequest request) { }

    default public void preResponse(HttpResponse response) { }

    default public HttpResponse process(Point point) {
        return point.process();
    }

}
