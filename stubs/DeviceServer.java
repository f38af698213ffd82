// A small stand-in for the SDK's own device server, which can't be had. JDK only; listens on
// 127.0.0.1. Run: java stubs/DeviceServer.java [port] (default 8089), then point the SDK at it
// with -Dpelvalix.baseUrl=http://127.0.0.1:8089/device/
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceServer {
    static final Set<String> ids = ConcurrentHashMap.newKeySet();
    static final Pattern DEVICE_ID = Pattern.compile("\"deviceId\"\\s*:\\s*\"([^\"]*)\"");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/device/register", ex -> {
            if (!post(ex)) return;
            String id = UUID.randomUUID().toString();
            ids.add(id);
            System.out.println("registered " + id);
            send(ex, 200, "{\"id\":\"" + id + "\"}");
        });
        server.createContext("/device/checks", ex -> {
            if (!post(ex)) return;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = DEVICE_ID.matcher(body);
            String id = m.find() ? m.group(1) : null;
            if (id == null || !ids.contains(id)) {
                System.out.println("refused checks from unknown " + id);
                send(ex, 404, "{\"error\":\"unknown device\"}");
                return;
            }
            System.out.println("checks from " + id + ": " + body);
            send(ex, 200, "{}");
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    static boolean post(HttpExchange ex) throws java.io.IOException {
        if (ex.getRequestMethod().equals("POST")) return true;
        send(ex, 405, "{}");
        return false;
    }

    static void send(HttpExchange ex, int code, String json) throws java.io.IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
