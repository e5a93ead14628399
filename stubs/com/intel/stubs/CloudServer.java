/*
 * Stand-in for the cloud services, which cannot be reached from here: a small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) that tests and the example start in-process on a
 * free port and point Settings.setCloudServiceEndpoint at. It keeps in memory what it receives:
 * - /context/v1/items and /context/v1/states: POST appends the JSON array sent, GET hands all back.
 * - /catalog/v1/datasets/{d}/collections/{c}/items[/{id}]: catalog items; GET many applies
 *   $filter (equality on value fields), $orderby, $offset, $limit and $fields. POST stores the
 *   value of an element sent as {id, value}, else the element itself. Item links are full URLs.
 * Every request needs an Authorization header (else 401); a body it cannot read gets 400.
 */
package com.intel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudServer {

    private static final String ITEMS = "/context/v1/items";
    private static final String STATES = "/context/v1/states";
    private static final String CATALOG = "/catalog/v1/datasets/";

    private HttpServer mServer;
    private final Map<String, JSONArray> mContext = new HashMap<>();
    /** Catalog items by "dataset/collection", each by id, in insertion order. */
    private final Map<String, Map<String, JSONObject>> mCatalog = new HashMap<>();
    private int mNextId = 1;

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** What was posted to the context items endpoint. */
    public synchronized JSONArray getItems() {
        return copy(ITEMS);
    }

    /** What was posted to the sensing states endpoint. */
    public synchronized JSONArray getStates() {
        return copy(STATES);
    }

    private JSONArray copy(String path) {
        JSONArray all = new JSONArray();
        JSONArray stored = mContext.get(path);
        for (int i = 0; stored != null && i < stored.length(); i++) {
            all.put(stored.opt(i));
        }
        return all;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                send(exchange, 401, error("Authorization required"));
            } else if (path.equals(ITEMS) || path.equals(STATES)) {
                if (method.equals("POST")) {
                    JSONArray received = new JSONArray(body);
                    JSONArray stored = mContext.computeIfAbsent(path, p -> new JSONArray());
                    for (int i = 0; i < received.length(); i++) {
                        stored.put(received.getJSONObject(i));
                    }
                    send(exchange, 201, null);
                } else {
                    send(exchange, 200, copy(path).toString());
                }
            } else if (path.startsWith(CATALOG)) {
                catalog(exchange, method, path.substring(CATALOG.length()).split("/"), body);
            } else {
                send(exchange, 404, error("Unknown path " + path));
            }
        } catch (JSONException e) {
            send(exchange, 400, error("Unreadable body: " + e.getMessage()));
        }
    }

    /** parts: {d, "collections", c, "items"[, id]} */
    private void catalog(HttpExchange exchange, String method, String[] parts, String body)
            throws IOException, JSONException {
        if (parts.length < 4 || parts.length > 5 || !parts[1].equals("collections") || !parts[3].equals("items")) {
            send(exchange, 404, error("Unknown catalog path"));
            return;
        }
        String collection = parts[0] + "/" + parts[2];
        String link = getEndpoint() + CATALOG + collection.replace("/", "/collections/") + "/items/";
        Map<String, JSONObject> items = mCatalog.computeIfAbsent(collection, c -> new LinkedHashMap<>());
        String id = parts.length == 5 ? parts[4] : null;
        JSONArray answer = new JSONArray();
        switch (method) {
        case "GET":
            if (id != null) {
                if (!items.containsKey(id)) {
                    send(exchange, 404, error("Item " + id + " not found"));
                    return;
                }
                answer.put(item(id, link, items.get(id)));
            } else {
                query(exchange, items, link, answer);
            }
            send(exchange, 200, results(answer));
            return;
        case "POST":
            JSONArray values = new JSONObject(body).getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < values.length(); i++) {
                String newId = String.valueOf(mNextId++);
                JSONObject value = values.getJSONObject(i);
                JSONObject wrapped = value.optJSONObject("value");
                if (wrapped != null && value.length() == (value.has("id") ? 2 : 1)) {
                    value = wrapped;
                }
                items.put(newId, value);
                answer.put(item(newId, link, value));
            }
            send(exchange, 201, results(answer));
            return;
        case "PUT":
            JSONArray updates = new JSONObject(body).getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                String updateId = id != null ? id : update.getString("id");
                items.put(updateId, update.getJSONObject("value"));
                answer.put(item(updateId, link, items.get(updateId)));
            }
            send(exchange, id != null ? 200 : 201, results(answer));
            return;
        case "DELETE":
            if (id != null) {
                if (items.remove(id) != null) {
                    send(exchange, 204, null);
                } else {
                    send(exchange, 404, error("Item " + id + " not found"));
                }
                return;
            }
            JSONArray ids = new JSONObject(body).getJSONObject("data").getJSONArray("items");
            for (int i = 0; i < ids.length(); i++) {
                items.remove(ids.getJSONObject(i).getString("id"));
            }
            send(exchange, 200, results(answer));
            return;
        default:
            send(exchange, 405, error("Method " + method + " not allowed"));
        }
    }

    private void query(HttpExchange exchange, Map<String, JSONObject> items, String link, JSONArray answer)
            throws JSONException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        JSONObject filter = params.containsKey("$filter") ? new JSONObject(params.get("$filter")) : new JSONObject();
        List<Map.Entry<String, JSONObject>> matches = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : items.entrySet()) {
            boolean match = true;
            for (Iterator<String> keys = filter.keys(); keys.hasNext();) {
                String key = keys.next();
                Object value = entry.getValue().opt(key);
                match &= value != null && String.valueOf(value).equals(String.valueOf(filter.get(key)));
            }
            if (match) {
                matches.add(entry);
            }
        }
        String orderby = params.get("$orderby");
        if (orderby != null) {
            matches.sort(Comparator.comparing((Map.Entry<String, JSONObject> e) -> e.getValue().optDouble(orderby, Double.NaN))
                    .thenComparing(e -> e.getValue().optString(orderby)));
        }
        int offset = params.containsKey("$offset") ? Integer.parseInt(params.get("$offset")) : 0;
        int limit = params.containsKey("$limit") ? Integer.parseInt(params.get("$limit")) : Integer.MAX_VALUE;
        for (int i = offset; i < matches.size() && answer.length() < limit; i++) {
            JSONObject value = matches.get(i).getValue();
            if (params.containsKey("$fields")) {
                JSONObject kept = new JSONObject();
                for (String field : params.get("$fields").split(",")) {
                    kept.putOpt(field.trim(), value.opt(field.trim()));
                }
                value = kept;
            }
            answer.put(item(matches.get(i).getKey(), link, value));
        }
    }

    private static JSONObject item(String id, String link, JSONObject value) throws JSONException {
        return new JSONObject().put("id", id).put("link", link + id).put("value", value);
    }

    private static String results(JSONArray items) throws JSONException {
        return new JSONObject().put("results", new JSONObject().put("items", items)).toString();
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
