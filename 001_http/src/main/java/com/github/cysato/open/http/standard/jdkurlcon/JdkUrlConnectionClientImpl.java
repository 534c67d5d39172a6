/*
 * Sends a request over HttpURLConnection. doRequest builds the connection from the request's
 * fields and writes a body when there is raw content or a form. It then reads the status and picks
 * the success or error stream, timing only that last step. Multipart and URL-encoded form bodies
 * are serialized here, and the connection and stream pass to a JdkUrlConnectionHttpResponse whose
 * close releases them. On failure the connection is disconnected and the error is rethrown
 * unchecked.
 */
package com.github.cysato.open.http.standard.jdkurlcon;

import com.github.cysato.open.http.exception.HttpRuntimeException;
import com.github.cysato.open.http.standard.FormFile;
import com.github.cysato.open.http.standard.FrontHttpClient;
import com.github.cysato.open.http.standard.HttpClient;
import com.github.cysato.open.http.standard.HttpRequest;
import com.github.cysato.open.http.standard.HttpResponse;
import com.github.cysato.open.http.standard.UrlBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.cysato.util.CostTime;
import org.cysato.util.io.IOUtils;

public class JdkUrlConnectionClientImpl extends FrontHttpClient {

    public JdkUrlConnectionClientImpl(HttpRequest request) {
        super(request);
    }

    @Override
    protected HttpResponse doRequest() {
        HttpURLConnection conn = null;
        int totalTime;
        InputStream in;
        try {
            conn = createHttpURLConnection();

            if (request.getRequestBody() != null
                    || request.isMultipart() || request.isTextFormUrlEncoded()) {
                doWriteData(conn);
            }

            // The timer starts after the body is written, so costTime covers only getting the
            // status and opening the response stream.
            final CostTime requestTime = CostTime.start();
            in = sendRequest(conn);
            totalTime = (int) requestTime.end();
        } catch (Throwable e) {
            if (conn != null) {
                conn.disconnect();
            }
            // The helpers already wrap failures in HttpRuntimeException, so unwrapping one level
            // keeps the underlying exception as the cause instead of a double wrapper.
            Throwable cause = e;
            if (e.getCause() != null) {
                cause = e.getCause();
            }
            throw new HttpRuntimeException(e.getMessage(), cause);
        }
        return new JdkUrlConnectionHttpResponse(request, conn, in, totalTime);
    }

