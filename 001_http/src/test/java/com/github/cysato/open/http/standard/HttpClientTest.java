/*
 * Runs each request shape of HttpClient against an in-process JDK HttpServer on a free loopback
 * port, once for each HttpImplEnum value. The server handler records what arrived in the static
 * seen field and answers 200 "hello", or 404 "no such page" for /missing, with an X-Reply header;
 * each test sends through the client and then asserts on seen and on the HttpResponse. Each test
 * picks the implementation with setHttpImpl, and selectHttpImpl resets it afterwards. One test
 * also checks that a request rebuilt by HttpRequest.parse from buildString sends the same bytes.
 */
package com.github.cysato.open.http.standard;

import com.github.cysato.open.http.exception.HttpException;
import com.github.cysato.open.http.standard.interceptor.HttpInterceptor;
import com.github.cysato.open.http.standard.interceptor.Point;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each client job against a local server, on both implementations.
 */
class HttpClientTest {

    /** What the server saw of one request. */
    static class Seen {
        /**
         * header holds only the X-Test request header; body is the raw request body bytes.
         */
        String method, query, contentType, header;
        byte[] body;
    }

    static HttpServer server;
    static String base;
    /**
     * Volatile because the server's handler thread writes it and the test thread reads it after
     * the request returns; each request replaces it, so it reflects only the latest call.
     */
    static volatile Seen seen;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, read back after start into base; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so /echo, /upload and /missing all reach this one
        // handler.
        server.createContext("/", exchange -> {
            Seen s = new Seen();
            s.method = exchange.getRequestMethod();
            s.query = exchange.getRequestURI().getRawQuery();
            s.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            s.header = exchange.getRequestHeaders().getFirst("X-Test");
            s.body = readAll(exchange.getRequestBody());
            seen = s;
            int status = exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            byte[] reply = (status == 404 ? "no such page" : "hello").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // Giving the exact length makes the server send a fixed Content-Length, so the client
            // reads the body to its end.
            exchange.sendResponseHeaders(status, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void resetImpl() {
        // Undoes the implementation forced by setHttpImpl so it does not carry into the next test.
        HttpClient.selectHttpImpl();
    }

    /**
     * Reads one byte at a time until -1, which is enough for the short bodies here.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Splits on & and on the first = of each pair, then URL-decodes both sides; every pair must
     * contain an =. A value such as a b&c, sent with its & escaped, comes back as one value
     * instead of splitting into two pairs.
     */
    static Map<String, String> decodeQuery(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void getSendsParamsAndHeaderAndReadsReply(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        // The URL already carries x=0, so the added params must join it with & rather than a
        // second ?, and the & inside "a b&c" must be escaped or the server would see an extra
        // pair.
        HttpResponse response = HttpClient.get(base + "/echo?x=0")
                .param("name", "a b&c").param("n", 1).header("X-Test", "t1").create().request();

        assertEquals("GET", seen.method);
        assertEquals("t1", seen.header);
        Map<String, String> query = decodeQuery(seen.query);
        assertEquals("0", query.get("x"));
        assertEquals("a b&c", query.get("name"));
        assertEquals("1", query.get("n"));
        assertTrue(response.isSuccess());
        assertEquals(200, response.getResponseStatus());
        assertEquals("yes", response.getHeader("X-Reply"));
        assertEquals("hello", response.bodyIfSuccess());
        response.close();

        // doGet is the one-call form that returns the body text.
        assertEquals("hello", HttpClient.doGet(base + "/echo"));
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void postSendsRawBodyWithContentType(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        HttpClient.post(base + "/echo").requestBody("{\"k\":\"värde\"}").contentType("application/json")
                .create().request().close();

        assertEquals("POST", seen.method);
        assertEquals("application/json", seen.contentType);
        assertEquals("{\"k\":\"värde\"}", text(seen.body));
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void postSendsUrlEncodedTextForm(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        HttpClient.post(base + "/echo").textForm("a", "1 2").textForm("b", "x=y").create().request().close();

        assertEquals("application/x-www-form-urlencoded; charset=UTF-8", seen.contentType);
        Map<String, String> form = decodeQuery(text(seen.body));
        assertEquals("1 2", form.get("a"));
        assertEquals("x=y", form.get("b"));
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void postSendsMultipartFieldAndFile(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        // Holds a zero byte and non-ASCII bytes, so any text re-encoding of the file part would
        // change what the server receives.
        byte[] file = {'h', 'i', 0, (byte) 0xC3, (byte) 0xA9};
        HttpRequest request = HttpClient.post(base + "/upload").textForm("field", "value")
                .fileForm("doc", new FormFile("note.txt", new ByteArrayInputStream(file)));
        request.create().request().close();

        assertEquals("multipart/form-data; boundary=" + request.getBoundary(), seen.contentType);
        // split the body into parts: headers, a blank line, the content
        String body = new String(seen.body, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the split and return
        // unchanged through getBytes(ISO_8859_1). Splitting on --boundary leaves the preamble at
        // index 0, one entry per field after it, and the closing "--\r\n" last.
        String[] parts = body.split("--" + request.getBoundary());
        assertEquals("--\r\n", parts[parts.length - 1]);
        Map<String, String[]> byName = new HashMap<>();
        for (int i = 1; i < parts.length - 1; i++) {
            String[] headAndContent = parts[i].split("\r\n\r\n", 2);
            String head = headAndContent[0];
            // (?s) lets .* cross the line breaks in a part head; matching "; name=" with its
            // leading "; " keeps it from picking up filename=.
            String name = head.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
            String fileName = head.contains("filename=\"") ? head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : null;
            String type = head.contains("Content-Type: ") ? head.replaceAll("(?s).*Content-Type: ([^\r\n]*).*", "$1") : null;
            // Drops the CRLF that ends each part's content before the next boundary.
            String content = headAndContent[1].substring(0, headAndContent[1].length() - 2);
            byName.put(name, new String[]{fileName, type, content});
        }
        assertEquals("value", byName.get("field")[2]);
        assertEquals("note.txt", byName.get("doc")[0]);
        assertEquals("text/plain", byName.get("doc")[1]);
        assertArrayEquals(file, byName.get("doc")[2].getBytes(StandardCharsets.ISO_8859_1));
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void interceptorSeesEachStepInOrder(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        List<String> steps = new ArrayList<>();
        HttpInterceptor interceptor = new HttpInterceptor() {
            @Override
            public void preRequest(HttpRequest request) {
                steps.add("preRequest " + request.getUrl());
            }

            @Override
            public HttpResponse process(Point point) {
                steps.add("process");
                // Returning point.process() carries on with the send, so the recorded order is
                // preRequest, then process, then preResponse with the status.
                return point.process();
            }

            @Override
            public void preResponse(HttpResponse response) {
                steps.add("preResponse " + response.getResponseStatus());
            }
        };
        HttpClient.addInterceptor(interceptor);
        try {
            HttpClient.get(base + "/echo").create().request().close();
        } finally {
            // Removed in finally from the shared list so a failed request does not leave it
            // installed for later tests.
            HttpClient.getInterceptors().remove(interceptor);
        }
        assertEquals(Arrays.asList("preRequest " + base + "/echo", "process", "preResponse 200"), steps);
    }

    @ParameterizedTest
    @EnumSource(HttpImplEnum.class)
    void errorStatusIsNoSuccessButKeepsBody(HttpImplEnum impl) throws IOException {
        HttpClient.setHttpImpl(impl);
        HttpResponse response = HttpClient.get(base + "/missing").create().request();

        assertFalse(response.isSuccess());
        assertEquals(404, response.getResponseStatus());
        // On a 404, bodyIfSuccess throws HttpException while body() still returns the server's
        // text.
        assertThrows(HttpException.class, response::bodyIfSuccess);
        assertEquals("no such page", response.body());
        response.close();
    }

    /**
     * Not parameterised: runs on whichever implementation the client has selected.
     */
    @Test
    void parsedRequestSendsTheSameAsTheOriginal() throws IOException {
        HttpRequest[] originals = {
                HttpClient.put(base + "/echo").param("p", "1").header("X-Test", "h")
                        .requestBody("payload").contentType("text/plain").connectTimeoutMs(1234).readTimeoutMs(2345),
                HttpClient.post(base + "/echo").textForm("f", "v w").charset("UTF-8")
        };
        for (HttpRequest original : originals) {
            // Timeouts are compared directly because the server cannot see them; method, query,
            // header, content type and body are compared by sending both requests and checking
            // what seen recorded each time.
            HttpRequest parsed = HttpRequest.parse(original.buildString());
            assertEquals(original.getConnectTimeoutMs(), parsed.getConnectTimeoutMs());
            assertEquals(original.getReadTimeoutMs(), parsed.getReadTimeoutMs());

            original.create().request().close();
            Seen first = seen;
            parsed.create().request().close();
            Seen second = seen;
            assertEquals(first.method, second.method);
            assertEquals(first.query, second.query);
            assertEquals(first.header, second.header);
            assertEquals(first.contentType, second.contentType);
            assertArrayEquals(first.body, second.body);
        }
    }
}
