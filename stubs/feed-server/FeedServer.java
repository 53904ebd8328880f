// Stand-in for the publisher's feed server: serves the files of stubs/feed over HTTP on 127.0.0.1.
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.Executors;

public class FeedServer {
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, dir);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dir) throws IOException {
        ex.getRequestBody().readAllBytes();
        String method = ex.getRequestMethod();
        String name = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        File f = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("HEAD")) {
            ex.sendResponseHeaders(405, -1);
            return;
        }
        byte[] body = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".pdf") ? "application/pdf"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC)));
        if (method.equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "stubs/feed");
        start(8000, dir);
        System.out.println("FeedServer on http://127.0.0.1:8000/ serving " + dir.getAbsolutePath());
    }
}
