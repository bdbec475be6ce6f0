/*
 * Stand-in for what the app talks to and these machines lack: the maker's boards ("2.0"
 * thermostats, fancoils) and butlers on the home Wi-Fi, and its cloud API. It plays them on
 * loopback, each device on port 80 of an address of its own (127.0.0.x), as discovery probes them,
 * and answers from what it was told at its start and what it was sent since.
 *
 * Start it, after `mvn compile`, with the addresses and the devices that it plays:
 *   mvn -q exec:java -Dexec.mainClass=standin.HomeNetwork -Dexec.args="cloud=127.0.0.1:8090
 *     board=127.0.0.2,UID,SERIAL,NAME,TYPE,VERSION butler=127.0.0.3,SERIAL,NAME"
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeNetwork {

    /** A board: what it was told, and the home network that it was given. */
    public static class Board {
        public final String uid, serial, name, type, version;
        public volatile String essid, pwd, dhcp;
        /** The body of the last waitfordevice posted for this board. */
        public volatile String waited;

        Board(String[] told) {
            uid = told[1];
            serial = told[2];
            name = told[3];
            type = told[4];
            version = told[5];
        }

        /** Fancoils, and 2.0 boards from firmware 1.0.38 on, take essid and pwd as character codes. */
        boolean takesCodes() {
            if (!"001".equals(type))
                return true;
            String[] parts = version.split("\\.");
            int[] since = {1, 0, 38};
            for (int i = 0; i < since.length; i++) {
                int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
                if (part != since[i])
                    return part > since[i];
            }
            return true;
        }

        String decode(String value) {
            if (value == null || value.isEmpty() || !takesCodes())
                return value;
            StringBuilder text = new StringBuilder();
            for (String code : value.split(","))
                text.append((char) Integer.parseInt(code.trim()));
            return text.toString();
        }
    }

    /** A butler: what it was told, and the user and home that it was linked to. */
    public static class Butler {
        public final String serial, name;
        public volatile String userId, homeId;

        Butler(String[] told) {
            serial = told[1];
            name = told[2];
        }
    }

    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, Board> boards = new HashMap<>();
    private final Map<String, Butler> butlers = new HashMap<>();

    /**
     * Starts the servers that the arguments name: cloud=HOST:PORT, board=IP,UID,SERIAL,NAME,TYPE,VERSION
     * and butler=IP,SERIAL,NAME, each as many times as wanted.
     */
    public static HomeNetwork start(String... args) throws IOException {
        HomeNetwork network = new HomeNetwork();
        try {
            for (String arg : args) {
                String[] told = arg.substring(arg.indexOf('=') + 1).split(",");
                if (arg.startsWith("cloud=")) {
                    String[] address = told[0].split(":");
                    network.serve(address[0], Integer.parseInt(address[1]), network::cloud);
                } else if (arg.startsWith("board=")) {
                    Board board = new Board(told);
                    network.boards.put(board.uid, board);
                    network.serve(told[0], 80, exchange -> network.board(board, exchange));
                } else if (arg.startsWith("butler=")) {
                    Butler butler = new Butler(told);
                    network.butlers.put(butler.serial, butler);
                    network.serve(told[0], 80, exchange -> network.butler(butler, exchange));
                } else {
                    throw new IllegalArgumentException("unknown argument: " + arg);
                }
            }
        } catch (IOException | RuntimeException e) {
            network.stop();
            throw e;
        }
        return network;
    }

    public static void main(String[] args) throws IOException {
        start(args);
        System.out.println("playing " + String.join(" ", args));
    }

    public Board board(String uid) {
        return boards.get(uid);
    }

    public Butler butler(String serial) {
        return butlers.get(serial);
    }

    public void stop() {
        for (HttpServer server : servers)
            server.stop(0);
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private void serve(String host, int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
    }

    private void board(Board board, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/v/1/status")) {
            JsonObject status = success(true);
            JsonObject sw = new JsonObject();
            sw.addProperty("V", board.version);
            status.add("sw", sw);
            status.addProperty("deviceType", board.type);
            status.addProperty("UID", board.uid);
            JsonObject setup = new JsonObject();
            setup.addProperty("serial", board.serial);
            setup.addProperty("name", board.name);
            status.add("setup", setup);
            answer(exchange, 200, status);
        } else if (path.matches("/api/v/[12]/network/set") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> network = fields(exchange, read(exchange));
            String essid = board.decode(network.get("essid"));
            boolean given = essid != null && !essid.isEmpty();
            if (given) {
                board.pwd = board.decode(network.get("pwd"));
                board.dhcp = network.get("dhcp");
                board.essid = essid;
            }
            answer(exchange, 200, success(given));
        } else {
            answer(exchange, 404, success(false));
        }
    }

    /** connection and waitfordevice answer success once the board named by X-UID and X-serial has a network. */
    private void cloud(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Board board = boards.get(exchange.getRequestHeaders().getFirst("X-UID"));
        boolean known = board != null && board.serial.equals(exchange.getRequestHeaders().getFirst("X-serial"));
        if (path.equals("/api/v/1/connection")) {
            answer(exchange, 200, success(known && board.essid != null));
        } else if (path.equals("/api/v/1/waitfordevice") && exchange.getRequestMethod().equals("POST")) {
            String body = read(exchange);
            String namespace = fields(exchange, body).get("namespace");
            if (known)
                board.waited = body;
            answer(exchange, 200, success(known && board.essid != null && namespace != null));
        } else {
            answer(exchange, 404, success(false));
        }
    }

    private void butler(Butler butler, HttpExchange exchange) throws IOException {
        String action = exchange.getRequestURI().getPath().equals("/index.php") ? exchange.getRequestURI().getQuery() : null;
        if ("Action=Scan".equals(action)) {
            JsonObject result = new JsonObject();
            result.addProperty("nome", butler.name);
            result.addProperty("codice_seriale", butler.serial);
            result.addProperty("cloudConnected", butler.userId != null);
            JsonObject scan = success(true);
            scan.add("RESULT", result);
            answer(exchange, 200, scan);
        } else if ("Action=Link".equals(action) && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> link = fields(exchange, read(exchange));
            String userId = link.get("userId"), homeId = link.get("homeId");
            boolean linked = userId != null && !userId.isEmpty() && homeId != null && !homeId.isEmpty();
            if (linked) {
                butler.userId = userId;
                butler.homeId = homeId;
            }
            answer(exchange, 200, success(linked));
        } else {
            answer(exchange, 404, success(false));
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The fields of a JSON or form-encoded body, as its content type says. */
    private static Map<String, String> fields(HttpExchange exchange, String body) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        if (contentType != null && contentType.startsWith("application/json")) {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            for (String key : json.keySet())
                fields.put(key, json.get(key).isJsonNull() ? null : json.get(key).getAsString());
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int equals = pair.indexOf('=');
                fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static JsonObject success(boolean success) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        return json;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
