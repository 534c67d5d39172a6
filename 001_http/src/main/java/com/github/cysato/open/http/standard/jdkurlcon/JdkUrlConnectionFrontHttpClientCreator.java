/*
 * Stateless singleton that HttpClient returns when the JDK URLConnection transport is selected;
 * each create call yields a new JdkUrlConnectionClientImpl bound to the given request.
 */
package com.github.cysato.open.http.standard.jdkurlcon;

import com.github.cysato.open.http.standard.FrontHttpClient;
import com.github.cysato.open.http.standard.FrontHttpClientCreator;
import com.github.cysato.open.http.standard.HttpRequest;

public class JdkUrlConnectionFrontHttpClientCreator implements FrontHttpClientCreator {

    public static final JdkUrlConnectionFrontHttpClientCreator INSTANCE
            = new JdkUrlConnectionFrontHttpClientCreator();

    @Override
    public FrontHttpClient create(HttpRequest httpRequest) {
        return new JdkUrlConnectionClientImpl(httpRequest);
    }
}
