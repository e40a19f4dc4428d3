// Stand-in for the analytics server, which is not to be had here: it keeps each POSTed body, in
// order, for its path, prints the path and the body, and answers 200 with the number of bodies it
// now holds for that path. Run: java stubs/AnalyticsServer.java PORT (listens on loopback only).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsServer {

    private static final Map<String, List<String>> BODIES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                int held;
                synchronized (BODIES) {
                    if (!BODIES.containsKey(path)) {
                        BODIES.put(path, new ArrayList<String>());
                    }
                    BODIES.get(path).add(body);
                    held = BODIES.get(path).size();
                }
                System.out.println(path + " " + body);
                byte[] answer = String.valueOf(held).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
        System.out.println("Analytics stand-in server listening on " + address);
    }
}
