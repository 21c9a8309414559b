// Stand-in for the publisher service (login, account info, channels, sub-accounts),
// the comment endpoint and the /assets files, used by runs and tests on this machine.
// Everything it answers comes from the data file and the request; comments go to NATS.
package stubs.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.nats.client.Connection;
import io.nats.client.Nats;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PublisherService {

    /** Shapes of the data file. */
    static final class Account { int id; String email; String password; String username; int account_type; int manager_of; }
    static final class Channel { int id; String name; int live_status; String rtmp_publish_addr; int owner; }
    static final class Data { int page_size; int token_hours; List<Account> accounts; List<Channel> channels; }

    private static final class Session {
        final int accountId; final long expiresAt;
        Session(int accountId, long expiresAt) { this.accountId = accountId; this.expiresAt = expiresAt; }
    }

    /** Thrown by handlers to answer {"status":"n","msg":...} with an HTTP status. */
    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private static final Pattern COMMENT_PATH = Pattern.compile("^/activity/([^/]+)/setcomment$");
    private static final DateTimeFormatter EXPIRE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Data data;
    private final Path assetsDir;
    private final String natsUrl;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private Connection nats; // guarded by this, opened on the first comment

    private PublisherService(Data data, Path assetsDir, String natsUrl, int port) throws IOException {
        this.data = data;
        this.assetsDir = assetsDir;
        this.natsUrl = natsUrl;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
        this.server.setExecutor(executor);
    }

    public static PublisherService start(int port, String dataFile, String natsUrl) throws IOException {
        Path file = Paths.get(dataFile).toAbsolutePath();
        Data data;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        if (data == null) throw new IOException("empty data file: " + file);
        if (data.page_size <= 0) data.page_size = 5;
        if (data.token_hours <= 0) data.token_hours = 24;
        if (data.accounts == null) data.accounts = new ArrayList<Account>();
        if (data.channels == null) data.channels = new ArrayList<Channel>();
        PublisherService service = new PublisherService(data, file.getParent().getParent().resolve("assets"), natsUrl, port);
        service.server.start();
        return service;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (this) {
            if (nats != null) nats.close();
            nats = null;
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: PublisherService <dataFile> [port=8080] [natsUrl=nats://127.0.0.1:4222]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        String natsUrl = args.length > 2 ? args[2] : "nats://127.0.0.1:4222";
        PublisherService service = start(port, args[0], natsUrl);
        System.out.println("http://127.0.0.1:" + service.port() + "/");
        // The HTTP dispatcher thread is not a daemon, so the JVM keeps running.
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            Matcher comment = COMMENT_PATH.matcher(path);
            if (path.equals("/session.php") && "ajaxGetToken".equals(query(ex).get("a"))) {
                requireMethod(method, "POST");
                sendJson(ex, 200, login(ex));
            } else if (path.equals("/v1/account/info")) {
                requireMethod(method, "GET");
                Account me = account(authorize(ex));
                JsonObject info = new JsonObject();
                info.addProperty("account_type", me.account_type);
                info.addProperty("username", me.username);
                info.addProperty("id", me.id);
                sendJson(ex, 200, info);
            } else if (path.equals("/v1/activities")) {
                requireMethod(method, "GET");
                sendJson(ex, 200, activities(authorize(ex), query(ex)));
            } else if (path.equals("/v1/account/managers")) {
                requireMethod(method, "GET");
                int me = authorize(ex);
                JsonArray list = new JsonArray();
                for (Account a : data.accounts) {
                    if (a.manager_of == me) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", a.id);
                        o.addProperty("username", a.username);
                        list.add(o);
                    }
                }
                sendJson(ex, 200, list);
            } else if (comment.matches()) {
                requireMethod(method, "POST");
                sendJson(ex, 200, comment(comment.group(1), readBody(ex)));
            } else if (path.startsWith("/assets/")) {
                requireMethod(method, "GET");
                String name = path.substring("/assets/".length());
                Path file = assetsDir.resolve(name.isEmpty() ? "." : name);
                if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
                    throw new Fail(404, "not found");
                }
                send(ex, 200, "image/png", Files.readAllBytes(file));
            } else {
                throw new Fail(404, "not found");
            }
        } catch (Fail f) {
            sendJson(ex, f.code, error(f.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, error("internal error: " + e));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    private JsonObject login(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
        String email = form.get("email");
        String password = form.get("password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return error("请输入用户名和密码");
        }
        for (Account a : data.accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim()) && password.equals(a.password)) {
                String token = UUID.randomUUID().toString();
                LocalDateTime expire = LocalDateTime.now().plusHours(data.token_hours);
                sessions.put(token, new Session(a.id, System.currentTimeMillis() + data.token_hours * 3600000L));
                JsonObject ok = new JsonObject();
                ok.addProperty("status", "y");
                ok.addProperty("token", token);
                ok.addProperty("expire_time", expire.format(EXPIRE_FORMAT));
                return ok;
            }
        }
        return error("用户名或密码错误");
    }

    private JsonObject activities(int me, Map<String, String> query) throws Fail {
        int page = intParam(query, "page", 1);
        int manager = intParam(query, "manager", 0);
        if (page < 1) throw new Fail(400, "bad page");
        int owner = me;
        if (manager != 0) {
            Account sub = account(manager);
            if (sub == null || sub.manager_of != me) throw new Fail(403, "forbidden");
            owner = manager;
        }
        List<Channel> owned = new ArrayList<Channel>();
        for (Channel c : data.channels) {
            if (c.owner == owner) owned.add(c);
        }
        int total = Math.max(1, (owned.size() + data.page_size - 1) / data.page_size);
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * data.page_size; i < Math.min(owned.size(), page * data.page_size); i++) {
            Channel c = owned.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("live_status", c.live_status);
            o.addProperty("rtmp_publish_addr", c.rtmp_publish_addr);
            list.add(o);
        }
        JsonObject links = new JsonObject();
        if (page < total) {
            links.addProperty("next_url", "http://127.0.0.1:" + port() + "/v1/activities?page=" + (page + 1)
                    + (manager != 0 ? "&manager=" + manager : ""));
        } else {
            links.add("next_url", JsonNull.INSTANCE);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("current", page);
        meta.addProperty("total", total);
        JsonObject result = new JsonObject();
        result.add("activities", list);
        result.add("links", links);
        result.add("meta", meta);
        return result;
    }

    private JsonObject comment(String id, byte[] body) throws Fail {
        if (!id.matches("\\d{1,18}")) throw new Fail(400, "bad activity id");
        JsonObject in;
        try {
            in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, "bad json");
        }
        JsonObject out = new JsonObject();
        out.addProperty("username", string(in, "username"));
        out.addProperty("message", string(in, "message"));
        out.addProperty("dateline", String.valueOf(System.currentTimeMillis() / 1000));
        if (natsUrl == null) throw new Fail(503, "comment service not configured");
        synchronized (this) {
            try {
                if (nats == null || nats.isClosed()) nats = Nats.connect(natsUrl);
                nats.publish("comment-" + Long.parseLong(id), gson.toJson(out).getBytes(StandardCharsets.UTF_8));
                nats.flush(2000);
            } catch (Exception e) {
                if (nats != null) nats.close();
                nats = null;
                throw new Fail(503, "comment service unavailable: " + e);
            }
        }
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "y");
        return ok;
    }

    // ---- helpers ----

    private int authorize(HttpExchange ex) throws Fail {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            String token = header.substring(7).trim();
            Session s = sessions.get(token);
            if (s != null && s.expiresAt > System.currentTimeMillis() && account(s.accountId) != null) {
                return s.accountId;
            }
            if (s != null) sessions.remove(token);
        }
        throw new Fail(401, "unauthorized");
    }

    private Account account(int id) {
        for (Account a : data.accounts) {
            if (a.id == id) return a;
        }
        return null;
    }

    private static void requireMethod(String actual, String expected) throws Fail {
        if (!expected.equalsIgnoreCase(actual)) throw new Fail(405, "method not allowed");
    }

    private static int intParam(Map<String, String> query, String name, int fallback) throws Fail {
        String v = query.get(name);
        if (v == null || v.isEmpty()) return fallback;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "bad " + name);
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        String raw = ex.getRequestURI().getRawQuery();
        return parseForm(raw == null ? "" : raw);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> out = new HashMap<String, String>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // skip malformed pairs
            }
        }
        return out;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "n");
        o.addProperty("msg", msg);
        return o;
    }

    private void sendJson(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
