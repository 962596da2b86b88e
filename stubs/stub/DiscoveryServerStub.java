/*
 * Stand-in for the stream discovery server, which can't be had here: a small working HTTP server
 * with the endpoints the library calls (/auth/login, /auth/makeTicket, /advertise, /discover),
 * holding users, sessions and adverts in memory. It is not the real server and not part of the
 * library.
 *
 * Usage: DiscoveryServerStub PORT USER:PASSWORD...   (listens on 127.0.0.1; port 0 picks a free one)
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class DiscoveryServerStub {

    static final String SESSION_COOKIE = "SFSESSION";
    /** How long a discover request whose answer equals its state is held. */
    static final long HOLD_MS = 20000;

    /** What one endpoint answers: a JSON body for 200, or null for 401. */
    interface Endpoint {
        JsonNode answer(HttpExchange exchange) throws Exception;
    }

    /** The last advert of one service. */
    static final class Service {
        String scope;
        final Set<JsonNode> streams = new HashSet<>();
        final Set<JsonNode> connections = new HashSet<>();
    }

    final ObjectMapper mapper = new ObjectMapper();
    final Map<String, String> users;
    final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** Guarded by this; every change wakes the held discover requests. */
    final Map<String, Service> services = new HashMap<>();
    boolean stopped;
    final ExecutorService pool = Executors.newCachedThreadPool();
    final HttpServer server;

    public DiscoveryServerStub(int port, Map<String, String> users) throws IOException {
        this.users = users;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/login", exchange -> serve(exchange, this::login));
        server.createContext("/auth/makeTicket", exchange -> serve(exchange, this::makeTicket));
        server.createContext("/advertise", exchange -> serve(exchange, this::advertise));
        server.createContext("/discover", exchange -> serve(exchange, this::discover));
        // A pool, so that a held discover request blocks no other request.
        server.setExecutor(pool);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        DiscoveryServerStub stub = new DiscoveryServerStub(Integer.parseInt(args[0]), users);
        System.out.println("Stand-in discovery server at " + stub.getUrl() + " for " + users.keySet());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops serving; sessions and adverts are lost with this instance. */
    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
        pool.shutdownNow();
    }

    void serve(HttpExchange exchange, Endpoint endpoint) {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            JsonNode answer = endpoint.answer(exchange);
            if (answer == null) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = mapper.writeValueAsBytes(answer);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (IOException ignored) {
                // The answer had already begun.
            }
        } finally {
            exchange.close();
        }
    }

    JsonNode login(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        ObjectNode answer = mapper.createObjectNode();
        String password = users.get(query.get("username"));
        if (password == null || !password.equals(query.get("accessToken"))) {
            return answer.put("status", "FAILURE");
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return answer.put("status", "SUCCESS").put("sessionId", session)
                .put("accessToken", UUID.randomUUID().toString());
    }

    boolean hasLiveSession(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";")) {
                String[] parts = cookie.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE) && sessions.contains(parts[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    JsonNode makeTicket(HttpExchange exchange) {
        if (!hasLiveSession(exchange)) {
            return null;
        }
        return mapper.createObjectNode().put("ticket", UUID.randomUUID().toString());
    }

    JsonNode advertise(HttpExchange exchange) throws IOException {
        if (!hasLiveSession(exchange)) {
            return null;
        }
        JsonNode delta = mapper.readTree(exchange.getRequestBody());
        String serviceId = delta.get("serviceId").asText();
        synchronized (this) {
            Service service = services.get(serviceId);
            if (delta.path("snapshot").asBoolean()) {
                service = new Service();
                services.put(serviceId, service);
            } else if (service == null) {
                // A delta needs the snapshot it follows; refusing it makes the sender send a snapshot.
                throw new IllegalStateException("No snapshot of " + serviceId);
            }
            service.scope = delta.path("scope").textValue();
            delta.path("delStreams").forEach(service.streams::remove);
            delta.path("delConnections").forEach(service.connections::remove);
            delta.path("streams").forEach(service.streams::add);
            delta.path("connections").forEach(service.connections::add);
            notifyAll();
        }
        return mapper.createObjectNode();
    }

    JsonNode discover(HttpExchange exchange) throws IOException, InterruptedException {
        if (!hasLiveSession(exchange)) {
            return null;
        }
        JsonNode query = mapper.readTree(exchange.getRequestBody());
        Set<JsonNode> state = new HashSet<>();
        query.path("state").forEach(state::add);
        long until = System.currentTimeMillis() + HOLD_MS;
        Set<JsonNode> found;
        synchronized (this) {
            found = find(query);
            // Held while nothing new is to be told, so the client's next request does not loop hot.
            for (long left = until - System.currentTimeMillis(); !stopped && found.equals(state) && left > 0;
                 left = until - System.currentTimeMillis()) {
                wait(left);
                found = find(query);
            }
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.putArray("streamConnections").addAll(found);
        return answer;
    }

    /** Every advertised stream of the query's scope that a queried group and regex match, once per connection. */
    Set<JsonNode> find(JsonNode query) {
        String scope = query.path("scope").textValue();
        Set<String> excludes = texts(query.path("excludes"));
        Set<String> protocols = texts(query.path("protocols"));
        Set<JsonNode> found = new LinkedHashSet<>();
        services.forEach((serviceId, service) -> {
            if (!Objects.equals(scope, service.scope)) {
                return;
            }
            for (JsonNode stream : service.streams) {
                boolean wanted = false;
                for (JsonNode asked : query.path("streams")) {
                    wanted |= asked.path("group").asText().equals(stream.path("group").asText())
                            && Pattern.matches(asked.path("stream").asText(), stream.path("stream").asText());
                }
                for (JsonNode connection : service.connections) {
                    if (!wanted || excludes.contains(uriText(connection))
                            || (!protocols.isEmpty() && !protocols.contains(connection.path("protocol").asText()))) {
                        continue;
                    }
                    ObjectNode source = mapper.createObjectNode()
                            .put("group", stream.path("group").asText())
                            .put("stream", stream.path("stream").asText())
                            .put("level", stream.path("level").asInt())
                            .put("serviceId", serviceId);
                    source.set("connection", connection);
                    found.add(source);
                }
            }
        });
        return found;
    }

    static Set<String> texts(JsonNode array) {
        Set<String> texts = new HashSet<>();
        array.forEach(text -> texts.add(text.asText()));
        return texts;
    }

    /** The connection as a URI string, such as tcp://host:9034 or wss://host/path. */
    static String uriText(JsonNode connection) {
        return connection.path("protocol").asText() + "://" + connection.path("hostname").asText()
                + (connection.has("port") ? ":" + connection.path("port").asInt() : "")
                + connection.path("path").asText("");
    }
}
