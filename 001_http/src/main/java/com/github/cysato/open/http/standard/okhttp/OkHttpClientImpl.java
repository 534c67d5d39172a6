/*
 * Sends an HttpRequest through OkHttp. doRequest builds the url with its encoded params, copies
 * every header value, makes the body, and derives a client from the shared one with this request's
 * timeouts. It then times the blocking call and wraps the response. The body follows the request's
 * form: multipart when a file part exists, otherwise the raw body and/or the url-encoded text
 * form, and an empty body for POST and PUT without either. Any failure along the way reaches the
 * caller as HttpRuntimeException.
 */
package com.github.cysato.open.http.standard.okhttp;

import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.standard.FormFile;
import com.github.cysato.open.http.standard.FrontHttpClient;
import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;
import com.github.cysato.open.http.standard.UrlBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.Okio;

import org.cysato.util.CostTime;

/**
 * Sends what JdkUrlConnectionClientImpl sends, through OkHttp.
 */
public class OkHttpClientImpl extends FrontHttpClient {

    /**
     * The shared client from OkHttpFrontHttpClientCreator; each request derives its own client
     * from it instead of changing it.
     */
    private final OkHttpClient okHttpClient;

    public OkHttpClientImpl(HttpRequest request, OkHttpClient okHttpClient) {
        super(request);
        this.okHttpClient = okHttpClient;
    }

    @Override
    protected HttpResponse doRequest() {
        try {
            final String url = new UrlBuilder(request.getUrl()).addParamsEncoded(request.getParams()).toUrlString();
            final Request.Builder builder = new Request.Builder().url(url);
            for (Map.Entry<String, List<String>> entry : request.getHeaders().entrySet()) {
                for (String value : entry.getValue()) {
                    builder.addHeader(entry.getKey(), value);
                }
            }
            // OkHttp's Request.Builder.method rejects a null body for POST and PUT and any body
            // for GET. makeBody returns an empty body for the first case. A GET with a body or
            // text form is rejected here and surfaces as HttpRuntimeException.
            builder.method(request.getMethod(), makeBody());

            // newBuilder shares the connection pool and dispatcher of the shared client; only the
            // two timeouts differ per request.
            final OkHttpClient client = okHttpClient.newBuilder()
                    .connectTimeout(request.getConnectTimeoutMs(), TimeUnit.MILLISECONDS)
                    .readTimeout(request.getReadTimeoutMs(), TimeUnit.MILLISECONDS)
                    .build();
            // Timing covers execute(), which returns once the response headers arrive; reading the
            // body later is not included.
            final CostTime requestTime = CostTime.start();
            final Response response = client.newCall(builder.build()).execute();
            return new OkHttpHttpResponse(request, response, (int) requestTime.end());
        } catch (Throwable e) {
            throw new HttpRuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A multipart form, else the raw body followed by the url-encoded text form; POST and PUT send
     * an empty body when there is none.
     */
    private RequestBody makeBody() throws IOException {
        if (request.isMultipart()) {
            return makeMultipartBody();
        }
        final String contentType = request.getContentType();
        // Without a content type the body is sent with no media type.
        final MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        // Neither a raw body nor a url-encoded form: GET and DELETE get no body.
        if (request.getRequestBody() == null && !request.isTextFormUrlEncoded()) {
            boolean needsBody = "POST".equals(request.getMethod()) || "PUT".equals(request.getMethod());
            return needsBody ? RequestBody.create(new byte[0], mediaType) : null;
        }
        // as the JDK client writes them: the body as UTF-8, the form in the request charset
        final Buffer body = new Buffer();
        // With both set, the form follows the raw body directly: body "x" and form {a=1} send
        // "xa=1".
        if (request.getRequestBody() != null) {
            body.writeUtf8(request.getRequestBody());
        }
        if (request.isTextFormUrlEncoded()) {
            // drop the leading '?' produced by the url builder
            final String form = new UrlBuilder("").addParamsEncoded(request.getTextForm()).toUrlString().substring(1);
            body.writeString(form, Charset.forName(request.getCharset()));
        }
        // readByteArray drains the buffer into the bytes that are sent.
        return RequestBody.create(body.readByteArray(), mediaType);
    }

    /**
     * Text parts with a value, then file parts with the MIME type of their file name.
     */
    private RequestBody makeMultipartBody() throws IOException {
        // The request's boundary is used so the multipart body matches the boundary getContentType
        // reports.
        final MultipartBody.Builder builder = new MultipartBody.Builder(request.getBoundary())
                .setType(MultipartBody.FORM);
        for (Map.Entry<String, Object> entry : request.getTextForm().entrySet()) {
            // Null text values are skipped here, while the url-encoded form sends them as empty.
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        for (Map.Entry<String, FormFile> entry : request.getFileForm().entrySet()) {
            final FormFile formFile = entry.getValue();
            if (formFile != null) {
                final String mimeType = HttpClient.getMimeType(formFile.getFileName(), "application/octet-stream");
                // The whole file is read into memory. The Okio source is not closed, so the
                // caller's stream stays open, as FormFile documents.
                final byte[] bytes = Okio.buffer(Okio.source(formFile.getIn())).readByteArray();
                builder.addFormDataPart(entry.getKey(), formFile.getFileName(),
                        RequestBody.create(bytes, MediaType.parse(mimeType)));
            }
        }
        return builder.build();
    }
}
