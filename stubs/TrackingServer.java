/*
 * Stand-in for the tracking server, which can't be had here. A small HTTP server that takes the
 * tracker's form-encoded POSTs, keeps each report (device, user, event or position) and prints it,
 * and answers with what it stored. A request without a device code is refused with 400.
 * Run on its own: java stubs/TrackingServer.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TrackingServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> report = new TreeMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                report.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        report.remove("schvisPwd");
        String device = report.get("secdevCode");
        int code = 400;
        String reply = "rechazado: falta el código del dispositivo";
        if ("POST".equals(exchange.getRequestMethod()) && device != null && !device.isEmpty()) {
            reports.add(report);
            code = 200;
            reply = "guardado " + report;
        }
        System.out.println("TrackingServer " + code + ": " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        new TrackingServer(new InetSocketAddress(Integer.parseInt(args[0])));
        System.out.println("TrackingServer escuchando en el puerto " + args[0]);
    }
}
