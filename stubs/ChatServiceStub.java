/*
 * Stand-in for the chat service: a small server on 127.0.0.1 that takes the push tokens the SDK
 * sends with Crisp.sendPushToken. It is no part of the library.
 *
 * Run: java stubs/ChatServiceStub.java <port>
 * Point an app at it with the application meta-data chat_sdk_base_url = http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatServiceStub {

    /**
     * Latest token of each website and session, keyed by "website_id/session_id".
     */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/push/token", ChatServiceStub::pushToken);
        server.start();
        System.out.println("Chat service stand-in listening on http://127.0.0.1:" + port);
    }

    private static void pushToken(HttpExchange exchange) throws IOException {
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String websiteId = field(body, "website_id");
            String sessionId = field(body, "session_id");
            String token = field(body, "token");
            if (token == null) {
                status = 400;
            } else {
                TOKENS.put(websiteId + "/" + sessionId, token);
                System.out.println("token website_id=" + websiteId + " session_id=" + sessionId
                        + " token=" + token);
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /**
     * The string value of a top-level JSON field, or null when it is absent or not a string.
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name)
                + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