    private void doWriteData(HttpURLConnection conn) {
        // Both flags are set before getOutputStream is called; HttpURLConnection refuses an output
        // stream while doOutput is false.
        conn.setDoInput(true);
        // 需要输出
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // A raw body and a form are not exclusive: if both are set, the form bytes follow the
            // raw body in the same stream.
            if (request.getRequestBody() != null) {
                IOUtils.copy(request.getRequestBody(), out);
            }

            // 文件块或者普通表单
            if (request.isMultipart()) {
                handleFileForm(conn, out, request.getBoundary());
            } else if (request.isTextFormUrlEncoded()) {
                handleTextForm(conn, out);
            }
        } catch (IOException e) {
            throw new HttpRuntimeException(e.getMessage(), e);
        } catch (Throwable e) {
            conn.disconnect();
            throw new HttpRuntimeException(e.getMessage(), e);
        }
    }

    protected void handleTextForm(HttpURLConnection conn, OutputStream out) {
        final Map<String, Object> form = request.getTextForm();
        // With an empty base, the builder's output is only the query part, so after trimming it
        // becomes the form body, written in the request's charset.
        final UrlBuilder urlBuilder = new UrlBuilder("");
        urlBuilder.addParamsEncoded(form);
        // drop the leading '?' produced by the url builder
        final String urlString = urlBuilder.toUrlString().substring(1);
        try {
            out.write(urlString.getBytes(request.getCharset()));
            out.flush();
        } catch (IOException e) {
            throw new HttpRuntimeException(e);
        }
    }

    /**
     * Writes a multipart/form-data body whose boundary must match the one named in the request's
     * Content-Type. For boundary B and field a=1, the text part is --B CRLF, Content-Disposition:
     * form-data; name="a" CRLF, CRLF, 1 CRLF, and the body ends with --B-- CRLF.
     */
    protected void handleFileForm(HttpURLConnection conn, OutputStream out, String boundary) throws IOException {
        String prefix = "--";
        String lineEnd = "\r\n";
        String charset = "UTF-8";
        StringBuilder textSb = new StringBuilder();
        if (request.getTextForm().size() > 0) {
            for (Map.Entry<String, Object> entry : request.getTextForm().entrySet()) {
                // Fields with null values are skipped entirely rather than sent as empty parts.
                if (entry.getValue() != null) {
                    textSb.append(prefix).append(boundary).append(lineEnd);
                    textSb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"").append(lineEnd);
                    textSb.append(lineEnd);
                    textSb.append(String.valueOf(entry.getValue()));
                    textSb.append(lineEnd);
                }
            }
        }

        out.write(textSb.toString().getBytes());

        if (request.getFileForm().size() > 0) {
            for (Map.Entry<String, FormFile> entry : request.getFileForm().entrySet()) {
                String name = entry.getKey();
                FormFile formFile = entry.getValue();
                if (formFile != null) {
                    InputStream fileIn = formFile.getIn();
                    // Content-Type comes from the file name and falls back to
                    // application/octet-stream when nothing recognizes it.
                    String mimeType = HttpClient.getMimeType(formFile.getFileName(), "application/octet-stream");
                    StringBuilder fileSb = new StringBuilder();
                    fileSb.append(prefix).append(boundary).append(lineEnd);
                    fileSb.append("Content-Disposition: form-data; name=\"").append(name)
                            .append("\"; filename=\"").append(formFile.getFileName()).append("\"")
                            .append(lineEnd);
                    fileSb.append("Content-Type: ").append(mimeType).append("")
                            .append(lineEnd);
                    fileSb.append(lineEnd);

                    out.write(fileSb.toString().getBytes());
                    // File content is copied in 8192-byte chunks so a whole file is never held in
                    // memory; the CRLF after it ends the part before the next delimiter.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = fileIn.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.write(lineEnd.getBytes());
                }
            }
        }
        // The closing delimiter is written even when there are no parts at all.
        out.write((prefix + boundary + prefix + lineEnd).getBytes());
        out.flush();
    }

    protected InputStream sendRequest(HttpURLConnection conn) {
        int code = -1;
        try {
            // getResponseCode sends the request if needed and reads the status line; a failure
            // here, such as a timeout or refused connection, becomes an HttpRuntimeException.
            code = conn.getResponseCode();
        } catch (IOException e) {
            throw new HttpRuntimeException(e.getMessage(), e);
        }

        InputStream returnIn = null;
        // Only 200 counts as success; any other code, such as 201 or 404, reads getErrorStream,
        // which the JDK returns as null when the server sent no error body.
        if (code == HttpURLConnection.HTTP_OK) {
            try {
                returnIn = conn.getInputStream();
            } catch (IOException e) {
                throw new HttpRuntimeException(e.getMessage(), e);
            }
        } else {
            returnIn = conn.getErrorStream();
        }

        return returnIn;
    }

    /**
     * Transfers each request field to the builder and then asks it for the connection; on failure,
     * a connection obtained from the builder is disconnected before rethrowing.
     */
    protected HttpURLConnection createHttpURLConnection() {
        final JdkUrlConnectionRequestBuilder requestBuilder = new JdkUrlConnectionRequestBuilder();

        try {
            requestBuilder.makeUrl(request.getUrl());
            requestBuilder.makeParams(request.getParams());
            requestBuilder.makeRequestBody(request.getRequestBody());
            requestBuilder.makeContentType(request.getContentType());
            requestBuilder.makeRequestMethod(request.getMethod());
            requestBuilder.makeHeaders(request.getHeaders());
            requestBuilder.makeConnectTimeout(request.getConnectTimeoutMs());
            requestBuilder.makeReadTimeout(request.getReadTimeoutMs());
            return requestBuilder.createUrlConnection();
        } catch (Throwable e) {
            final HttpURLConnection conn = requestBuilder.createUrlConnection();
            if (conn != null) {
                conn.disconnect();
            }
            throw new HttpRuntimeException(e.getMessage(), e);
        }
    }
}
