/*
 * Stand-in for the game's server (the real one is not rebuilt). A plain HTTP server on this machine that answers
 * the endpoints the app calls through MobApi/HttpApi, keeping accounts, heroes, diaries, friends and messages in
 * memory and answering from what it was sent. The app reaches it through AppConfig's host setting
 * (system property "dalvalio.host", e.g. "localhost:8080"). Start it alone with: java standin.GameServer [port]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.achievements.AppConfig;

public class GameServer {
    final ServerSocket socket;
    final ExecutorService workers = Executors.newFixedThreadPool(4);
    final PrivateKey key;
    final SecureRandom random = new SecureRandom();
    /** Accounts by lower-cased god name. */
    public final Map<String, World.Account> accounts = new ConcurrentHashMap<>();
    final Map<String, World.Account> sessions = new ConcurrentHashMap<>();
    final Map<String, World.Account> loginTokens = new ConcurrentHashMap<>();
    /** Captcha challenges: id -> expected answer, and the account that waits for it. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    final Map<String, World.Account> captchaWaiting = new ConcurrentHashMap<>();
    final World world = new World(this);
    /** The app's latest version (its versionCode) and its package file, served at /download/ (Menu). */
    public int appVersion;
    public byte[] appFile;

    public GameServer(int port) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("rsa_private_key.b64")) {
            byte[] pkcs8 = Base64.getDecoder().decode(new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim());
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            throw new IOException("no stand-in key", e);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on the given port (0 = a free one). */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        Thread accept = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    // a connection can still be taken while the socket closes: a stopped server closes it unanswered
                    Socket client = server.socket.accept();
                    try {
                        server.workers.execute(() -> server.serve(client));
                    } catch (RejectedExecutionException stopped) {
                        client.close();
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "stand-in game server");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The host setting that points the app at this server. */
    public String host() {
        return "localhost:" + port();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        workers.shutdown();
    }

    /** Forgets every session and login token, as a server restart would. */
    public void dropSessions() {
        sessions.clear();
        loginTokens.clear();
    }

    public World.Account account(String godName) {
        return accounts.get(godName.toLowerCase());
    }

    public static void main(String[] args) throws IOException {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in game server on " + server.host());
    }

    /** One request as the handlers see it. */
    public static class Request {
        public String method, path;
        public final Map<String, String> query = new HashMap<>(), form = new LinkedHashMap<>();
        public Object json;
        public World.Account account;
        String session;

        public JSONObject obj() {
            return json instanceof JSONObject ? (JSONObject) json : new JSONObject();
        }

        public JSONArray arr() {
            return json instanceof JSONArray ? (JSONArray) json : new JSONArray();
        }
    }

    /** One HTTP/1.1 exchange. Written by hand so that header names go out as written (HttpApi reads "set-cookie"). */
    void serve(Socket client) {
        try (Socket c = client) {
            if (socket.isClosed()) {
                return;
            }
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Request r = new Request();
            r.method = line[0];
            String uri = line[1];
            r.path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
            parseForm(uri.contains("?") ? uri.substring(uri.indexOf('?') + 1) : null, r.query);
            parseForm(new String(body, StandardCharsets.UTF_8), r.form);
            String cookies = headers.get("cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(AppConfig.password)) {
                        r.session = kv[1];
                        r.account = sessions.get(kv[1]);
                    }
                }
            }
            respond(c.getOutputStream(), r);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
            if (ch != '\r') {
                b.write(ch);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    void respond(OutputStream out, Request r) throws IOException {
        Object reply;
        String setCookie = null;
        try {
            String json = r.form.get("json");
            if (json != null && !r.path.startsWith("/login/") && !r.path.equals("/mob/change_password")) {
                r.json = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
            }
            if (r.path.startsWith("/login/")) {
                reply = login(r);
                Push.atLogin(this, r, reply);
                if (reply instanceof JSONObject && ((JSONObject) reply).has("_session")) {
                    setCookie = AppConfig.password + "=" + ((JSONObject) reply).remove("_session") + "; Path=/";
                }
            } else if (r.path.startsWith("/gods/wg_api")) {
                reply = world.widget(r);
            } else if (r.path.startsWith("/download/")) {
                reply = Menu.download(this, r);
            } else if (r.account == null && r.path.equals("/mob/notify_c2dm")) {
                reply = Push.handle(world, r);
            } else if (r.account == null) {
                reply = new JSONObject().put("status", "session_expired");
            } else {
                reply = world.handle(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = null;
        }
        String type = reply instanceof byte[] ? "application/octet-stream" : reply instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
        byte[] body = reply == null ? "not found".getBytes(StandardCharsets.UTF_8)
                : reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(reply == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("content-type: ").append(type).append("\r\ncontent-length: ").append(body.length).append("\r\nconnection: close\r\n");
        if (setCookie != null) {
            head.append("set-cookie: ").append(setCookie).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Decrypts a field that the app encrypted with AppConfig.region's public key. */
    JSONObject decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new JSONObject(new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8));
    }

    String newToken() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    static JSONObject status(String status, String description) throws JSONException {
        JSONObject o = new JSONObject().put("status", status);
        return description == null ? o : o.put("description", description).put("desc", description);
    }

    /** The login family: /login/... */
    Object login(Request r) throws Exception {
        switch (r.path) {
            case "/login/check_user_name_mob": {
                String name = decrypt(r.form.get("json")).optString("god_name").trim();
                return checkName(name, accounts.containsKey(name.toLowerCase()), "god");
            }
            case "/login/check_hero_name_mob": {
                String name = decrypt(r.form.get("json")).optString("hero_name").trim();
                boolean taken = false;
                for (World.Account a : accounts.values()) {
                    taken |= a.heroName.equalsIgnoreCase(name);
                }
                return checkName(name, taken, "hero");
            }
            case "/login/register_mob": {
                JSONObject json = new JSONObject(r.form.get("json"));
                JSONObject cred = decrypt(json.getString("credentials"));
                String god = cred.optString("god_name").trim(), hero = json.optString("hero_name").trim();
                JSONObject check = checkName(god, accounts.containsKey(god.toLowerCase()), "god");
                if (!check.getString("status").equals("success")) {
                    return check;
                }
                if (cred.optString("password").length() < 4) {
                    return status("error", "The password is too short.");
                }
                for (World.Account a : accounts.values()) {
                    if (a.heroName.equalsIgnoreCase(hero)) {
                        return status("error", "This hero name is taken.");
                    }
                }
                World.Account a = register(god, cred.optString("password"), hero, json.optString("god_gender", "male"),
                        json.optString("hero_gender", "male"), json.optString("email", ""));
                return signIn(a).put("ts", json.optString("ts").equals("1") ? 1 : 0);
            }
            case "/login/login_mob": {
                JSONObject cred = decrypt(r.form.get("json"));
                World.Account a = account(cred.optString("name").trim());
                if (a == null || !a.password.equals(cred.optString("password"))) {
                    if (a != null) {
                        a.failedLogins++;
                    }
                    return status("login_error", "Wrong god name or password.");
                }
                JSONObject reply = signIn(a);
                if ("1".equals(r.form.get("cp")) && a.failedLogins >= 3) {
                    // too many failed tries: this session works only after the captcha is solved
                    String c = newToken();
                    captchas.put(c, String.valueOf(1000 + random.nextInt(9000)));
                    captchaWaiting.put(c, a);
                    sessions.remove(reply.getString("_session"));
                    a.pendingSession = reply.getString("_session");
                    reply.put("cpc", c);
                }
                return reply;
            }
            case "/login/login_t": {
                JSONObject cred = decrypt(r.form.get("json"));
                World.Account a = loginTokens.get(cred.optString("t"));
                if (a == null || !a.god.equalsIgnoreCase(cred.optString("u"))) {
                    return status("delete_token", "Please log in again.");
                }
                return signIn(a);
            }
            case "/login/logout_mob": {
                if (r.account != null) {
                    sessions.remove(r.session);
                    r.account.pushIds.clear();
                }
                loginTokens.remove(r.form.getOrDefault("t", ""));
                return status("success", null);
            }
            case "/login/cp_image": {
                String answer = captchas.get(new JSONObject(r.form.get("json")).optString("c"));
                return answer == null ? status("error", "No such challenge.")
                        : status("success", null).put("img", Captcha.png(answer));
            }
            case "/login/cp_verify": {
                JSONObject json = new JSONObject(r.form.get("json"));
                String c = json.optString("c"), answer = captchas.get(c);
                if (answer != null && answer.equals(json.optString("r").trim())) {
                    captchas.remove(c);
                    World.Account a = captchaWaiting.remove(c);
                    a.failedLogins = 0;
                    sessions.put(a.pendingSession, a);
                    return status("success", null);
                }
                if (answer != null) {
                    // a wrong answer gets a new challenge
                    String next = newToken();
                    captchas.put(next, String.valueOf(1000 + random.nextInt(9000)));
                    captchaWaiting.put(next, captchaWaiting.remove(c));
                    captchas.remove(c);
                    return status("error", "Wrong answer.").put("c", next);
                }
                return status("error", "No such challenge.");
            }
            case "/login/prx_ping":
                return "success";
            case "/login/search_list":
                return status("success", null).put("list", new JSONArray(accounts.keySet()));
            default:
                return null;
        }
    }

    JSONObject checkName(String name, boolean taken, String what) throws JSONException {
        if (name.length() < 3) {
            return status("error", "The " + what + " name is too short.");
        }
        if (!name.matches("[\\p{L}0-9 \\-]+")) {
            return status("error", "The " + what + " name may hold only letters, digits, spaces and dashes.");
        }
        if (taken) {
            return status("error", "This " + what + " name is taken.");
        }
        return status("success", null);
    }

    /** Creates an account with its hero, as registration does. Also used by tests to seed a second player. */
    public World.Account register(String god, String password, String hero, String godGender, String heroGender, String email) {
        World.Account a = world.newAccount(god, password, hero, godGender, heroGender, email);
        accounts.put(god.toLowerCase(), a);
        return a;
    }

    JSONObject signIn(World.Account a) throws JSONException {
        String session = newToken(), token = newToken();
        sessions.put(session, a);
        loginTokens.put(token, a);
        return status("success", null).put("_session", session).put("t", token)
                .put("hg", a.heroGender.startsWith("f") ? "f" : "m").put("wg", a.widgetKey).put("a_v", appVersion);
    }
}
