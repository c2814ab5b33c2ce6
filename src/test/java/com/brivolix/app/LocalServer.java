package com.brivolix.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A small HTTP server on 127.0.0.1 (a free port) for the tests: answers each path with the body
 * that the test gives and keeps every request that it got.
 */
public final class LocalServer implements AutoCloseable {
    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String uri;
        public final String contentType;
        public final byte[] body;

        Request(String method, String uri, String contentType, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.contentType = contentType;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Answers path with 200, the given content type and body. */
    public LocalServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> answer(exchange, contentType, body));
        return this;
    }

    public LocalServer serve(String path, String json) {
        return serve(path, "application/json; charset=utf-8",
                json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** http://127.0.0.1:port, with no slash at the end. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(got);
        }
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders().getFirst("Content-Type"), got.toByteArray()));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
