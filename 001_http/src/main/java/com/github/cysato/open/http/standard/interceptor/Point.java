/*
 * Walks the interceptors' process methods recursively before performing the real call. Each
 * process call advances currentIndex and hands itself to the next interceptor; once all have been
 * entered, it invokes the HttpInvoker. With only the default interceptor, index -1 becomes 0,
 * DefaultHttpInterceptor calls process again, 0+1 equals size 1, and doRequest runs.
 */
package com.github.cysato.open.http.standard.interceptor;

import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;

import java.util.List;

public class Point {
    private HttpRequest request;
    private HttpResponse response;
    private HttpInvoker httpInvoker;
    private final List<HttpInterceptor> interceptors;
    private int currentIndex = -1;

    public Point(HttpInvoker httpInvoker) {
        this.httpInvoker = httpInvoker;
        interceptors = HttpClient.getInterceptors();
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse process() {
        if (currentIndex + 1 == interceptors.size()) {
            return httpInvoker.invoke();
        }
        HttpInterceptor interceptor = interceptors.get(++currentIndex);
        return interceptor.process(this);
    }

    public void setRequest(HttpRequest request) {
        this.request = request;
    }

    public void setResponse(HttpResponse response) {
        this.response = response;
    }
}
