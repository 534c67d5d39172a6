/*
 * Steps for translating one HttpRequest into a transport's native request, one field per call:
 * URL, query params, method, headers, connect and read timeouts, body, content type and form
 * parts.
 */
package com.github.cysato.open.http.standard;

import java.util.List;
import java.util.Map;

public interface RequestBuilder {

    void makeRequestMethod(String method);

    void makeParams(Map<String, Object> params);

    void makeHeaders(Map<String, List<String>> headers);

    void makeConnectTimeout(long connectTimeoutMs);

    void makeReadTimeout(long readTimeoutMs);

    void makeRequestBody(String requestBody);

    void makeContentType(String contentType);

    void makeUrl(String url);

    void makeForm(Map<String, Object> textForm, Map<String, FormFile> fileForm);

}
