// Stands in for the Zennovia server, which can't be had here: a small working one on the JDK's HTTP server,
// answering every request the SDK makes. State lives in memory; the apps it knows come from apps.json.
package org.zennovia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZennoviaStubServer {

    public static final String DEFAULT_APPS_FILE = "stubs/server/apps.json";

    private final HttpServer server;
    private final Map<String, JSONObject> apps = new HashMap<>();
    private final Map<String, String> accountsByEmail = new HashMap<>();
    private final Map<String, JSONObject> consents = new HashMap<>();
    private final Map<String, JSONObject> attributes = new HashMap<>();
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, List<JSONObject>> logs = new HashMap<>();

    /** Usage: ZennoviaStubServer PORT [APPS_FILE] */
    public static void main(String[] args) throws Exception {
        File appsFile = new File(args.length > 1 ? args[1] : DEFAULT_APPS_FILE);
        ZennoviaStubServer server = new ZennoviaStubServer(Integer.parseInt(args[0]), appsFile);
        System.out.println("Zennovia stub server on http://localhost:" + server.getPort() + "/");
    }

    /** Starts listening on the port of this machine (0: any free one). */
    public ZennoviaStubServer(int port, File appsFile) throws IOException, JSONException {
        String json = new String(Files.readAllBytes(appsFile.toPath()), StandardCharsets.UTF_8);
        JSONArray appList = new JSONObject(json).getJSONArray("apps");
        for (int i = 0; i < appList.length(); i++) {
            JSONObject app = appList.getJSONObject(i);
            apps.put(app.getString("name"), app);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JSONObject consentsOf(String app, String accountId) {
        return consents.get(app + "/" + accountId);
    }

    public synchronized JSONObject attributesOf(String app, String accountId) {
        return attributes.get(app + "/" + accountId);
    }

    public synchronized List<JSONObject> eventsOf(String app) {
        return new ArrayList<>(listOf(events, app));
    }

    public synchronized List<JSONObject> logsOf(String app) {
        return new ArrayList<>(listOf(logs, app));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject response;
        try {
            synchronized (this) {
                response = route(exchange);
            }
        } catch (ApiError e) {
            status = e.status;
            response = error(e.type, e.getMessage());
        } catch (JSONException e) {
            status = 400;
            response = error("invalid_request_error", "Malformed JSON: " + e.getMessage());
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        String resource = path[0] + " " + method;
        if (path.length == 1 && resource.equals("logs POST")) {
            // an app's logs are taken even where its name is wrong: they tell what went wrong
            authorize(exchange, null);
            JSONObject body = body(exchange);
            required(body.optJSONArray("logs"), "logs");
            listOf(logs, required(body.optString("app_name", null), "app_name")).add(body);
            return new JSONObject().put("received", body.getJSONArray("logs").length());
        }
        if (path.length != 2) {
            throw new ApiError(404, "not_found_error", "No such resource.");
        }
        if (resource.equals("accounts POST") && path[1].equals("signup")) {
            authorize(exchange, null);
            return signUp(body(exchange));
        }

        String appName = path[1];
        JSONObject app = apps.get(appName);
        if (app == null) {
            throw new ApiError(404, "not_found_error", "No such app: " + appName);
        }
        authorize(exchange, app);
        switch (resource) {
            case "apps GET":
                return new JSONObject().put("app", new JSONObject()
                        .put("name", appName)
                        .put("categories", app.getJSONArray("categories"))
                        .put("incentive_rates", app.getJSONObject("incentive_rates")));
            case "consent GET": {
                String accountId = account(query(exchange).get("account_id"));
                JSONObject saved = consents.get(appName + "/" + accountId);
                return new JSONObject().put("consents", saved != null ? saved
                        : new JSONObject().put("categories", new JSONArray()).put("agreements", new JSONObject()));
            }
            case "consent PUT": {
                JSONObject body = body(exchange);
                String accountId = account(body.optString("account_id", null));
                JSONObject saved = required(body.optJSONObject("consents"), "consents");
                consents.put(appName + "/" + accountId, saved);
                return new JSONObject().put("consents", saved);
            }
            case "attributes PUT": {
                JSONObject body = body(exchange);
                String accountId = account(body.optString("account_id", null));
                String key = required(body.optString("key", null), "key");
                JSONObject saved = attributes.get(appName + "/" + accountId);
                if (saved == null) {
                    saved = new JSONObject();
                    attributes.put(appName + "/" + accountId, saved);
                }
                saved.put(key, body.opt("value"));
                return new JSONObject().put("attributes", saved);
            }
            case "events POST": {
                JSONObject body = body(exchange);
                account(body.optString("account_id", null));
                required(body.optString("data_type", null), "data_type");
                required(body.optJSONObject("payload"), "payload");
                listOf(events, appName).add(body);
                return new JSONObject().put("event", body);
            }
            default:
                throw new ApiError(404, "not_found_error", "No such resource.");
        }
    }

    private JSONObject signUp(JSONObject body) throws JSONException {
        String email = required(body.optString("email", null), "email");
        String accountId = accountsByEmail.get(email);
        if (accountId == null) {
            accountId = "account-" + (accountsByEmail.size() + 1);
            accountsByEmail.put(email, accountId);
        }
        return new JSONObject().put("account_id", accountId);
    }

    /** Takes the app's SDK token; where no app is named yet, any app's. */
    private void authorize(HttpExchange exchange, JSONObject app) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String prefix = "ZENNOVIA-SDK-TOKEN ";
        String token = header != null && header.startsWith(prefix) ? header.substring(prefix.length()) : null;
        for (JSONObject candidate : app != null ? Collections.singletonList(app) : apps.values()) {
            if (candidate.getString("sdk_token").equals(token)) {
                return;
            }
        }
        throw new ApiError(401, "authentication_error", "Invalid SDK token.");
    }

    private String account(String accountId) {
        if (!accountsByEmail.containsValue(required(accountId, "account_id"))) {
            throw new ApiError(404, "not_found_error", "No such account: " + accountId);
        }
        return accountId;
    }

    private static <T> T required(T value, String name) {
        if (value == null) {
            throw new ApiError(400, "invalid_request_error", "Missing " + name + ".");
        }
        return value;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static List<JSONObject> listOf(Map<String, List<JSONObject>> lists, String app) {
        List<JSONObject> list = lists.get(app);
        if (list == null) {
            list = new ArrayList<>();
            lists.put(app, list);
        }
        return list;
    }

    private static JSONObject error(String type, String message) {
        try {
            return new JSONObject().put("type", type).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ApiError extends RuntimeException {
        final int status;
        final String type;

        ApiError(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }
}
