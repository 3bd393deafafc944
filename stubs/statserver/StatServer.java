/*
 * Stand-in for the statistics server, which can't be had here: a small HTTP server with no
 * dependencies. GET /timestamp answers its own clock as the library reads it; POST /upload takes
 * the form that the library sends (appkey, session, base, logs), keeps and prints each log line with
 * the app key, and answers success, or a failure ret when the request has no log lines.
 * Run it alone with: java stubs/statserver/StatServer.java PORT
 */
package statserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StatServer {
    /** Each log line received, as "appkey line". */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<>());
    /** The form of each upload that carried lines. */
    public final List<Map<String, String>> uploads = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/timestamp", exchange -> answer(exchange,
                "{\"ret\":[\"SUCCESS::time\"],\"data\":{\"t\":\"" + System.currentTimeMillis() + "\"}}"));
        server.createContext("/upload", this::upload);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        String logs = form.getOrDefault("logs", "");
        if (logs.isEmpty()) {
            answer(exchange, "{\"ret\":[\"FAIL_NO_LOGS::no log lines\"]}");
            return;
        }
        uploads.add(form);
        for (String line : logs.split("\n")) {
            String kept = form.get("appkey") + " " + line;
            lines.add(kept);
            System.out.println(kept);
        }
        answer(exchange, "{\"ret\":[\"SUCCESS::received\"]}");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StatServer server = new StatServer(Integer.parseInt(args[0]));
        System.out.println("statistics server on " + server.getUrl());
    }
}
