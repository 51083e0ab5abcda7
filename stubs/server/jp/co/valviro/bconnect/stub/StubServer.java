/*
 * Stand-in for the app's config server, facility (VISH) API, JWT login and bus-location API, used by
 * the tests and the start command. It binds 127.0.0.1 only, holds the data file (stubs/stub-data.json)
 * in memory and answers every call from that data and its own state: device tokens it recorded,
 * removals, access tokens it issued, serial keys, bus progress. Paths under baseUrl():
 *   config/api.json, config/version.json            config server (ConfigUseCase.mUrl = <base>config/)
 *   vish/<api id>/<call>                           facility API; api.json lists these full URLs
 *   bus/get_routes.php, get_bus_stops.php, get_location.php   bus-location API
 *   public_bus/get_public_bus_location.php         public bus
 *   pages/<facility key>                           a facility's web page
 * Hashed passwords (api entry with is_plain_text_password false) are compared with the hash the app's
 * own code makes: a test sets it with setPasswordHasher (by default plain SHA-1 hex of the password).
 * The same paths are also served over HTTPS on httpsBaseUrl() (a self-signed certificate for 127.0.0.1,
 * trusted through trustStore()); api.json lists the password_reset URLs there, as the app sends them as https,
 * and the login URLs it hands out (a facility's page) are https ones, as the app loads its pages over https.
 */
