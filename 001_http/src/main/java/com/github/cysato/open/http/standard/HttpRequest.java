/*
 * Holds everything one request sends, set through chained setters that each return this, and hands
 * itself to HttpClient.createHttpClient in create(). The getters derive what isn't stored
 * directly. The content type comes from the forms first: any file part makes the request multipart
 * with this request's boundary, and a text form alone makes it url-encoded in the request charset.
 * Only without a form is the explicit content type used. Unset timeouts fall back to HttpClient's
 * defaults. buildString and parse turn the request into JSON and back so it can be stored and
 * rebuilt; file parts and the boundary are not carried across.
 */
package com.github.cysato.open.http.standard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cysato.util.RandomUtil;
import org.cysato.util.json.Json;

/**
 * What one request sends. Built fluently, e.g. HttpClient.post(url).requestBody("{}").create().
 */
public class HttpRequest {

    private String url;
    /**
     * GET until one of get, post, put or delete, or parse, picks another.
     */
    private RequestMethod method = RequestMethod.GET;
    /**
     * Insertion order is kept, so params reach the url in the order they were added; a repeated
     * name replaces the earlier value.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    private final Map<String, List<String>> headers = new LinkedHashMap<>();
    private String requestBody;
    private String contentType;
    private final Map<String, Object> textForm = new LinkedHashMap<>();
    private final Map<String, FormFile> fileForm = new LinkedHashMap<>();
    /**
     * Made once per instance from a 16-character random string. It is the same value for
     * getContentType and for the multipart body the client writes, so the two always agree. A
     * parsed request gets a new one.
     */
    private final String boundary = "----CysatoBoundary" + RandomUtil.randomString(16);
    private String charset = "UTF-8";
    /**
     * Null means unset; the getters then return HttpClient's default instead.
     */
    private Long connectTimeoutMs;
    private Long readTimeoutMs;

    public HttpRequest get() {
        return method(RequestMethod.GET);
    }

    public HttpRequest post() {
        return method(RequestMethod.POST);
    }

    public HttpRequest delete() {
        return method(RequestMethod.DELETE);
    }

    public HttpRequest put() {
        return method(RequestMethod.PUT);
    }

    /**
     * Private: reached through the four public shortcuts and from parse.
     */
    private HttpRequest method(RequestMethod method) {
        this.method = method;
        return this;
    }

    public HttpRequest url(String url) {
        this.url = url;
        return this;
    }

    /**
     * A query parameter, appended to the url encoded.
     */
    public HttpRequest param(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Adds a value; a header may carry several.
     */
    public HttpRequest header(String name, String value) {
        // The list is created on the first value, so a second header("Accept", ...) call adds a
        // value rather than replacing the first.
        headers.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    public HttpRequest requestBody(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public HttpRequest contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public HttpRequest textForm(String name, Object value) {
        textForm.put(name, value);
        return this;
    }

    /**
     * A file part makes the request multipart.
     */
    public HttpRequest fileForm(String name, FormFile formFile) {
        fileForm.put(name, formFile);
        return this;
    }

    public HttpRequest charset(String charset) {
        this.charset = charset;
        return this;
    }

    public HttpRequest connectTimeoutMs(long connectTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        return this;
    }

    public HttpRequest readTimeoutMs(long readTimeoutMs) {
        this.readTimeoutMs = readTimeoutMs;
        return this;
    }

    public FrontHttpClient create() {
        return HttpClient.createHttpClient(this);
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method.name();
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /**
     * A form sets its own type: multipart with the boundary, or url-encoded with the charset.
     */
    public String getContentType() {
        // Multipart wins: with both a text form and a file part, isTextFormUrlEncoded is false and
        // the text fields travel inside the multipart body. With any form present, a value given
        // to contentType() is not returned.
        if (isMultipart()) {
            return "multipart/form-data; boundary=" + boundary;
        }
        if (isTextFormUrlEncoded()) {
            return "application/x-www-form-urlencoded; charset=" + charset;
        }
        return contentType;
    }

    public Map<String, Object> getTextForm() {
        return textForm;
    }

    public Map<String, FormFile> getFileForm() {
        return fileForm;
    }

    public boolean isMultipart() {
        return !fileForm.isEmpty();
    }

    public boolean isTextFormUrlEncoded() {
        return !textForm.isEmpty() && !isMultipart();
    }

    public String getBoundary() {
        return boundary;
    }

    public String getCharset() {
        return charset;
    }

    public long getConnectTimeoutMs() {
        // Unboxed only when set; for example, connectTimeoutMs(3000) returns 3000, and no call
        // returns HttpClient.getDefaultConnectTimeOut().
        return connectTimeoutMs != null ? connectTimeoutMs : HttpClient.getDefaultConnectTimeOut();
    }

    public long getReadTimeoutMs() {
        return readTimeoutMs != null ? readTimeoutMs : HttpClient.getDefaultReadTimeOut();
    }

    /**
     * The request as JSON, for storing; file parts are left out.
     */
    public String buildString() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("method", getMethod());
        data.put("url", url);
        data.put("params", params);
        data.put("headers", headers);
        data.put("requestBody", requestBody);
        data.put("contentType", contentType);
        data.put("textForm", textForm);
        data.put("charset", charset);
        // The effective timeouts are stored, so a parsed request has explicit timeouts equal to
        // the defaults in force when it was written.
        data.put("connectTimeoutMs", getConnectTimeoutMs());
        data.put("readTimeoutMs", getReadTimeoutMs());
        return Json.toJSONString(data);
    }

    /**
     * Reads what buildString wrote.
     */
    @SuppressWarnings("unchecked")
    public static HttpRequest parse(String text) {
        Map<String, Object> data = Json.parseObject(text, Map.class);
        // JSON numbers may come back as Integer or Long, hence the Number cast. An unknown method
        // name makes RequestMethod.valueOf throw IllegalArgumentException.
        HttpRequest request = new HttpRequest()
                .method(RequestMethod.valueOf((String) data.get("method")))
                .url((String) data.get("url"))
                .requestBody((String) data.get("requestBody"))
                .contentType((String) data.get("contentType"))
                .charset((String) data.get("charset"))
                .connectTimeoutMs(((Number) data.get("connectTimeoutMs")).longValue())
                .readTimeoutMs(((Number) data.get("readTimeoutMs")).longValue());
        // The maps are final fields, so the stored entries are copied into them rather than
        // assigned.
        request.params.putAll((Map<String, Object>) data.get("params"));
        request.headers.putAll((Map<String, List<String>>) data.get("headers"));
        request.textForm.putAll((Map<String, Object>) data.get("textForm"));
        return request;
    }
}
