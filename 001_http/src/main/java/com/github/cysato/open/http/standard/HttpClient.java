/*
 * Static entry point holding process-wide settings: default timeouts, the shared interceptor list
 * and the chosen transport. Static shortcuts start an HttpRequest for a method and URL, and
 * createHttpClient binds the creator for the current transport to a request. Chain and Point read
 * the same interceptor list, so anything registered here affects every later request. It also
 * resolves MIME types for multipart uploads.
 */
package com.github.cysato.open.http.standard;

import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.standard.interceptor.DefaultHttpInterceptor;
import com.github.cysato.open.http.standard.interceptor.HttpInterceptor;
import com.github.cysato.open.http.standard.jdkurlcon.JdkUrlConnectionFrontHttpClientCreator;
import com.github.cysato.open.http.standard.okhttp.OkHttpFrontHttpClientCreator;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

    private static final Logger logger = LoggerFactory.getLogger(HttpClient.class);

    private static long defaultConnectTimeOut = 5000L;
    private static long defaultReadTimeOut = 5000L;

    /**
     * Live list returned by getInterceptors, so registration order is the order in which hooks and
     * process calls run; it starts with a DefaultHttpInterceptor.
     */
    private final static List<HttpInterceptor> interceptors = new ArrayList<>();

    private static HttpImplEnum httpImpl;

    static {
        // Runs after logger and interceptors are initialized because static initializers run in
        // textual order, and setHttpImpl logs through the logger; the JDK URLConnection transport
        // is the startup default.
        selectHttpImpl();
        interceptors.add(new DefaultHttpInterceptor());
    }

    public static HttpRequest get(String url) {
        return new HttpRequest().get().url(url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest().post().url(url);
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest().delete().url(url);
    }

    public static HttpRequest put(String url) {
        return new HttpRequest().put().url(url);
    }


    public static String  doGet(String url) {
        // Calls body rather than bodyIfSuccess, so a non-success status comes back as text instead
        // of being rejected.
        return HttpClient.get(url).create().request().body();
    }

    public static String doPost(String url) {
        return HttpClient.post(url).create().request().body();
    }

    public static List<HttpInterceptor> getInterceptors() {
        return interceptors;
    }

    public static void addInterceptor(HttpInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public static FrontHttpClient createHttpClient(HttpRequest httpRequest) {
        FrontHttpClientCreator creator = getFrontHttpClientCreator();
        return creator.create(httpRequest);
    }

    /*********** Getter Setter ***********/

    public static long getDefaultConnectTimeOut() {
        return defaultConnectTimeOut;
    }

    public static void setDefaultConnectTimeOut(long defaultConnectTimeOut) {
        HttpClient.defaultConnectTimeOut = defaultConnectTimeOut;
    }

    public static long getDefaultReadTimeOut() {
        return defaultReadTimeOut;
    }

    public static void setDefaultReadTimeOut(long defaultReadTimeOut) {
        HttpClient.defaultReadTimeOut = defaultReadTimeOut;
    }

    public static void selectHttpImpl() {
        HttpClient.setHttpImpl(HttpImplEnum.JDK_URL_CONNECTION);
    }

    public static HttpImplEnum getHttpImpl() {
        return httpImpl;
    }

    public static void setHttpImpl(HttpImplEnum newHttpImpl) {
        if (newHttpImpl == null) {
            throw new NullPointerException("http impl is null");
        }
        httpImpl = newHttpImpl;
        logger.info("http client impl set be : " + httpImpl.getName());
    }

    public static FrontHttpClientCreator getFrontHttpClientCreator() {
        // Maps the transport setting to its singleton creator; any other enum value fails with a
        // RuntimeException naming it.
        if (HttpImplEnum.JDK_URL_CONNECTION.equals(httpImpl)) {
            return JdkUrlConnectionFrontHttpClientCreator.INSTANCE;
        }
        if (HttpImplEnum.OKHTTP.equals(httpImpl)) {
            return OkHttpFrontHttpClientCreator.INSTANCE;
        }
        throw new RuntimeException("not support http impl : " + httpImpl);
    }

    /*********** 静态工具 ***********/

    public static String getMimeType(String filePath, String defaultValue) {
        // Resolution falls through four sources in order: the JDK file-name map, hard-coded types
        // for .css and .js, Files.probeContentType, then defaultValue. A name that no source
        // recognizes yields the default passed in, which is application/octet-stream when called
        // from handleFileForm.
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(filePath);
        if (null == contentType) {
            if (filePath.endsWith(".css")) {
                contentType = "text/css";
            } else if (filePath.endsWith(".js")) {
                contentType = "application/x-javascript";
            }
        }
        if (null == contentType) {
            contentType = getMimeType(Paths.get(filePath));
        }
        if (null == contentType) {
            return defaultValue;
        }
        return contentType;
    }

    public static String getMimeType(Path file) {
        try {
            // An IOException from probing becomes an unchecked HttpRuntimeException, while a null
            // result flows back to the caller's next fallback.
            return Files.probeContentType(file);
        } catch (IOException e) {
            throw new HttpRuntimeException(e);
        }
    }

}