package jp.co.valviro.bconnect.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String[] CALLS = {"certifications_facility", "certifications_password", "certifications_type",
            "certifications_save_Android_device_token", "certifications_remove", "certifications_info",
            "certifications_send_push_test", "certifications_get_user", "certifications_get_unopen_push_count",
            "certifications_qr_password", "auth_login", "password_reset"};
    /** Calls the app sends without an Authorization header even for is_jwt entries. */
    private static final Set<String> NO_AUTH = new HashSet<>(Arrays.asList(
            "auth_login", "certifications_type", "certifications_get_user", "certifications_qr_password"));
    private static final Set<String> WITH_INSTALL_ID = new HashSet<>(Arrays.asList("certifications_facility",
            "certifications_password", "certifications_save_Android_device_token", "certifications_remove",
            "certifications_send_push_test", "certifications_get_unopen_push_count", "password_reset"));
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject data;
    private final HttpServer http;
    private final HttpsServer https; // the same handlers over TLS (password_reset URLs: the app sends them as https)
    private static SSLContext sTlsContext; // self-signed certificate for 127.0.0.1, made once per run
    private static String[] sTrustStore; // path of a PKCS12 trust store holding that certificate, its password
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, PublicKey> jwtKeys = new HashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>(); // token -> key, code, expiry millis
    private final Map<String, Map<String, String>> deviceTokens = new HashMap<>(); // key -> install id -> token
    private final Map<String, String> serialKeys = new HashMap<>(); // issued serialkey -> facility key
    private final Map<String, Integer> busCalls = new HashMap<>();
    private final Map<String, String[]> busNotices = new HashMap<>(); // route id -> message, close_button
    private final Set<String> endedRoutes = new HashSet<>(); // routes whose service the operator ended
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final List<String> removals = new ArrayList<>();
    private final List<String> pushTests = new ArrayList<>();
    private final Map<String, Integer> failing = new HashMap<>(); // path -> HTTP status
    private final Map<String, Integer> answering = new HashMap<>(); // path -> VISH status
    private final Set<String> held = new HashSet<>();
    private UnaryOperator<String> passwordHasher = StubServer::sha1Hex;

    private StubServer(JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
    }

    /** Makes the certificate with the JDK's keytool (SAN ip:127.0.0.1) and the trust store that holds it. */
    private static synchronized SSLContext tlsContext() throws IOException {
        if (sTlsContext != null) return sTlsContext;
        try {
            Path dir = Files.createTempDirectory("stub-tls");
            File keys = dir.resolve("server.p12").toFile(), trust = dir.resolve("trust.p12").toFile();
            String password = randomHex(8);
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                    "-validity", "30", "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", password)
                    .redirectErrorStream(true).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) { ks.load(in, password.toCharArray()); }
            ts.load(null, null);
            ts.setCertificateEntry("stub", ks.getCertificate("stub"));
            try (OutputStream os = new FileOutputStream(trust)) { ts.store(os, password.toCharArray()); }
            for (File f : new File[]{dir.toFile(), keys, trust}) f.deleteOnExit();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            sTrustStore = new String[]{trust.getPath(), password};
            return sTlsContext = context;
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    public static StubServer start(File dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(dataFile.toPath()), StandardCharsets.UTF_8)) {
            StubServer s = new StubServer(JsonParser.parseReader(in).getAsJsonObject());
            s.http.start();
            s.https.start();
            return s;
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(new File(args.length > 0 ? args[0] : "stubs/stub-data.json"));
        System.out.println(s.baseUrl());
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }
    public String httpsBaseUrl() { return "https://127.0.0.1:" + https.getAddress().getPort() + "/"; }
    /** The trust store (PKCS12) holding the stand-in's self-signed certificate: {path, password}. */
    public String[] trustStore() { return sTrustStore.clone(); }
    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdownNow();
    }

    // ---- settings and inspection for tests ----
    public synchronized void addJwtKey(String kid, PublicKey publicKey) { jwtKeys.put(kid, publicKey); }
    /** The hash the app makes of a password when is_plain_text_password is false. */
    public synchronized void setPasswordHasher(UnaryOperator<String> hasher) { passwordHasher = hasher; }
    /** Device tokens recorded for a facility: install id -> FCM token. */
    public synchronized Map<String, String> deviceTokens(String facilityKey) {
        return new HashMap<>(deviceTokens.getOrDefault(facilityKey, Collections.<String, String>emptyMap()));
    }
    /** Removals in order, each "facilityKey:reason". */
    public synchronized List<String> removals() { return new ArrayList<>(removals); }
    /** Test pushes sent, each "facilityKey:token". */
    public synchronized List<String> pushTests() { return new ArrayList<>(pushTests); }
    /** Requests whose path (no leading or trailing "/") equals path or ends with "/" + path. */
    public synchronized int requestCount(String path) {
        int n = 0;
        for (Map.Entry<String, Integer> e : requestCounts.entrySet()) if (matches(e.getKey(), path)) n += e.getValue();
        return n;
    }
    /** From now on, requests matching path (as in requestCount) answer HTTP 500. */
    public synchronized void failPath(String path) { failPath(path, 500); }
    /** From now on, requests matching path (as in requestCount) answer this HTTP status (e.g. 401). */
    public synchronized void failPath(String path, int status) { failing.put(path, status); }
    public synchronized void clearFailures() { failing.clear(); }
    /** From now on, VISH calls matching path (as in requestCount) answer HTTP 200 with this non-OK status (a server refusing). */
    public synchronized void answerStatus(String path, int status) { answering.put(path, status); }
    /** From now on, requests matching path (as in requestCount) are counted, then wait unanswered until release(). */
    public synchronized void holdPath(String path) { held.add(path); }
    public synchronized void release() { held.clear(); notifyAll(); }
    /** From now on, get_location for the route answers this message (closeButton "t": the app closes the map; or null). */
    public synchronized void setBusNotice(String routeId, String message, String closeButton) { busNotices.put(routeId, new String[]{message, closeButton}); }
    /** From now on, get_location reports the route's service as ended (運行終了) wherever its bus is. */
    public synchronized void endService(String routeId) { endedRoutes.add(routeId); }
    public synchronized void setFacilityName(String facilityKey, String name) { facility(facilityKey).addProperty("name", name); }
    public synchronized void setForceUpdateVersion(String version) { data.addProperty("android_force_update_version", version); }

    // ---- HTTP ----
    private static final class Reply {
        final int code; final String type; final String body;
        Reply(int code, String type, String body) { this.code = code; this.type = type; this.body = body; }
    }

    private static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o)); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery());
            p.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                Integer old = requestCounts.get(path);
                requestCounts.put(path, old == null ? 1 : old + 1);
                while (held.stream().anyMatch(h -> matches(path, h))) wait();
                Integer fail = null;
                Reply statusReply = null;
                for (Map.Entry<String, Integer> f : failing.entrySet()) if (matches(path, f.getKey())) fail = f.getValue();
                for (Map.Entry<String, Integer> e : answering.entrySet()) if (fail == null && matches(path, e.getKey())) statusReply = json(status(new LinkedHashMap<>(), e.getValue(), "stub status " + e.getValue()));
                r = fail != null ? new Reply(fail, "text/plain", "stub failure") : statusReply != null ? statusReply : route(path, p, auth);
            }
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e));
        }
        byte[] body = r.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private Reply route(String path, Map<String, String> p, String auth) throws Exception {
        String[] seg = path.split("/");
        if (path.equals("config/api.json")) return json(apiJson());
        if (path.equals("config/version.json")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("android_support_version", data.get("android_support_version").getAsInt());
            m.put("android_force_update_version", str(data, "android_force_update_version"));
            return json(m);
        }
        if (seg.length == 3 && seg[0].equals("vish")) return vish(seg[1], seg[2], p, auth);
        if (seg.length == 2 && seg[0].equals("bus")) return bus(seg[1], p);
        if (path.equals("public_bus/get_public_bus_location.php")) return publicBus(p.get("f"), p.get("r"));
        if (seg.length == 2 && seg[0].equals("pages")) return page(seg[1], p, auth);
        return new Reply(404, "text/plain", "not found: " + path);
    }

    private static boolean matches(String path, String pattern) { return path.equals(pattern) || path.endsWith("/" + pattern); }

    // ---- config ----
    private Map<String, Object> apiJson() {
        List<Object> infos = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("api_info")) {
            JsonObject info = e.getAsJsonObject().deepCopy();
            for (String call : CALLS) info.addProperty(call, (call.equals("password_reset") ? httpsBaseUrl() : baseUrl()) + "vish/" + str(info, "id") + "/" + call);
            infos.add(info);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("last_modified", str(data, "last_modified"));
        m.put("get_interval", str(data, "get_interval"));
        m.put("api_info", infos);
        return m;
    }

    // ---- facility (VISH) API ----
    private Reply vish(String id, String call, Map<String, String> p, String auth) throws Exception {
        JsonObject entry = null;
        for (JsonElement e : data.getAsJsonArray("api_info")) if (id.equals(str(e.getAsJsonObject(), "id"))) entry = e.getAsJsonObject();
        if (entry == null || !Arrays.asList(CALLS).contains(call)) return new Reply(404, "text/plain", "not found");
        if (call.equals("auth_login")) return authLogin(p.get("token"));
        Map<String, Object> r = new LinkedHashMap<>();
        if (call.equals("certifications_get_user")) {
            for (JsonElement e : data.getAsJsonArray("facilities")) {
                JsonObject f = e.getAsJsonObject();
                if (str(f, "facility_key").startsWith(id) && list(f, "qr_serials").contains(p.get("serial_key"))) {
                    r.put("status", 0);
                    r.put("facility_key", str(f, "facility_key"));
                    r.put("system_code", str(f, "system_code"));
                    return json(r);
                }
            }
            return json(status(r, 30, "QRコードが見つかりません"));
        }
        String key = p.get("facility_key"), code = p.get("system_code"), install = p.get("install_id");
        boolean driving = bool(entry, "isDriving");
        if (bool(entry, "is_jwt") && !NO_AUTH.contains(call) && !(driving && call.equals("certifications_facility"))) {
            String[] session = session(auth);
            if (session == null || !session[0].equals(key) || !session[1].equals(code)) {
                return new Reply(401, "application/json", "{\"error\":\"unauthorized\"}");
            }
        }
        JsonObject f = key == null || !key.startsWith(id) ? null : facility(key);
        if (f == null) return json(status(r, 20, "施設ID「" + key + "」の施設は見つかりません"));
        int typeId = f.has("facility_type_id") ? f.get("facility_type_id").getAsInt() : 0;
        if (call.equals("certifications_type")) {
            r.put("status", 0);
            r.put("facility_type_id", typeId);
            return json(r);
        }
        if (code == null || !(code.equals(str(f, "system_code")) || typeId != 0 && code.equals(key))) {
            return json(status(r, 30, "システム利用コードが正しくありません"));
        }
        if (WITH_INSTALL_ID.contains(call) && isEmpty(install)) return json(status(r, 20, "install_idがありません"));
        String password = str(f, "password");
        Map<String, String> tokens = deviceTokens.get(key);
        switch (call) {
            case "certifications_facility":
            case "certifications_info":
                r.put("status", 0);
                r.put("url", pageUrl(f));
                r.put("facility_name", str(f, "name"));
                if (call.equals("certifications_info")) return json(r);
                r.put("system_code", str(f, "system_code"));
                r.put("user_name", str(f, "user_name"));
                r.put("is_registered", password == null ? 0 : 1);
                r.put("alert_title", str(f, "alert_title"));
                r.put("alert_message", str(f, "alert_message"));
                return json(r);
            case "certifications_password": {
                if (password == null) return json(status(r, 30, "この施設にはパスワードがありません"));
                String expected = bool(entry, "is_plain_text_password") ? password : passwordHasher.apply(password);
                if (!expected.equalsIgnoreCase(String.valueOf(p.get("password")))) {
                    return json(status(r, 10, "パスワードが正しくありません"));
                }
                return json(issueSerial(r, key));
            }
            case "certifications_qr_password":
                if (!list(f, "uketsuke_keys").contains(p.get("uketsuke_serial_key"))) {
                    return json(status(r, 10, "受付QRコードが正しくありません"));
                }
                return json(issueSerial(r, key));
            case "password_reset":
                if (password == null) return json(status(r, 30, "この施設にはパスワードがありません"));
                if (!"1".equals(p.get("preset"))) return json(status(r, 20, "presetがありません"));
                r.put("status", 0);
                return json(r);
            case "certifications_save_Android_device_token":
                if (isEmpty(p.get("android_deviceid"))) return json(status(r, 20, "android_deviceidがありません"));
                if (tokens == null) deviceTokens.put(key, tokens = new HashMap<>());
                tokens.put(install, p.get("android_deviceid"));
                r.put("status", 0);
                return json(r);
            case "certifications_remove":
                if (!"1".equals(p.get("reason")) && !"2".equals(p.get("reason"))) return json(status(r, 40, "reasonが正しくありません"));
                if (tokens != null) tokens.remove(install);
                removals.add(key + ":" + p.get("reason"));
                r.put("status", 0);
                return json(r);
            case "certifications_send_push_test": {
                String token = p.get("android_deviceid");
                if (tokens == null || isEmpty(token) || !token.equals(tokens.get(install))) {
                    return json(status(r, 30, "この端末のトークンは登録されていません"));
                }
                pushTests.add(key + ":" + token);
                r.put("status", 0);
                return json(r);
            }
            default: { // certifications_get_unopen_push_count: test pushes sent to this install's token
                String token = tokens == null ? null : tokens.get(install);
                r.put("status", 0);
                r.put("unopen_push_count", token == null ? 0 : Collections.frequency(pushTests, key + ":" + token));
                return json(r);
            }
        }
    }

    /** The live session of an "Authorization: Bearer <access token>" header: facility key, system code. */
    private String[] session(String auth) {
        String[] s = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        return s == null || Long.parseLong(s[2]) < System.currentTimeMillis() ? null : s;
    }

    private Map<String, Object> issueSerial(Map<String, Object> r, String key) {
        String serial = randomHex(16);
        serialKeys.put(serial, key);
        r.put("status", 0);
        r.put("serialkey", serial);
        return r;
    }

    private static Map<String, Object> status(Map<String, Object> r, int status, String message) {
        r.put("status", status);
        r.put("alert_title", "エラー");
        r.put("alert_message", message);
        r.put("error", message);
        return r;
    }

    private Reply authLogin(String jwt) throws Exception {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3) return new Reply(401, "application/json", "{\"error\":\"malformed token\"}");
        Base64.Decoder b64 = Base64.getUrlDecoder();
        JsonObject header = JsonParser.parseString(new String(b64.decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject claims = JsonParser.parseString(new String(b64.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        PublicKey key = jwtKeys.get(str(header, "kid"));
        byte[] sig = b64.decode(parts[2]);
        if (key == null || !"ES256".equals(str(header, "alg")) || sig.length != 64) {
            return new Reply(401, "application/json", "{\"error\":\"unknown key\"}");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(rawToDer(sig)) || !"bconnect".equals(str(claims, "iss"))
                || isEmpty(str(claims, "facility_key")) || isEmpty(str(claims, "system_code"))) {
            return new Reply(401, "application/json", "{\"error\":\"invalid token\"}");
        }
        int expiresIn = data.get("jwt_expires_in").getAsInt();
        String token = randomHex(24);
        accessTokens.put(token, new String[]{str(claims, "facility_key"), str(claims, "system_code"),
                String.valueOf(System.currentTimeMillis() + expiresIn * 1000L)});
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", token);
        r.put("token_type", "Bearer");
        r.put("expires_in", expiresIn);
        return json(r);
    }

    /** JWS ES256 signature R||S (32 + 32 bytes) as the DER sequence the JDK verifier takes. */
    private static byte[] rawToDer(byte[] rs) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x30);
        out.write(4 + r.length + s.length);
        out.write(0x02);
        out.write(r.length);
        out.write(r, 0, r.length);
        out.write(0x02);
        out.write(s.length);
        out.write(s, 0, s.length);
        return out.toByteArray();
    }

    // ---- pages ----
    private String pageUrl(JsonObject f) {
        return httpsBaseUrl() + "pages/" + str(f, "facility_key") + "?system_code=" + str(f, "system_code");
    }

    private Reply page(String key, Map<String, String> p, String auth) {
        JsonObject f = facility(key);
        if (f == null) return new Reply(404, "text/html; charset=utf-8", "<html><body>施設が見つかりません</body></html>");
        String[] session = session(auth);
        for (JsonElement e : data.getAsJsonArray("api_info")) {
            JsonObject entry = e.getAsJsonObject();
            if (key.startsWith(str(entry, "id")) && bool(entry, "is_jwt") && (session == null || !session[0].equals(key))) {
                return new Reply(401, "text/html; charset=utf-8", "<html><body>ログインしてください</body></html>");
            }
        }
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(str(f, "name"))
                .append("</title></head><body><h1>").append(str(f, "name")).append("</h1>");
        if (p.get("serialkey") != null) html.append("<p>").append(key.equals(serialKeys.get(p.get("serialkey"))) ? "認証済み" : "未認証").append("</p>");
        for (JsonElement e : data.getAsJsonArray("page_links")) {
            html.append("<p><a href=\"").append(str(e.getAsJsonObject(), "href")).append("\">")
                    .append(str(e.getAsJsonObject(), "text")).append("</a></p>");
        }
        return new Reply(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    // ---- bus-location API ----
    private Reply bus(String call, Map<String, String> p) {
        JsonObject fac = null;
        for (JsonElement e : data.getAsJsonArray("facilities")) {
            String k = str(e.getAsJsonObject(), "facility_key");
            if (e.getAsJsonObject().has("bus_routes") && new StringBuilder(k).reverse().substring(0, k.length() - 2).equals(p.get("f"))) {
                fac = e.getAsJsonObject();
            }
        }
        JsonObject route = null;
        if (fac != null) for (JsonElement e : fac.getAsJsonArray("bus_routes")) if (str(e.getAsJsonObject(), "id").equals(p.get("r"))) route = e.getAsJsonObject();
        boolean codeOk = fac != null && str(fac, "system_code").equals(p.get("u"));
        switch (call) {
            case "get_routes.php": {
                if (fac == null || !codeOk) return json(messageList(fac == null ? "施設が見つかりません" : "システム利用コードが正しくありません"));
                List<Object> out = new ArrayList<>();
                for (JsonElement e : fac.getAsJsonArray("bus_routes")) {
                    JsonObject rt = e.getAsJsonObject().deepCopy();
                    rt.remove("stops");
                    rt.addProperty("status", ended(e.getAsJsonObject()) ? "運行終了" : "運行中");
                    out.add(rt);
                }
                return json(out);
            }
            case "get_bus_stops.php":
                if (fac == null || !codeOk) return json(messageList(fac == null ? "施設が見つかりません" : "システム利用コードが正しくありません"));
                if (route == null) return json(messageList("運行系統が見つかりません"));
                return json(route.getAsJsonArray("stops"));
            case "get_location.php": {
                Map<String, Object> r = new LinkedHashMap<>();
                if (fac == null) {
                    r.put("message", "施設が見つかりません");
                    r.put("close_button", "t");
                    return json(r);
                }
                if (route == null || !str(route, "locator_id").equals(p.get("l"))) {
                    r.put("message", "運行系統が見つかりません");
                    return json(r);
                }
                String[] notice = busNotices.get(str(route, "id"));
                if (notice != null) {
                    r.put("message", notice[0]);
                    if (notice[1] != null) r.put("close_button", notice[1]);
                    return json(r);
                }
                if (route.has("relation_key")) {
                    r.put("public_bus", "t");
                    r.put("status", ended(route) ? "運行終了" : "運行中");
                    return json(r);
                }
                JsonArray stops = route.getAsJsonArray("stops");
                JsonObject stop = advance("route:" + str(route, "id"), stops).getAsJsonObject();
                return json(location(r, stop.get("latitude"), stop.get("longitude"), stop.get("number"), ended(route) || endedRoutes.contains(str(route, "id"))));
            }
            default:
                return new Reply(404, "text/plain", "not found");
        }
    }

    private Reply publicBus(String f, String key) {
        Map<String, Object> r = new LinkedHashMap<>();
        JsonObject pb = findPublicBus(f, key);
        if (pb == null) {
            r.put("message", "路線バスの情報が見つかりません");
            return json(r);
        }
        JsonObject pt = advance("public:" + f + "/" + key, pb.getAsJsonArray("track")).getAsJsonObject();
        return json(location(r, pt.get("lat"), pt.get("lon"), pt.get("stop"), ended("public:" + f + "/" + key, pb.getAsJsonArray("track"))));
    }

    private JsonObject findPublicBus(String f, String key) {
        for (JsonElement e : data.getAsJsonArray("public_buses")) {
            JsonObject pb = e.getAsJsonObject();
            if (str(pb, "facility_id").equals(f) && str(pb, "key").equals(key)) return pb;
        }
        return null;
    }

    /** One more get_location call on a bus: the point it is at now (the last one stays). */
    private JsonElement advance(String bus, JsonArray points) {
        Integer n = busCalls.get(bus);
        n = n == null ? 1 : n + 1;
        busCalls.put(bus, n);
        return points.get(Math.min(n, points.size()) - 1);
    }

    /** A route's bus (or its public bus) has ended once it has been reported at its last point. */
    private boolean ended(JsonObject route) {
        if (!route.has("relation_key")) return ended("route:" + str(route, "id"), route.getAsJsonArray("stops"));
        String f = str(route, "relation_facility_id"), key = str(route, "relation_key");
        JsonObject pb = findPublicBus(f, key);
        return pb != null && ended("public:" + f + "/" + key, pb.getAsJsonArray("track"));
    }

    private boolean ended(String bus, JsonArray points) {
        Integer n = busCalls.get(bus);
        return n != null && n >= points.size();
    }

    private static Map<String, Object> location(Map<String, Object> r, JsonElement lat, JsonElement lon, JsonElement stop, boolean ended) {
        r.put("lat", lat.getAsDouble());
        r.put("lon", lon.getAsDouble());
        r.put("modified", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        r.put("current_bus_stop", stop.getAsInt());
        r.put("status", ended ? "運行終了" : "運行中");
        return r;
    }

    private static List<Object> messageList(String message) {
        return Collections.<Object>singletonList(Collections.singletonMap("message", message));
    }

    // ---- helpers ----
    private JsonObject facility(String key) {
        for (JsonElement e : data.getAsJsonArray("facilities")) if (str(e.getAsJsonObject(), "facility_key").equals(key)) return e.getAsJsonObject();
        return null;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) { return o.has(name) && o.get(name).getAsBoolean(); }

    private static List<String> list(JsonObject o, String name) {
        List<String> out = new ArrayList<>();
        if (o.has(name)) for (JsonElement e : o.getAsJsonArray(name)) out.add(e.getAsString());
        return out;
    }

    private static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String sha1Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (isEmpty(raw)) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i < 0) continue;
            m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
