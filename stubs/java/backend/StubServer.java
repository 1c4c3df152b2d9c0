/*
 * Stand-in for the app's REST backend, which cannot be had here: the JDK's HTTP server, in
 * memory, seeded from stubs/data/seed.json, serving everything under /api (point Connect.url at
 * url()). Each area's routes are one class (AuthRoutes, ...) registered by one line below.
 * Run alone (port 8080, or -Dstub.port=N): mvn -q compile exec:java -Dexec.mainClass=backend.StubServer
 * -Dexec.classpathScope=compile
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    /** The seed file and the images (image/), relative to the project root unless -Dstub.data says. */
    static final Path DATA = Paths.get(System.getProperty("stub.data", "stubs/data"));
    static boolean verbose;

    /** The data: "settings", then one array of rows a table ("users", "trcategory", ...). */
    public final JSONObject db;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, Object[]> next = new HashMap<>();
    private final Set<String> dropped = new HashSet<>();

    /** A route's work; routes run one at a time, so they may change db freely. */
    public interface Handler {
        void handle(Req r) throws Exception;
    }

    public StubServer(int port) throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(DATA.resolve("seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api", this::serve);
        http.setExecutor(pool);
        route("/image/{}", r -> r.file(DATA.resolve("image").resolve(r.arg(0))));
        // One line an area: its class adds its routes with route(path, handler).
        AuthRoutes.register(this);
        ScheduleRoutes.register(this);
        SparepartRoutes.register(this);
        NotificationRoutes.register(this);
        CustomerRoutes.register(this);
        RemoteRoutes.register(this);
        UnitRequestRoutes.register(this);
        ServiceRoutes.register(this);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StubServer s = new StubServer(Integer.getInteger("stub.port", 8080));
        System.out.println("Stub server up: Connect.url = \"" + s.url() + "\"");
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** path is under /api and may hold {} for one path segment, read back with Req.arg(i). */
    public void route(String path, Handler handler) {
        routes.put(Pattern.compile(path.replace("{}", "([^/]+)")), handler);
    }

    /** Test hook: the next request to path gets this answer instead of its route's. */
    public synchronized void failNext(String path, int status, String body) {
        next.put(path, new Object[]{status, body});
    }

    /** Test hook: while on, requests to path are closed with no answer (a network failure to the app). */
    public synchronized void drop(String path, boolean on) {
        if (on) {
            dropped.add(path);
        } else {
            dropped.remove(path);
        }
    }

    /** Test hook: every token given so far is expired (still known to /auth/refresh). */
    public synchronized void expireTokens() {
        expiry.replaceAll((token, time) -> 0L);
    }

    public JSONObject settings() throws JSONException {
        return db.getJSONObject("settings");
    }

    /** The live rows of a table: changing one changes the data. */
    public List<JSONObject> rows(String table) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray a = db.getJSONArray(table);
        for (int i = 0; i < a.length(); i++) {
            rows.add(a.getJSONObject(i));
        }
        return rows;
    }

    /** The rows of table a user sees: a teknisi his own (by user_id), anyone else all. */
    public List<JSONObject> seen(String table, JSONObject me) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : rows(table)) {
            if (!me.getString("user_type").equals("teknisi") || row.getInt("user_id") == me.getInt("user_id")) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first row whose key reads as value, or null. */
    public JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject row : rows(table)) {
            if (row.optString(key).equals(value)) {
                return row;
            }
        }
        return null;
    }

    /** Adds row to table with the next free id under key, and returns it. */
    public JSONObject insert(String table, String key, JSONObject row) throws JSONException {
        int id = 0;
        for (JSONObject r : rows(table)) {
            id = Math.max(id, r.getInt(key));
        }
        db.getJSONArray(table).put(row.put(key, id + 1));
        return row;
    }

    /** The absolute URL of an image file in stubs/data/image/. */
    public String image(String file) {
        return url() + "/image/" + file;
    }

    /** A users row as the app sees it: no password, the photo as a URL. */
    public JSONObject user(JSONObject row) throws JSONException {
        JSONObject u = new JSONObject(row.toString());
        u.remove("password");
        return u.put("user_photo", image(row.getString("user_photo")));
    }

    /** A new token for the users row: {access_token, token_type, expires_in}. */
    public JSONObject token(JSONObject row) throws JSONException {
        String token = UUID.randomUUID().toString();
        long seconds = (long) (settings().getDouble("token_minutes") * 60);
        tokens.put(token, row);
        expiry.put(token, System.currentTimeMillis() + seconds * 1000);
        return new JSONObject().put("access_token", token).put("token_type", "bearer").put("expires_in", seconds);
    }

    /** The users row behind a token still valid, or null. */
    public JSONObject userOf(String token) {
        Long until = expiry.get(token);
        return until != null && until > System.currentTimeMillis() ? tokens.get(token) : null;
    }

    /**
     * A new token for a known one, even expired; null for an unknown one. The old token stops
     * working but stays refreshable, so reads that met 401 together all get a new one.
     */
    public JSONObject refresh(String token) throws JSONException {
        JSONObject row = tokens.get(token);
        if (row == null) {
            return null;
        }
        expiry.put(token, 0L);
        return token(row);
    }

    public static JSONObject answer(boolean success, String message, Object data) throws JSONException {
        return new JSONObject().put("success", success).put("message", message)
                .put("data", data == null ? JSONObject.NULL : data);
    }

    private void serve(HttpExchange ex) throws IOException {
        Req r = new Req(this, ex);
        try {
            synchronized (this) {
                if (dropped.contains(r.path)) {
                    return;
                }
                Object[] forced = next.remove(r.path);
                if (forced != null) {
                    r.send((int) forced[0], forced[1]);
                    return;
                }
                for (Map.Entry<Pattern, Handler> e : routes.entrySet()) {
                    Matcher m = e.getKey().matcher(r.path);
                    if (m.matches()) {
                        for (int i = 1; i <= m.groupCount(); i++) {
                            r.args.add(m.group(i));
                        }
                        e.getValue().handle(r);
                        return;
                    }
                }
                r.send(404, answer(false, "Not found: " + r.path, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (r.sent < 0) {
                r.send(500, "<html><body><h1>500 Server Error</h1></body></html>");
            }
        } finally {
            if (verbose) {
                System.out.println(r.method + " /api" + r.path + " " + r.sent);
            }
            ex.close();
        }
    }
}
