// Stand-in for the service's servers, which can't be had here: api.service.example and its mirrors
// service.example and www.service.example, chat.example, vendor.example, and the public addresses the
// connection checks call (api.ipify.org, ipv4.icanhazip.com, 1.0.0.1, yandex.ru). An HTTP CONNECT proxy
// on loopback leads to one HTTPS server that answers for all of them from data.json.
// Run from the repository root:
//   java -cp json-20250517.jar stubs/server/ServiceStub.java <keystore.p12> <storepass> <proxyPort> <stateDir>
// <stateDir> gets registrations.json and reports/<id>.json, rewritten on every change.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub {
    record Reply(int status, String type, byte[] body) {}

    static final Path DIR = Path.of("stubs", "server");
    static final Set<String> API = Set.of("api.service.example", "service.example", "www.service.example");
    static final Set<String> HOSTS = Set.of("api.service.example", "service.example", "www.service.example", "chat.example",
        "vendor.example", "api.ipify.org", "ipv4.icanhazip.com", "yandex.ru", "1.0.0.1");
    static final String COOKIE = "__Host-calderia_user";
    static final String UUID = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    // An unknown path gets a plain-text page, as an ordinary web server answers it.
    static final Reply NOT_FOUND = new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    static final SecureRandom random = new SecureRandom();

    static JSONObject data;
    static Path state;
    static InetAddress loopback;
    static final Map<String, JSONObject> accounts = new HashMap<>(); // personal code -> account
    static final JSONObject registrations = new JSONObject(); // installationId -> registration
    static final Set<String> cabinetTokens = ConcurrentHashMap.newKeySet(); // one-time dashboard tokens
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // chat cookie value -> account id
    static final Map<Integer, String> callers = new ConcurrentHashMap<>(); // proxy's port to the server -> caller's address

    public static void main(String[] args) throws Exception {
        // Ends with the build that started it, however that build ends.
        ProcessHandle.current().parent().ifPresent(parent -> parent.onExit().thenRun(() -> System.exit(0)));
        data = new JSONObject(Files.readString(DIR.resolve("data.json")));
        JSONArray list = data.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) accounts.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        state = Path.of(args[3]);
        Files.createDirectories(state.resolve("reports"));
        saveRegistrations();
        loopback = InetAddress.getByName("127.0.0.1");

        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", ServiceStub::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[2]), 50, loopback);
        System.out.println("ready: proxy 127.0.0.1:" + proxy.getLocalPort() + ", https 127.0.0.1:" + https.getAddress().getPort());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, https.getAddress().getPort())).start();
        }
    }

    // One CONNECT: 200 and bytes piped both ways to the HTTPS server for a known host on 443, else 403.
    static void tunnel(Socket client, int port) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String[] request = readHead(in).split("\r\n", 2)[0].split(" ");
            String target = request.length == 3 && request[0].equals("CONNECT") ? request[1] : "";
            if (!target.endsWith(":443") || !HOSTS.contains(target.substring(0, target.length() - 4))) {
                System.out.println("CONNECT " + target + " 403");
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(loopback, port)) {
                callers.put(server.getLocalPort(), client.getInetAddress().getHostAddress());
                try {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    new Thread(() -> {
                        try { in.transferTo(server.getOutputStream()); server.shutdownOutput(); } catch (IOException ignored) { }
                    }).start();
                    server.getInputStream().transferTo(out);
                } finally {
                    callers.remove(server.getLocalPort());
                }
            }
        } catch (IOException ignored) { }
    }

    // The request line and headers, read byte by byte so nothing after them is consumed.
    static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 8192 && !head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) break;
            head.append((char) b);
        }
        return head.toString();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Reply reply;
            try {
                reply = route(ex, host, method, path, body);
            } catch (JSONException e) {
                reply = error(400, "BAD_REQUEST");
            } catch (Exception e) {
                e.printStackTrace();
                reply = error(500, "INTERNAL");
            }
            System.out.println(method + " " + host + path + " " + reply.status());
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        } finally {
            ex.close();
        }
    }

    static Reply route(HttpExchange ex, String host, String method, String path, byte[] body) throws Exception {
        // The caller is the address that connected to the proxy, not the proxy's own connection.
        String caller = callers.getOrDefault(ex.getRemoteAddress().getPort(), ex.getRemoteAddress().getAddress().getHostAddress());
        String get = method.equals("GET") ? path : "";
        switch (host) {
            // Only the path is matched, so any query is ignored. The public api.ipify.org answers
            // ?format=json with JSON, but here every GET of / gives the bare address as text. That
            // address is the one that reached the loopback proxy, not a public one.
            case "api.ipify.org": return get.equals("/") ? text(caller) : NOT_FOUND;
            case "ipv4.icanhazip.com": return get.equals("/") ? text(caller + "\n") : NOT_FOUND;
            case "1.0.0.1": return get.equals("/cdn-cgi/trace") ? text("fl=stub\nh=1.0.0.1\nip=" + caller + "\nts="
                + System.currentTimeMillis() / 1000 + "\nvisit_scheme=https\n") : NOT_FOUND;
            case "yandex.ru": return get.equals("/") ? html(200, "Яндекс", "Поиск") : NOT_FOUND;
            case "vendor.example": return vendor(get);
            case "chat.example": return chat(ex, method, path, body);
            default: return API.contains(host) ? api(ex, method, path, body) : NOT_FOUND;
        }
    }

    static Reply api(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("GET") && path.equals("/ru/cabinet/")) {
            String query = ex.getRequestURI().getRawQuery();
            if (query == null) return html(200, "Личный кабинет", "Войдите, чтобы открыть кабинет.");
            if (!query.startsWith("token=") || !cabinetTokens.remove(query.substring(6))) {
                return html(403, "Личный кабинет", "Ссылка недействительна или уже использована.");
            }
            return html(200, "Личный кабинет", "Вы вошли в личный кабинет.");
        }
        if (!path.startsWith("/v1/")) return NOT_FOUND;
        JSONObject account = accounts.get(bearer(ex));
        if (account == null) return error(401, "UNAUTHORIZED");
        if (account.optBoolean("revoked")) return error(403, "DEVICE_REVOKED");
        String id = account.getString("id");
        JSONObject own = new JSONObject().put("id", id);
        switch (method + " " + path) {
            case "GET /v1/account":
                return json(200, new JSONObject().put("account", own));
            case "GET /v1/profile":
                return json(200, new JSONObject().put("account", own).put("nodes", data.getJSONArray("nodes")));
            case "POST /v1/ai/push/register": {
                JSONObject request = object(body);
                String installation = request.optString("installationId");
                boolean enabled = request.getBoolean("enabled");
                if (installation.isEmpty() || enabled && request.optString("token").isEmpty()) return error(400, "BAD_REQUEST");
                synchronized (registrations) {
                    registrations.put(installation, new JSONObject().put("accountId", id).put("platform", request.opt("platform"))
                        .put("enabled", enabled).put("token", request.opt("token")).put("locale", request.opt("locale")));
                    saveRegistrations();
                }
                return json(200, new JSONObject().put("ok", true));
            }
            case "POST /v1/diagnostics": {
                object(body);
                String report = HexFormat.of().withUpperCase().formatHex(randomBytes(4));
                write(state.resolve("reports").resolve(report + ".json"), body);
                return json(200, new JSONObject().put("id", report));
            }
            case "POST /v1/cabinet/link": {
                JSONObject request = object(body);
                if (!request.optString("accountId").equals(id)) return error(403, "ACCOUNT_MISMATCH");
                String section = request.getString("section");
                if (!section.matches("[a-z0-9-]+")) return error(400, "BAD_REQUEST");
                String token = token();
                cabinetTokens.add(token);
                return json(200, new JSONObject().put("url", "https://service.example/ru/cabinet/?token=" + token + "#" + section));
            }
            default:
                return NOT_FOUND;
        }
    }

    static Reply chat(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        if (method.equals("POST") && path.equals("/customer-api/login")) {
            JSONObject account = accounts.get(object(body).optString("code"));
            if (account == null) return error(401, "UNAUTHORIZED");
            if (account.optBoolean("revoked")) return error(403, "DEVICE_REVOKED");
            String session = token();
            sessions.put(session, account.getString("id"));
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly; SameSite=Strict");
            return json(200, new JSONObject().put("account", new JSONObject().put("id", account.getString("id"))));
        }
        if (!method.equals("GET")) return NOT_FOUND;
        if (path.equals("/customer-api/ai/status/")) {
            JSONObject account = accounts.get(bearer(ex));
            if (account == null) return error(401, "UNAUTHORIZED");
            if (account.optBoolean("revoked")) return error(403, "DEVICE_REVOKED");
            return json(200, new JSONObject().put("accessAllowed", account.optBoolean("ai")).put("available", true));
        }
        if (path.matches("/customer-api/ai/jobs/" + UUID + "/image")) {
            return session(ex) == null ? error(401, "UNAUTHORIZED") : new Reply(200, "image/png", png(path));
        }
        if (path.matches("/(ru|en|kk|ka|hy)/assistant/")) return html(200, "AI-чат", "Чат " + path.substring(1, 3));
        return NOT_FOUND;
    }

    static Reply vendor(String get) throws IOException {
        JSONObject release = data.getJSONObject("release");
        String version = release.getString("version");
        String location = "/releases/android/" + version + "/Client-android-arm64.apk";
        byte[] file = Files.readAllBytes(DIR.resolve(release.getString("file")));
        if (get.equals("/updates/android.json")) {
            String sha256 = HexFormat.of().formatHex(sha256(file));
            return json(200, new JSONObject().put("version", version).put("versionCode", release.getInt("versionCode"))
                .put("size", file.length).put("sha256", sha256).put("url", "https://vendor.example" + location));
        }
        return get.equals(location) ? new Reply(200, "application/vnd.android.package-archive", file) : NOT_FOUND;
    }

    static String bearer(HttpExchange ex) {
        String value = ex.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : "";
    }

    // The account id of the chat session named by the request's cookie, or null.
    static String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(COOKIE) && sessions.containsKey(parts[1])) return sessions.get(parts[1]);
            }
        }
        return null;
    }

    // A small PNG whose colour comes from the job's id.
    static byte[] png(String path) throws IOException {
        byte[] hash = sha256(path.getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, new Color((hash[0] & 255) * x / 64, (hash[1] & 255) * y / 64, hash[2] & 255).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JSONObject object(byte[] body) { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }

    static Reply json(int status, JSONObject value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String code) { return json(status, new JSONObject().put("error", code)); }

    static Reply text(String value) { return new Reply(200, "text/plain; charset=utf-8", value.getBytes(StandardCharsets.UTF_8)); }

    static Reply html(int status, String title, String text) {
        String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>" + text + "</p></body></html>";
        return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] randomBytes(int count) { byte[] bytes = new byte[count]; random.nextBytes(bytes); return bytes; }

    static String token() { return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(24)); }

    static byte[] sha256(byte[] bytes) {
        try { return MessageDigest.getInstance("SHA-256").digest(bytes); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static void saveRegistrations() throws IOException {
        synchronized (registrations) { write(state.resolve("registrations.json"), registrations.toString(2).getBytes(StandardCharsets.UTF_8)); }
    }

    // Written beside the target and moved over it, so a reader never sees half a file.
    static void write(Path file, byte[] bytes) throws IOException {
        Path pending = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(pending, bytes);
        Files.move(pending, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
