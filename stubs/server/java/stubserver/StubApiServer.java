/*
 * Stand-in for the app's backend API (the real one can't be had here). It does the real work on
 * the data in stubs/server/data/*.json (folder: system property "stubserver.data", default
 * "stubs/server/data"):
 * - POST oauth/token (form fields client_id, client_secret, scope, grant_type and username +
 *   password or refresh_token) issues random bearer tokens for the client_credentials, password
 *   and refresh_token grants; every other API route answers 401 to a missing, unknown or expired
 *   token, and the user routes answer 403 to a token that belongs to no user;
 * - stations filtered by country and stream type, searched by name, one by id, groups and their
 *   stations, updates (newest change first): 20 a page, page index from 0, an empty list ends
 *   the paging; countries (with station counts), stream types, the user and subscriptions;
 * - GET logo/<name>.png: a 1x1 PNG;
 * - for audio stations, an endless WAV tone with ICY headers and titles, written by hand on a
 *   second plain socket (com.sun.net.httpserver would rewrite the lower-case icy-* header names).
 * In the data, "{base}" stands for this server's base URL and "{stream}" for the stream socket's.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubApiServer {

    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final int PAGE_SIZE = 20;
    static final long TOKEN_SECONDS = 3600;
    /** 8000 Hz, 16-bit mono: one second of audio is 16000 bytes, one ICY block a second. */
    static final int RATE = 8000, META_INT = 16000, MAX_SECONDS = 600, SECONDS_PER_TITLE = 10;
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOwD9wKAAIYAUbjA7okAAAAAElFTkSuQmCC");

    private record Token(String user, long expiresAt) {}

    private final HttpServer http;
    private final ServerSocket streamSocket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-api");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> streamClients = ConcurrentHashMap.newKeySet();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    /** refresh token -> username */
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final JsonArray countries, streams, groups, stations, users;

    private StubApiServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        streamSocket = new ServerSocket(0, 50, loopback);
        Path dir = Path.of(System.getProperty("stubserver.data", "stubs/server/data"));
        countries = load(dir, "countries");
        streams = load(dir, "streams");
        groups = load(dir, "groups");
        stations = load(dir, "stations");
        users = load(dir, "users");
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static StubApiServer start(int port) throws IOException {
        StubApiServer server = new StubApiServer(port);
        server.http.start();
        Thread accept = new Thread(server::acceptStreams, "stub-stream");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        StubApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public String streamUrl() {
        return "http://127.0.0.1:" + streamSocket.getLocalPort() + "/";
    }

    public void stop() {
        http.stop(0);
        try {
            streamSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket s : streamClients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        pool.shutdownNow();
    }

    /** For tests: every token issued so far is expired from now on. */
    public void expireAllTokens() {
        tokens.replaceAll((k, t) -> new Token(t.user(), 0));
    }

    /** For tests: how many access tokens were issued. */
    public int issuedTokenCount() {
        return issued.get();
    }

    private JsonArray load(Path dir, String name) throws IOException {
        String text = Files.readString(dir.resolve(name + ".json"), UTF_8)
                .replace("{base}", baseUrl()).replace("{stream}", streamUrl());
        return JsonParser.parseString(text).getAsJsonArray();
    }

    // ---- HTTP API ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            if (path.startsWith("logo/")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, PNG.length);
                ex.getResponseBody().write(PNG);
                return;
            }
            if (path.equals("oauth/token")) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    send(ex, 405, error("method_not_allowed"));
                } else {
                    token(ex, params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                }
                return;
            }
            Token token = authorize(ex);
            if (token == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                send(ex, 401, error("invalid_token"));
                return;
            }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            int page;
            try {
                page = Integer.parseInt(q.getOrDefault("page", "0"));
            } catch (NumberFormatException e) {
                send(ex, 400, error("invalid_page"));
                return;
            }
            String[] p = path.split("/");
            JsonArray result;
            if (path.equals("stations")) {
                String country = countryName(q.getOrDefault("country", ""));
                String category = q.getOrDefault("category", "");
                result = page(filter(stations, s -> (country == null || country.equals(str(s, "country")))
                        && (category.isEmpty() || category.equals(str(s, "type")))), page);
            } else if (path.equals("stations/search")) {
                String text = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                result = page(filter(stations, s -> str(s, "name").toLowerCase(Locale.ROOT).contains(text)), page);
            } else if (p.length == 2 && p[0].equals("stations")) {
                result = filter(stations, s -> p[1].equals(str(s, "id")));
            } else if (path.equals("countries")) {
                result = new JsonArray();
                for (JsonElement e : countries) {
                    JsonObject c = e.getAsJsonObject().deepCopy();
                    String name = str(c, "country");
                    c.addProperty("count", String.valueOf(filter(stations, s -> name.equals(str(s, "country"))).size()));
                    result.add(c);
                }
            } else if (path.equals("streams")) {
                result = streams;
            } else if (path.equals("groups")) {
                JsonArray list = new JsonArray();
                for (JsonElement e : groups) {
                    JsonObject g = e.getAsJsonObject().deepCopy();
                    g.remove("stations");
                    list.add(g);
                }
                result = page(list, page);
            } else if (p.length == 3 && p[0].equals("groups") && p[2].equals("stations")) {
                JsonArray list = new JsonArray();
                for (JsonElement g : filter(groups, g -> p[1].equals(str(g, "id")))) {
                    for (JsonElement id : g.getAsJsonObject().getAsJsonArray("stations")) {
                        list.addAll(filter(stations, s -> id.getAsString().equals(str(s, "id"))));
                    }
                }
                result = page(list, page);
            } else if (path.equals("updates")) {
                result = page(updates(), page);
            } else if (path.equals("user") || path.equals("user/subscriptions")) {
                JsonArray found = token.user() == null ? new JsonArray()
                        : filter(users, u -> token.user().equals(str(u, "username")));
                if (found.isEmpty()) {
                    send(ex, 403, error("insufficient_scope"));
                    return;
                }
                JsonObject user = found.get(0).getAsJsonObject().deepCopy();
                if (path.equals("user")) {
                    user.remove("password");
                    user.remove("subscriptions");
                    result = new JsonArray();
                    result.add(user);
                } else {
                    result = user.getAsJsonArray("subscriptions");
                }
            } else {
                send(ex, 404, error("not_found"));
                return;
            }
            send(ex, 200, result);
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
            send(ex, 401, error("invalid_client"));
            return;
        }
        String grant = form.getOrDefault("grant_type", "");
        String user = null;
        String refresh = null;
        if (grant.equals("password")) {
            JsonArray found = filter(users, u -> str(u, "username").equals(form.get("username"))
                    && str(u, "password").equals(form.get("password")));
            if (found.isEmpty()) {
                send(ex, 400, error("invalid_grant"));
                return;
            }
            user = str(found.get(0).getAsJsonObject(), "username");
            refresh = newToken();
        } else if (grant.equals("refresh_token")) {
            refresh = form.get("refresh_token");
            user = refresh == null ? null : refreshTokens.get(refresh);
            if (user == null) {
                send(ex, 400, error("invalid_grant"));
                return;
            }
        } else if (!grant.equals("client_credentials")) {
            send(ex, 400, error("unsupported_grant_type"));
            return;
        }
        String access = newToken();
        tokens.put(access, new Token(user, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        issued.incrementAndGet();
        JsonObject body = new JsonObject();
        body.addProperty("token_type", "Bearer");
        body.addProperty("access_token", access);
        body.addProperty("expires_in", TOKEN_SECONDS);
        body.addProperty("scope", form.getOrDefault("scope", ""));
        if (refresh != null) {
            refreshTokens.put(refresh, user);
            body.addProperty("refresh_token", refresh);
        }
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        send(ex, 200, body);
    }

    private Token authorize(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String key = header.substring(7).trim();
        Token token = tokens.get(key);
        if (token != null && token.expiresAt() <= System.currentTimeMillis()) {
            tokens.remove(key);
            return null;
        }
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The country's name for its id; null (= every country) for an empty id, "" for an unknown one. */
    private String countryName(String id) {
        if (id.isEmpty()) {
            return null;
        }
        JsonArray found = filter(countries, c -> id.equals(str(c, "id")));
        return found.isEmpty() ? "" : str(found.get(0).getAsJsonObject(), "country");
    }

    /** Stations as update entries, the newest change first. */
    private JsonArray updates() {
        JsonArray list = new JsonArray();
        stations.asList().stream().map(JsonElement::getAsJsonObject)
                .sorted(Comparator.comparing((JsonObject s) -> str(s, "changed")).reversed()
                        .thenComparing(s -> str(s, "id")))
                .forEach(s -> {
                    JsonObject u = new JsonObject();
                    for (String key : new String[]{"id", "changed", "name", "logo", "total_vote", "average"}) {
                        u.add(key, s.get(key));
                    }
                    u.addProperty("info", str(s, "description"));
                    u.addProperty("author", str(s, "country"));
                    list.add(u);
                });
        return list;
    }

    private static JsonArray filter(JsonArray list, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            if (keep.test(e.getAsJsonObject())) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray page(JsonArray list, int page) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(page, 0) * PAGE_SIZE; page >= 0 && i < list.size() && i < (page + 1) * PAGE_SIZE; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ---- audio stream, by hand on a plain socket ----

    private void acceptStreams() {
        while (!streamSocket.isClosed()) {
            try {
                Socket socket = streamSocket.accept();
                streamClients.add(socket);
                pool.execute(() -> stream(socket));
            } catch (IOException | java.util.concurrent.RejectedExecutionException e) {
                // closed by stop()
            }
        }
    }

    /** GET /stream/<id>: ICY headers, then a WAV header and a 440 Hz tone until the client leaves. */
    private void stream(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            boolean meta = false;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                meta |= line.replace(" ", "").equalsIgnoreCase("icy-metadata:1");
            }
            String id = request.length > 1 && request[1].startsWith("/stream/") ? request[1].substring(8) : "";
            JsonArray found = filter(stations, s -> id.equals(str(s, "id")) && "audio".equals(str(s, "type")));
            OutputStream out = socket.getOutputStream();
            if (found.isEmpty()) {
                out.write("HTTP/1.0 404 Not Found\r\ncontent-type: text/plain\r\ncontent-length: 10\r\n\r\nnot found\n"
                        .getBytes(ISO_8859_1));
                return;
            }
            JsonObject station = found.get(0).getAsJsonObject();
            String name = str(station, "name");
            out.write(("HTTP/1.0 200 OK\r\n"
                    + "icy-name: " + name + "\r\n"
                    + "icy-genre: " + str(station, "genre") + "\r\n"
                    + "icy-url: " + str(station, "homepage") + "\r\n"
                    + "icy-br: 128\r\n"
                    + "content-type: audio/wav\r\n"
                    + (meta ? "icy-metaint: " + META_INT + "\r\n" : "")
                    + "\r\n").getBytes(ISO_8859_1));
            int sinceMeta = write(out, wavHeader(), 0, meta, name + " - Tema 1");
            byte[] second = tone();
            for (int s = 0; s < MAX_SECONDS; s++) {
                sinceMeta = write(out, second, sinceMeta, meta, name + " - Tema " + (s / SECONDS_PER_TITLE + 1));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            streamClients.remove(socket);
        }
    }

    /** Writes audio bytes, putting an ICY metadata block after every META_INT of them. */
    private static int write(OutputStream out, byte[] data, int sinceMeta, boolean meta, String title) throws IOException {
        for (int off = 0; off < data.length; ) {
            int n = meta ? Math.min(data.length - off, META_INT - sinceMeta) : data.length - off;
            out.write(data, off, n);
            off += n;
            sinceMeta += n;
            if (meta && sinceMeta == META_INT) {
                byte[] text = ("StreamTitle='" + title + "';").getBytes(UTF_8);
                byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
                block[0] = (byte) ((text.length + 15) / 16);
                System.arraycopy(text, 0, block, 1, text.length);
                out.write(block);
                sinceMeta = 0;
            }
        }
        return sinceMeta;
    }

    /** 44-byte WAV header, PCM 16-bit mono 8000 Hz, with a data size for an endless stream. */
    private static byte[] wavHeader() {
        int dataSize = Integer.MAX_VALUE - 36;
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(ISO_8859_1)).putInt(36 + dataSize).put("WAVE".getBytes(ISO_8859_1))
                .put("fmt ".getBytes(ISO_8859_1)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(ISO_8859_1)).putInt(dataSize).array();
    }

    /** One second of a 440 Hz sine (a whole number of periods, so it repeats seamlessly). */
    private static byte[] tone() {
        ByteBuffer buf = ByteBuffer.allocate(RATE * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE; i++) {
            buf.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return buf.array();
    }
}
