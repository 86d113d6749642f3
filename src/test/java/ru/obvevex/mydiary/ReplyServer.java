package ru.obvevex.mydiary;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A server on a free port of 127.0.0.1 for replies the stub server never gives: every request gets the status and
 * body last set. Counts the requests.
 */
public class ReplyServer {
    public final AtomicInteger hits = new AtomicInteger();
    private final HttpServer http;
    private volatile int status = 200;
    private volatile String body = "{}";

    public ReplyServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            hits.incrementAndGet();
        });
        http.start();
    }

    public ReplyServer reply(int status, String body) {
        this.status = status;
        this.body = body;
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }
}
