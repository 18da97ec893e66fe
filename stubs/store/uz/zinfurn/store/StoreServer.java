/*
 * Stand-in for the store's GraphQL API, its image host and the exchange-rate service, none of
 * which can be reached here. It serves the files in stubs/store/data (paths are taken from the
 * project root): POST /graphql answers getProperties queries from products.json, GET
 * /v6/latest/USD answers rates.json, and GET /images/... answers a product's image.
 */
package uz.zinfurn.store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreServer {
    private static final Path DATA = Paths.get("stubs", "store", "data");
    private static final Pattern LIMIT = Pattern.compile("getProperties\\(input:\\{.*limit:(\\d+)");
    private static final Pattern ID_LIST = Pattern.compile("idList:\\[([^\\]]*)\\]");
    private static final Pattern ID = Pattern.compile("\"([^\"]*)\"");

    private StoreServer() {
    }

    /** Serves on the port given as the first argument, until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("store stand-in on http://127.0.0.1:" + port + "/");
    }

    /** Starts serving on a loopback port; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/graphql", StoreServer::graphql);
        server.createContext("/v6/latest/USD", exchange -> send(exchange, 200,
                Files.readAllBytes(DATA.resolve("rates.json"))));
        server.createContext("/images/", exchange -> {
            Path file = DATA.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) send(exchange, 200, Files.readAllBytes(file));
            else send(exchange, 404, new byte[0]);
        });
        server.start();
        return server;
    }

    private static void graphql(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            String query = new JSONObject(body).getString("query");
            answer = "{\"data\":{\"getProperties\":{\"list\":" + products(query) + "}}}";
        } catch (JSONException | IllegalArgumentException e) {
            answer = "{\"errors\":[{\"message\":" + JSONObject.quote(e.getMessage()) + "}]}";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The stored products whose _id is in the query's idList (all without one), newest first. */
    private static JSONArray products(String query) throws IOException, JSONException {
        Matcher limit = LIMIT.matcher(query);
        if (!limit.find()) throw new IllegalArgumentException("no getProperties limit");
        Set<String> ids = null;
        Matcher idList = ID_LIST.matcher(query);
        if (idList.find()) {
            ids = new HashSet<>();
            for (Matcher id = ID.matcher(idList.group(1)); id.find(); ) ids.add(id.group(1));
        }
        JSONArray stored = new JSONArray(Files.readString(DATA.resolve("products.json")));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject product = stored.getJSONObject(i);
            if (ids == null || ids.contains(product.getString("_id"))) found.add(product);
        }
        found.sort(Comparator.comparing((JSONObject p) -> p.optString("createdAt")).reversed());
        int count = Math.min(Integer.parseInt(limit.group(1)), found.size());
        return new JSONArray(found.subList(0, count));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
