/*
 * Factory that binds a transport-specific FrontHttpClient to one request.
 */
package com.github.cysato.open.http.standard;

public interface FrontHttpClientCreator {
    FrontHttpClient create(HttpRequest httpRequest);
}
