// Stand-in for the session log server (BuildConfig.sessionLogIp, POST /log) and the public-address
// services (Constants.NAT_IP_URLS: GET / and /ip; Constants.IP_INFO_URL: GET /json), one HTTP server on
// 127.0.0.1:80 told apart by path. It keeps what is posted to /log, answers the address lookups
// with the caller's own address, and /json with that address and the other fields empty.
package com.valtavo.app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogAndAddressServer implements AutoCloseable {

    /** Bodies posted to /log, in order. */
    public final List<String> posts = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LogAndAddressServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
        String answer;
        if (path.equals("/log") && exchange.getRequestMethod().equals("POST")) {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = "ok";
        } else if (path.equals("/json")) {
            answer = "{\"ip\":\"" + caller + "\",\"hostname\":\"\",\"city\":\"\",\"region\":\"\","
                    + "\"country\":\"\",\"loc\":\"\",\"org\":\"\",\"timezone\":\"\"}";
        } else {
            answer = caller + "\n";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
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
