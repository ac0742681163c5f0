// Backend replacement used for runs and tests (not the real server): a small local stand-in for the tellavio
// REST API, GraphQL endpoint, menu-icon CDN, component pages, upload target and chat server. Its state (apps,
// devices, tokens, users, badges, uploads, chat uploads, activations) comes from stubs/backend/data.json and
// every answer is computed from the request and that state.
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    public static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_DATA = System.getProperty("backend.data", "stubs/backend/data.json");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final boolean LOG = System.getenv("BACKEND_LOG") != null;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static BackendServer running;

    public static class Device {
        public String id, appId, secret, pin, connectToken, webToken;
        public boolean adminDevice;
        public List<String> activated = new ArrayList<>(); // names of components activated (by a beacon)
    }

    public static class User {
        public String username, email, password, token, currentAppId, lastLogin;
    }

    public static class Upload {
        public String name, contentType;
        public long bytes;
    }

    public static class ChatUpload {
        public int id;
        public String chatId, comment, deviceId, appId, fileName, fileType, imageName;
        public long duration, fileBytes, imageBytes;
    }

    private final Path dataFile, iconDir;
    private HttpServer server;
    private ExecutorService pool;
    private JsonObject apps;
    private String signingKey;
    private final Map<String, String> chats = new LinkedHashMap<>(); // chat id -> password
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>(); // by username
    private final Map<String, String> tokens = new LinkedHashMap<>(); // device token -> device id
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final List<ChatUpload> chatUploads = new ArrayList<>();

    public BackendServer(String dataPath) {
        dataFile = Paths.get(dataPath).toAbsolutePath();
        iconDir = dataFile.getParent().resolve("menuicons");
        reset();
    }

    /** Starts the server once per JVM on the given port and returns it; later calls return the running one. */
    public static synchronized BackendServer start(int port) {
        if (running == null) {
            BackendServer s = new BackendServer(DEFAULT_DATA);
            s.listen(port);
            running = s;
        }
        return running;
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend replacement running at " + s.url());
    }

    public synchronized void listen(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        server.setExecutor(pool = Executors.newFixedThreadPool(8)); // stop() ends it
        server.createContext("/", this::handle);
        server.start();
        synchronized (BackendServer.class) {
            running = this; // listening again after stop(): start() hands out this one, not a second on the same port
        }
    }

    public void stop() {
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://localhost:" + port(); }

    /** Reloads the data file and forgets everything made at runtime. */
    public synchronized void reset() {
        JsonObject d;
        try {
            d = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        apps = d.getAsJsonObject("apps");
        signingKey = d.get("signingKey").getAsString();
        chats.clear();
        d.getAsJsonObject("chats").entrySet().forEach(e -> chats.put(e.getKey(), e.getValue().getAsString()));
        devices.clear();
        if (d.has("devices")) for (JsonElement e : d.getAsJsonArray("devices")) {
            Device x = GSON.fromJson(e, Device.class);
            devices.put(x.id, x);
        }
        users.clear();
        for (JsonElement e : d.getAsJsonArray("users")) putUser(GSON.fromJson(e, User.class));
        tokens.clear();
        if (d.has("tokens")) d.getAsJsonObject("tokens").entrySet().forEach(e -> tokens.put(e.getKey(), e.getValue().getAsString()));
        uploads.clear();
        chatUploads.clear();
    }

    // ---- read access for tests ----
    public synchronized Device device(String id) { return devices.get(id); }
    public synchronized Map<String, Device> devices() { return new LinkedHashMap<>(devices); }
    public synchronized Map<String, User> users() { return new LinkedHashMap<>(users); }
    public synchronized Map<String, String> tokens() { return new LinkedHashMap<>(tokens); }
    public synchronized Map<String, Upload> uploads() { return new LinkedHashMap<>(uploads); }
    public synchronized List<ChatUpload> chatUploads() { return new ArrayList<>(chatUploads); }

    // ---- HTTP plumbing ----
    static final class Req {
        String method, path, rawQuery, host, auth, contentType;
        final Map<String, String> query = new LinkedHashMap<>();
        byte[] body;

        String q(String k) { return query.get(k); }

        /** user and password of a Basic authorization, or null. */
        String[] basic() {
            if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            try {
                String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8);
                int i = s.indexOf(':');
                return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        String bearer() {
            return auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
        }
    }

    record Reply(int code, String type, byte[] body) {
    }

    static Reply ok(Object o) { return json(200, o); }

    static Reply json(int code, Object o) {
        return new Reply(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8));
    }

    static Reply error(int code, String message) { return json(code, obj("error", message)); }

    /** A JSON object from alternating keys and values. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        Req q = new Req();
        try {
            q.method = ex.getRequestMethod();
            q.path = ex.getRequestURI().getPath();
            q.rawQuery = ex.getRequestURI().getRawQuery();
            q.host = ex.getRequestHeaders().getFirst("Host");
            q.auth = ex.getRequestHeaders().getFirst("Authorization");
            q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (q.rawQuery != null) for (String kv : q.rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) q.query.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            q.body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(q);
            }
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        if (LOG) System.err.println("backend: " + q.method + " " + ex.getRequestURI() + " -> " + r.code());
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        if (r.body().length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
        ex.close();
    }

    /** The parts of path matching the * of pattern, or null if it does not match. */
    static List<String> match(String path, String pattern) {
        String[] p = path.split("/", -1), t = pattern.split("/", -1);
        if (p.length != t.length) return null;
        List<String> caps = new ArrayList<>();
        for (int i = 0; i < p.length; i++) {
            if (t[i].equals("*") && !p[i].isEmpty()) caps.add(p[i]);
            else if (!t[i].equals(p[i])) return null;
        }
        return caps;
    }

    private Reply route(Req q) throws IOException {
        String k = q.method + q.path; // e.g. "GET/api/app/cymelia/spec"
        List<String> c;
        if (k.equals("GET/api/device/token")) return token(q);
        if ((c = match(k, "GET/api/component/*/*")) != null) return component(c.get(0), c.get(1), q);
        if (k.startsWith("GET/pages/")) return page(q);
        if ((c = match(k, "PUT/uploads/*")) != null) return upload(c.get(0), q);
        if ((c = match(k, "GET/cdn/assets/menuicons/*/android/*")) != null) return icon(c.get(0), c.get(1));
        if (k.equals("POST/graphql")) return new GraphQl(this).answer(q);
        if (k.equals("GET/chatserver/chat/unread")) return chatUnread(q);
        if ((c = match(k, "POST/chatserver/chat/*/video")) != null) return chatVideo(c.get(0), q);
        if ((c = match(q.path, "/api/app/*/*")) == null && (c = match(q.path, "/api/app/*/*/*")) == null) return error(404, "no route " + k);
        JsonObject app = app(c.get(0));
        if (app == null) return error(404, "unknown app " + c.get(0));
        String rest = q.method + " " + String.join("/", c.subList(1, c.size())); // e.g. "GET load/DeviceInfo"
        switch (rest) {
            case "POST device": return registerDevice(c.get(0), app, q);
            case "POST admin/login": return adminLogin(c.get(0), app, q);
            case "GET badges": return badges(app);
            case "GET beacons": return beacons(app);
            case "GET spec": return spec(app);
            default: return rest.startsWith("GET load/") ? load(app, c.get(2), q) : error(404, "no route " + k);
        }
    }

    // ---- state helpers ----
    JsonObject app(String appId) {
        return appId != null && apps.has(appId) ? apps.getAsJsonObject(appId) : null;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    /** The app's components; with a device, without those needing an activation it lacks. */
    JsonArray components(JsonObject app, Device d) {
        JsonArray out = new JsonArray();
        for (JsonElement e : app.getAsJsonArray("components")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            if (c.remove("activation") != null && d != null && !d.activated.contains(str(c, "name"))) continue;
            out.add(c);
        }
        return out;
    }

    /** DeviceInfo of a device, or (d == null) of an admin login: all components, adminDevice true. */
    JsonObject deviceInfo(Device d, JsonObject app) {
        boolean admin = d == null;
        return obj("deviceId", admin ? null : d.id, "pin", admin ? null : d.pin, "connectToken", admin ? null : d.connectToken,
                "webToken", admin || d.webToken == null ? null : obj("tokenValue", d.webToken),
                "components", components(app, d), "adminDevice", admin || d.adminDevice);
    }

    User userByToken(String token) {
        for (User u : users.values()) if (token != null && token.equals(u.token)) return u;
        return null;
    }

    void putUser(User u) { users.put(u.username, u); }

    Device deviceByToken(String token) {
        return token == null || !tokens.containsKey(token) ? null : devices.get(tokens.get(token));
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b64(b);
    }

    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }

    String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey.getBytes(UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new JWT (HS256 with the data file's key) bound to the device. */
    String newToken(Device d) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = obj("sub", d.id, "app", d.appId, "iat", now, "exp", now + 3600, "jti", UUID.randomUUID().toString());
        String body = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + b64(claims.toString().getBytes(UTF_8));
        String token = body + "." + sign(body);
        tokens.put(token, d.id);
        d.webToken = token;
        return token;
    }

    // ---- REST ----
    private Reply registerDevice(String appId, JsonObject app, Req q) {
        String id = q.q("deviceId"), secret = q.q("secret");
        if (id == null || id.isEmpty() || secret == null || secret.isEmpty()) return error(400, "deviceId and secret required");
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            d.id = id;
            d.secret = secret;
            d.pin = String.format("%04d", RANDOM.nextInt(10000));
            d.connectToken = UUID.randomUUID().toString();
            devices.put(id, d);
        } else if (!secret.equals(d.secret)) return error(401, "wrong secret for device " + id);
        d.appId = appId;
        return ok(deviceInfo(d, app));
    }

    private Reply adminLogin(String appId, JsonObject app, Req q) {
        String[] cred = q.basic();
        User u = cred == null ? null : users.get(cred[0]);
        if (u == null || !cred[1].equals(u.password) || !appId.equals(u.currentAppId)) return error(401, "login failed");
        return ok(deviceInfo(null, app));
    }

    private Reply badges(JsonObject app) {
        JsonObject o = app.getAsJsonObject("badges").deepCopy();
        int total = 0;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) total += e.getValue().getAsInt();
        o.addProperty("totalCount", total);
        return ok(o);
    }

    private Reply beacons(JsonObject app) {
        JsonArray out = new JsonArray();
        for (JsonElement e : app.getAsJsonArray("beacons")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.remove("activates");
            out.add(b);
        }
        return ok(out);
    }

    private Reply spec(JsonObject app) {
        return ok(obj("name", str(app, "name"), "appColor", app.get("appColor"), "components", components(app, null)));
    }

    private Reply load(JsonObject app, String kind, Req q) {
        Device d = q.q("deviceId") == null ? null : devices.get(q.q("deviceId"));
        String id = q.q("id");
        switch (kind) {
            case "DeviceInfo":
                return d == null ? error(404, "unknown device") : ok(deviceInfo(d, app));
            case "ComponentActivatorResponse": {
                JsonObject beacon = null;
                for (JsonElement e : app.getAsJsonArray("beacons"))
                    if (e.getAsJsonObject().get("id").getAsString().equals(id)) beacon = e.getAsJsonObject();
                boolean success = beacon != null && d != null, fresh = false;
                JsonArray names = new JsonArray();
                if (success) for (JsonElement n : beacon.getAsJsonArray("activates")) {
                    names.add(n);
                    if (!d.activated.contains(n.getAsString())) fresh = d.activated.add(n.getAsString());
                }
                return ok(obj("processed", false, "success", success, "quiet", success && !fresh, // quiet: nothing new
                        "deviceInfo", d == null ? null : deviceInfo(d, app), "activatedComponents", names));
            }
            case "ListComponent": {
                JsonObject lists = app.getAsJsonObject("lists");
                if (id == null || !lists.has(id)) return error(404, "unknown list " + id);
                return ok(obj("selectedPoiId", null, "entries", lists.get(id).deepCopy()));
            }
            case "Barcodes":
            case "S3ObjectListing":
                return ok(new JsonObject());
            default:
                return error(404, "unknown kind " + kind);
        }
    }

    private Reply token(Req q) {
        for (Device d : devices.values())
            if (d.secret != null && d.secret.equals(q.q("secret"))) return ok(obj("token", newToken(d)));
        return error(401, "no device with that secret");
    }

    private Reply component(String kind, String ref, Req q) {
        String type = Map.of("application", "Application", "resourceupload", "ResourceUpload",
                "resourcemanagement", "ResourceManagement").get(kind);
        String appId = q.q("appId"), deviceId = q.q("deviceId");
        JsonObject found = null;
        for (Map.Entry<String, JsonElement> a : apps.entrySet())
            for (JsonElement e : a.getValue().getAsJsonObject().getAsJsonArray("components"))
                if (found == null && (appId == null || appId.equals(a.getKey())) && ref.equals(str(e.getAsJsonObject(), "ref"))) {
                    found = e.getAsJsonObject();
                    appId = a.getKey();
                }
        if (type == null || found == null || !type.equals(str(found, "type"))) return error(404, "no such component");
        Device d = deviceId == null ? null : devices.get(deviceId);
        String base = "http://" + (q.host != null ? q.host : "localhost:" + port());
        String url = base + "/pages/" + kind + "/" + ref + "?appId=" + enc(appId) + (deviceId == null ? "" : "&deviceId=" + enc(deviceId));
        String help = base + "/pages/help/" + ref;
        if (kind.equals("resourceupload")) return ok(obj("url", url, "htmlHelpUrl", help));
        JsonObject o = obj("signedUrl", url + "&signature=" + sign(ref + ":" + deviceId), "jwtToken", d == null ? null : newToken(d),
                "url", url, "jwtTokenValidity", 3600L);
        if (kind.equals("application")) o.addProperty("helpPageUrl", help);
        return ok(o);
    }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    private Reply page(Req q) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(q.path) + "</title></head><body>"
                + "<h1 id=\"path\">" + esc(q.path) + "</h1><p id=\"query\">" + esc(q.rawQuery == null ? "" : q.rawQuery) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Reply upload(String name, Req q) {
        Upload u = new Upload();
        u.name = name;
        u.contentType = q.contentType;
        u.bytes = q.body.length;
        uploads.put(name, u);
        return ok(u);
    }

    private Reply icon(String set, String icon) throws IOException {
        Path f = iconDir.resolve(set).resolve(icon).normalize();
        if (!f.startsWith(iconDir) || !Files.isRegularFile(f)) return error(404, "no icon " + set + "/" + icon);
        return new Reply(200, icon.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f));
    }

    // ---- chat server ----
    private Reply chatUnread(Req q) {
        String[] cred = q.basic(); // connectToken:deviceId
        Device d = cred == null ? null : devices.get(cred[1]);
        if (d == null || !cred[0].equals(d.connectToken)) return error(401, "unknown device");
        JsonObject app = app(q.q("appId") != null ? q.q("appId") : d.appId);
        if (app == null) return error(404, "unknown app");
        return ok(obj("response", app.has("chatUnread") ? app.get("chatUnread").getAsInt() : 0));
    }

    private Reply chatVideo(String chatId, Req q) {
        String[] cred = q.basic(); // chatId:password
        if (cred == null || !cred[0].equals(chatId) || !cred[1].equals(chats.get(chatId))) return error(401, "wrong chat credentials");
        Map<String, Part> parts = multipart(q.body, q.contentType);
        Part file = parts.get("file"), image = parts.get("image");
        if (file == null) return error(400, "part file missing");
        ChatUpload u = new ChatUpload();
        u.chatId = chatId;
        u.fileName = file.fileName();
        u.fileType = file.contentType();
        u.fileBytes = file.data().length;
        u.imageName = image == null ? null : image.fileName();
        u.imageBytes = image == null ? 0 : image.data().length;
        u.comment = text(parts, "comment");
        u.deviceId = text(parts, "deviceId");
        u.appId = text(parts, "appId");
        try {
            u.duration = parts.containsKey("duration") ? Long.parseLong(text(parts, "duration").trim()) : 0;
        } catch (NumberFormatException e) {
            return error(400, "bad duration");
        }
        u.id = chatUploads.size() + 1;
        chatUploads.add(u);
        return ok(obj("id", u.id));
    }

    record Part(String name, String fileName, String contentType, byte[] data) {
    }

    /** The parts of a multipart/form-data body by name (ISO-8859-1 keeps one char per byte). */
    static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String boundary = param(contentType, "boundary");
        if (boundary == null) return parts;
        for (String chunk : ("\r\n" + new String(body, ISO_8859_1)).split(Pattern.quote("\r\n--" + boundary), -1)) {
            int h = chunk.indexOf("\r\n\r\n");
            if (!chunk.startsWith("\r\n") || h < 0) continue; // preamble and the closing "--"
            String head = chunk.substring(0, h);
            Matcher type = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)").matcher(head);
            Part p = new Part(param(head, "name"), param(head, "filename"), type.find() ? type.group(1) : null,
                    chunk.substring(h + 4).getBytes(ISO_8859_1));
            if (p.name() != null) parts.put(p.name(), p);
        }
        return parts;
    }

    /** A text part's value (surrounding JSON quotes removed), or null. */
    static String text(Map<String, Part> parts, String name) {
        String s = parts.containsKey(name) ? new String(parts.get(name).data(), UTF_8) : null;
        return s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static String param(String header, String key) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(String.valueOf(header));
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }
}
