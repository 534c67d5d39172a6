/*
 * Transport-neutral view of a completed exchange: status, headers, timing and the body as text or
 * stream; Closeable because it holds the underlying connection and stream.
 */
package com.github.cysato.open.http.standard;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public interface HttpResponse extends Closeable {

    boolean isSuccess();

    int getResponseStatus();

    String getHeader(String name);


    HttpRequest getRequest();


    List<String> getHeaders(String name);

    Set<String> getHeaderNames();


    int getCostTime();

    /**
     * 获得域名解析时间，-1表示无详情
     */
    int getDnsTime();

    String body();

    String bodyIfSuccess();


    InputStream getInputStream();


}
