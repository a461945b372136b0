/*
 * Stand-in for the app's backend (https://www.appserver.example, the Twitter sign-in callback host
 * tripapp.example, and the crash-report path of Api.ERROR_STACKTRACE_HANDLER). It is not the real
 * service: it is written from what the app sends and reads, runs on
 * 127.0.0.1 over plain HTTP, keeps its state in memory and starts from seed.json beside it.
 * The app is pointed at it by the Java system property renratix.backend = baseUrl().
 *
 *   StandInServer server = StandInServer.start(0);   // 0 = a free port
 *   System.setProperty("renratix.backend", server.baseUrl());
 *   ... server.state() ...; server.setMinimumVersion(171); server.stop();
 *
 * Alone: java -cp <test classes + android-all jar> com.renratix.standin.StandInServer [port] [seed.json]
 */
package com.renratix.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** The system property that points the app at a backend (read by data/AsyncRestClient). */
    public static final String BACKEND_PROPERTY = "renratix.backend";
    /** Path of Api.ERROR_STACKTRACE_HANDLER, kept by this server (see crashReports in the store). */
    public static final String CRASH_PATH = "dev/errors:importAndroid";

    /** 1x1 grey PNG answered for every image URL that holds no upload. */
    static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final ExecutorService executor;
    private final Store store;
    private final String baseUrl;
    private volatile int minimumVersion = 0;
    private volatile boolean maintenance = false;
    private volatile int pageSize = 6;

    private StandInServer(int port, String seedText) throws IOException , JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        store = new Store(baseUrl, seedText);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 at {@code port} (0 = a free port) with the seed shipped beside this class. */
    public static StandInServer start(int port) {
        return start(port, null);
    }

    /** Same, with the seed read from {@code seedPath} when it is not null. */
    public static StandInServer start(int port, String seedPath) {
        try {
            return new StandInServer(port, readSeed(seedPath));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in backend could not start", e);
        }
    }

    private static String readSeed(String seedPath) throws IOException  {
        if (seedPath != null) return Files.readString(Paths.get(seedPath));
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path beside = Paths.get("stubs/server/com/renratix/standin/seed.json");
        return Files.readString(beside);
    }

    /** "http://127.0.0.1:PORT/", the value to give to the renratix.backend property. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The in-memory state; lock it (synchronized (server.state()) {...}) while requests may run. */
    public Store state() {
        return store;
    }

    /** Responses carry __deprecated:true when X-App-Version is below this; 0 (default) = never. */
    public void setMinimumVersion(int version) {
        minimumVersion = version;
    }

    /** When true every response is {"__isMaintenance":true}. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    /** Page size of exploration, liked trips and notifications (default 6). */
    public void setPageSize(int size) {
        pageSize = size;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port, args.length > 1 ? args[1] : null);
        String min = System.getProperty("standin.minVersion");
        if (min != null) server.setMinimumVersion(Integer.parseInt(min));
        System.out.println("Stand-in backend at " + server.baseUrl() + " (set -D" + BACKEND_PROPERTY + "=" + server.baseUrl() + ")");
    }

    // ================================================================= HTTP plumbing

    /** An uploaded file part of a multipart request. */
    public static final class Upload {
        public String filename, contentType;
        public byte[] data;
    }

    /** A parsed request: path without leading slash, query and body params (repeated keys kept). */
    public static final class Req {
        public String method, path;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final Map<String, Upload> files = new LinkedHashMap<>();
        public Headers headers;
        public Integer user;
        String setCookie;

        public String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        public String p(String k, String def) {
            String v = p(k);
            return v == null ? def : v;
        }

        public boolean has(String k) {
            return params.containsKey(k);
        }

        public int i(String k, int def) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (RuntimeException e) {
                return def;
            }
        }

        public List<String> all(String k) {
            List<String> v = params.get(k);
            return v == null ? Collections.emptyList() : v;
        }

        void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** A raw (non-enveloped) answer. */
    static final class Raw {
        int status = 200;
        String contentType = "text/html; charset=utf-8";
        byte[] body;
        String location;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException  {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        Req r = new Req();
        try {
            parse(ex, r);
            Object res;
            synchronized (store) {
                r.user = sessionUser(ex);
                res = route(r);
                if (res instanceof JSONObject) res = envelope((JSONObject) res, r);
            }
            if (res instanceof Raw) {
                Raw raw = (Raw) res;
                status = raw.status;
                type = raw.contentType;
                body = raw.body;
                if (raw.location != null) ex.getResponseHeaders().add("Location", raw.location);
            } else {
                body = res.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            type = "text/plain; charset=utf-8";
            body = ("stand-in backend error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Integer sessionUser(HttpExchange ex) throws JSONException {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) return null;
        for (String line : cookies) {
            for (String c : line.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("SID") && store.sessions.containsKey(kv[1])) {
                    Integer id = store.sessions.get(kv[1]);
                    if (store.users.containsKey(id)) return id;
                }
            }
        }
        return null;
    }

    static void parse(HttpExchange ex, Req r) throws IOException  {
        r.method = ex.getRequestMethod();
        r.headers = ex.getRequestHeaders();
        String path = ex.getRequestURI().getRawPath();
        path = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        r.path = path.replaceAll("/{2,}", "/").replaceAll("^/", "").replaceAll("/$", "");
        parseForm(ex.getRequestURI().getRawQuery(), r);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = r.headers.getFirst("Content-Type");
        if (body.length == 0) return;
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            parseMultipart(body, ct, r);
        } else if (ct == null || ct.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), r);
        } else {
            r.add("__body", new String(body, StandardCharsets.UTF_8));
        }
    }

    static void parseForm(String s, Req r) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            r.add(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    static void parseMultipart(byte[] body, String contentType, Req r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return;
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(1);
        for (String part : all.split(Pattern.quote(delimiter))) {
            if (part.startsWith("--") || part.isBlank()) continue;
            if (part.startsWith("\r\n")) part = part.substring(2);
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            String name = null, filename = null, type = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition")) {
                    Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    if (n.find()) name = n.group(1);
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type")) {
                    type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name == null) continue;
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            if (filename != null) {
                Upload u = new Upload();
                u.filename = filename;
                u.contentType = type;
                u.data = bytes;
                r.files.put(name, u);
            } else {
                r.add(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** Adds the envelope keys that every answer carries around a JSON answer. */
    private JSONObject envelope(JSONObject res, Req r) throws JSONException {
        if (minimumVersion > 0) {
            try {
                if (Integer.parseInt(r.headers.getFirst("X-App-Version").trim()) < minimumVersion) res.put("__deprecated", true);
            } catch (RuntimeException ignored) {
                // no or unreadable X-App-Version: not a versioned app client
            }
        }
        if (maintenance) return new JSONObject().put("__isMaintenance", true);
        JSONArray unread = new JSONArray();
        JSONArray fresh = new JSONArray();
        if (r.user != null) {
            JSONObject u = store.users.get(r.user);
            JSONObject eUser = new JSONObject().put("id", r.user.intValue());
            if (u.optString("login", null) != null) eUser.put("login", u.getString("login"));
            res.put("__eUser", eUser);
            String last = r.p("__lastEvent");
            for (JSONObject e : store.eventsOf(r.user)) {
                if (!e.optBoolean("read")) unread.put(e.getInt("id"));
                if (last != null && e.getString("date").compareTo(last) > 0) fresh.put(store.event(e));
            }
        }
        res.put("__unreadNotificationsList", unread);
        res.put("__cEvent", fresh);
        return res;
    }

    static JSONObject err(String name, String message, String key) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(new JSONArray().put(name).put(message).put(key)));
    }

    private static Raw html(int status, String text) {
        return new Raw(status, "text/html; charset=utf-8", ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ================================================================= routing

    private static final List<String> TRIP_ACTIONS = List.of("getAnswers", "doLike", "doSubscribe", "likes",
            "subscribers", "subscribers:doInvite", "subscribers:doBlock");

    /** A JSONObject (enveloped) or a Raw answer. A JSONObject without __eUser means "log in first". */
    private Object route(Req r) throws JSONException {
        String p = r.path;
        if (p.endsWith("errors:importAndroid")) return crashReport(r);
        if (p.startsWith("media/") && !p.equals("media/index:put") || p.matches("(?i).*\\.(png|jpe?g|gif|webp)$")) return image(p);
        switch (p) {
            case "user/log:in": return r.has("social") ? socialLogin(r, r.p("social"), r.p("access_token")) : classicLogin(r);
            case "user/signUp:create": return signUp(r);
            case "user/signUp:createSocial": return socialSignUp(r, r.p("social", "facebook"), r.p("access_token"));
            case "user/google:login": return socialLogin(r, "google", r.p("code"));
            case "user/google:signup": return socialSignUp(r, "google", r.p("code"));
            case "s/twitter/login": return twitterStart(r, "login");
            case "s/twitter/signup": return twitterStart(r, "signup");
            case "s/twitter/authorize": return twitterAuthorize(r);
            case "s/twitter/callback": return twitterCallback(r);
            case "user/log:out": return logout(r);
            case "user/forgotten:do": return forgotten(r);
            case "legal/tos": return new JSONObject().put("content", "<html><body><h1>Terms of use</h1><p>Stand-in terms: be kind to other travellers.</p></body></html>");
            case "identity/mobile": return identityMobile(r);
            case "place/weather:forecast": return weather(r);
            case "notification/push:register": return pushRegister(r);
            case "": return html(200, "<h1>RenraTix stand-in backend</h1>");
            default:
                break;
        }
        if (r.user == null) {
            // Not connected: an enveloped object without __eUser, which makes the app log out.
            if (store.tripByRealUrl(p) != null || p.contains("/") && TRIP_ACTIONS.contains(p.substring(p.lastIndexOf('/') + 1))
                    || p.matches("(user|identity|paper|journey|search|notification|media|place)/.*")) return new JSONObject();
        }
        switch (p) {
            case "user/update:doPassword": return changePassword(r);
            case "user/update:email": return getEmail(r);
            case "user/update:doEmail": return changeEmail(r);
            case "identity/create:create": return identityCreate(r);
            case "identity/m/index": return profile(r);
            case "identity/m/:like": return likedPage(r);
            case "identity/update:doIdentity": return updateIdentity(r);
            case "paper/m/index:trips": return ownTrips(r);
            case "paper/open:doCreate": return createTrip(r);
            case "paper/open:doUpdate": return updateTrip(r);
            case "paper/trip:doDelete": return deleteTrip(r);
            case "paper/trip:doUnDelete": return restoreTrip(r);
            case "paper/publish:doTrip": return publishTrip(r);
            case "paper/push:doCreate": return savePush(r, true);
            case "paper/push:doUpdate": return savePush(r, false);
            case "paper/push:doDelete": return deletePush(r);
            case "paper/answer:doCreate": return createAnswer(r);
            case "paper/answer:doDelete": return deleteAnswer(r);
            case "paper/feedback:doCreate": return createFeedback(r);
            case "paper/feedback:doDelete": return deleteFeedback(r);
            case "paper/m/exploration:last": return exploration(r);
            case "search/m/do": return search(r);
            case "notification/:get": return notifications(r);
            case "notification/:readAll": return readAll(r);
            case "notification/:doClick": return click(r);
            case "notification/push:parameter": return new JSONObject().put("parameters", me(r).getJSONObject("pushParameters"));
            case "notification/push:doParameter": return savePushParameters(r);
            case "media/index:put": return mediaPut(r);
            case "place/m/get:countriesPlace": return new JSONObject().put("countries", idNames(store.countries.values()));
            case "place/m/get:countriesCrossroad": return new JSONObject().put("countries", idNames(store.crossroads.values()));
            case "place/search": return placeSearch(r);
            case "journey/m": return journeys(r);
            case "journey/update:do": return updateJourney(r);
            case "journey/update:doDelete": return deleteJourney(r);
            case "journey/update:addDay": return addDay(r, -1);
            case "journey/day/update:doReplace": return addDay(r, r.i("day", -1));
            case "journey/day/update:doDelete": return deleteDay(r);
            case "journey/card/create:do": return createCard(r);
            case "journey/card/update:do": return updateCard(r);
            case "journey/card/update:doMove": return moveCard(r);
            case "journey/card/update:doDelete": return deleteCard(r);
            default:
                break;
        }
        // {realUrl} routes: <login>/<slug> and <login>/<slug>/<action>
        JSONObject trip = store.tripByRealUrl(p);
        if (trip != null) return readTrip(r, trip);
        int slash = p.lastIndexOf('/');
        if (slash > 0 && TRIP_ACTIONS.contains(p.substring(slash + 1))) {
            trip = store.tripByRealUrl(p.substring(0, slash));
            if (trip == null) return err("publication", "This trip does not exist", "trip.unknown");
            switch (p.substring(slash + 1)) {
                case "getAnswers": return getAnswers(r, trip);
                case "doLike": return like(r, trip);
                case "doSubscribe": return subscribe(r, trip);
                case "likes": return likers(r, trip);
                case "subscribers": return subscribers(r, trip);
                case "subscribers:doInvite": return invite(r, trip);
                default: return block(r, trip);
            }
        }
        JSONObject u = store.userByLogin(p.contains("/") ? p.substring(0, p.indexOf('/')) : p);
        if (u != null) return html(200, "<h1>" + u.getString("login") + "</h1>");
        return html(404, "Not found: /" + p);
    }

    private JSONObject me(Req r) throws JSONException {
        return store.users.get(r.user);
    }

    private static JSONArray idNames(Iterable<JSONObject> items) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")));
        return a;
    }

    private static <T> List<T> page(List<T> all, int offset, int size) {
        if (offset < 0) offset = 0;
        if (offset >= all.size()) return Collections.emptyList();
        return all.subList(offset, Math.min(all.size(), offset + size));
    }

    // ================================================================= user / login

    private JSONObject startSession(Req r, JSONObject u) throws JSONException {
        String sid = randomHex(16);
        store.sessions.put(sid, u.getInt("id"));
        r.user = u.getInt("id");
        String remember = r.p("remember", "");
        r.setCookie = "SID=" + sid + "; Path=/; HttpOnly" + (remember.equals("true") || remember.equals("1") ? "; Max-Age=2592000" : "");
        return new JSONObject().put("success", true);
    }

    private JSONObject newUser(String email, String password) throws JSONException {
        JSONObject u = new JSONObject();
        u.put("id", store.newId());
        if (email != null) u.put("email", email);
        if (password != null) u.put("password", password);
        u.put("emailVerified", false);
        u.put("license", "license-copyright");
        u.put("countries", new JSONArray()).put("places", new JSONArray()).put("pushTokens", new JSONArray());
        u.put("pushParameters", new JSONObject().put("reader", true).put("author", true).put("stats", true).put("audience", true));
        u.put("social", new JSONObject());
        u.put("createdAt", Store.now());
        store.users.put(u.getInt("id"), u);
        return u;
    }

    private JSONObject classicLogin(Req r) throws JSONException {
        JSONObject u = store.userByLogin(r.p("login"));
        if (u == null || !u.has("password")) return err("login", "No account uses this email", "user.login.unknown");
        if (!u.getString("password").equals(r.p("password"))) return err("password", "Wrong password", "user.password.invalid");
        return startSession(r, u);
    }

    private JSONObject socialLogin(Req r, String network, String token) throws JSONException {
        JSONObject u = store.userBySocial(network, token);
        if (u == null) return err("social", "No account is linked to this " + network + " account", "user.social.unknown");
        return startSession(r, u);
    }

    private JSONObject socialSignUp(Req r, String network, String token) throws JSONException {
        if (token == null || token.isEmpty()) return err("social", "The " + network + " sign-in failed", "user.social.invalid");
        if (store.userBySocial(network, token) != null) return err("social", "This " + network + " account already has an account", "user.social.exists");
        JSONObject u = newUser(null, null);
        u.getJSONObject("social").put(network, token);
        return startSession(r, u);
    }

    private JSONObject signUp(Req r) throws JSONException {
        String email = r.p("email", "").trim(), password = r.p("password", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("email", "This email is not valid", "user.email.invalid");
        if (store.userByLogin(email) != null) return err("email", "This email is already used", "user.email.used");
        if (password.length() < store.conf.getInt("passwordSizeMin")) return err("password", "The password is too short", "user.password.short");
        if (!password.equals(r.p("passwordBis"))) return err("passwordBis", "The passwords differ", "user.password.different");
        return startSession(r, newUser(email, password));
    }

    private JSONObject twitterStart(Req r, String mode) throws JSONException {
        String token = randomHex(8);
        store.twitterTokens.put(token, mode);
        return new JSONObject().put("redirectionUrl", baseUrl + "s/twitter/authorize?oauth_token=" + token);
    }

    /** The page the WebView opens: redirects at once to the callback on tripapp.example. */
    private Raw twitterAuthorize(Req r) throws JSONException {
        String token = r.p("oauth_token", "");
        String verifier;
        if ("signup".equals(store.twitterTokens.get(token))) {
            verifier = "tw-" + randomHex(4);
        } else {
            JSONObject u = r.p("user") != null ? store.userByLogin(r.p("user")) : null;
            // Twitter's own authorize page makes the user sign in and approve the app before
            // redirecting, and it issues its own one-off verifier. This page asks nothing. For a
            // sign-up the verifier is fresh, so twitterCallback creates a new account. Otherwise
            // the verifier is the stored twitter value of the user named by the user param, else
            // of the first user in store iteration order who has one, else "none". socialLogin
            // matches that value back to the account.
            if (u == null) for (JSONObject x : store.users.values()) if (u == null && x.getJSONObject("social").has("twitter")) u = x;
            verifier = u == null ? "none" : u.getJSONObject("social").optString("twitter", "none");
        }
        String target = "https://tripapp.example/s/twitter/callback?oauth_token=" + token + "&oauth_verifier=" + verifier;
        // The 302 with a Location header sends the WebView to the callback at once, where Twitter
        // would first show its consent page; the body link only serves clients that do not follow
        // the redirect.
        Raw raw = html(302, "<a href=\"" + target + "\">Continue</a>");
        raw.location = target;
        return raw;
    }

    private JSONObject twitterCallback(Req r) throws JSONException {
        String mode = store.twitterTokens.remove(r.p("oauth_token", ""));
        if (mode == null) return err("twitter", "This Twitter sign-in has expired", "user.twitter.expired");
        String verifier = r.p("oauth_verifier", "");
        return mode.equals("signup") ? socialSignUp(r, "twitter", verifier) : socialLogin(r, "twitter", verifier);
    }

    private JSONObject logout(Req r) throws JSONException {
        store.sessions.values().removeIf(id -> r.user != null && id.equals(r.user));
        r.user = null;
        r.setCookie = "SID=; Path=/; Max-Age=0";
        return new JSONObject();
    }

    private JSONObject forgotten(Req r) throws JSONException {
        JSONObject u = store.userByLogin(r.p("email", "").trim());
        if (u == null || !u.has("email")) return err("email", "No account uses this email", "user.email.unknown");
        store.mails.add(new JSONObject().put("to", u.getString("email")).put("kind", "password-recovery").put("date", Store.now()));
        return new JSONObject();
    }

    private JSONObject changePassword(Req r) throws JSONException {
        JSONObject u = me(r);
        if (!u.optString("password", "").equals(r.p("passwordOld"))) return err("passwordOld", "The current password is wrong", "user.password.invalid");
        String password = r.p("password", "");
        if (password.length() < store.conf.getInt("passwordSizeMin")) return err("password", "The password is too short", "user.password.short");
        if (!password.equals(r.p("passwordBis"))) return err("passwordBis", "The passwords differ", "user.password.different");
        u.put("password", password);
        return new JSONObject();
    }

    private JSONObject getEmail(Req r) throws JSONException {
        JSONObject u = me(r);
        return new JSONObject().put("verified", u.optBoolean("emailVerified")).put("email", u.has("email") ? u.get("email") : JSONObject.NULL);
    }

    private JSONObject changeEmail(Req r) throws JSONException {
        String email = r.p("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("email", "This email is not valid", "user.email.invalid");
        JSONObject other = store.userByLogin(email);
        if (other != null && other.getInt("id") != r.user) return err("email", "This email is already used", "user.email.used");
        me(r).put("email", email).put("emailVerified", false);
        store.mails.add(new JSONObject().put("to", email).put("kind", "email-verification").put("date", Store.now()));
        return new JSONObject();
    }

    // ================================================================= identity / profile

    private JSONObject identityCreate(Req r) throws JSONException {
        JSONObject u = me(r);
        String login = r.p("login", "").trim();
        if (u.optString("login", null) != null) return err("login", "Your identity already exists", "identity.exists");
        if (login.length() < store.conf.getInt("loginSizeMin") || login.length() > store.conf.getInt("loginSizeMax")
                || !login.matches("[A-Za-z0-9_.-]+")) return err("login", "This login is not valid", "identity.login.invalid");
        if (store.userByLogin(login) != null) return err("login", "This login is already taken", "identity.login.taken");
        if (!"1".equals(r.p("tos"))) return err("tos", "You must accept the terms of use", "identity.tos.required");
        u.put("login", login);
        u.put("mailSubscribe", "1".equals(r.p("mail-subscribe")));
        return new JSONObject();
    }

    private JSONObject identityMobile(Req r) throws JSONException {
        JSONObject res = new JSONObject().put("conf", store.conf);
        String login = r.user == null ? null : me(r).optString("login", null);
        res.put("noIdentity", login == null);
        if (login != null) res.put("user", new JSONObject().put("id", r.user.intValue()).put("login", login));
        return res;
    }

    private List<JSONObject> profileTrips(int userId, Integer viewer) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject t : store.trips.values()) {
            if ((t.getInt("author") == userId || t.optInt("owner") == userId) && !"deleted".equals(t.getString("status")) && store.canSee(t, viewer))
                res.add(t);
        }
        Collections.reverse(res);
        return res;
    }

    private List<JSONObject> likedTrips(int userId, Integer viewer) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject t : store.trips.values()) {
            if (Store.contains(t.getJSONArray("likers"), userId) && store.canSee(t, viewer)) res.add(t);
        }
        Collections.reverse(res);
        return res;
    }

    private JSONArray lights(List<JSONObject> trips) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject t : trips) a.put(store.tripLight(t));
        return a;
    }

    private JSONObject profile(Req r) throws JSONException {
        int id = r.i("user", r.user);
        JSONObject u = store.users.get(id);
        if (u == null || u.optString("login", null) == null) return err("user", "This user does not exist", "user.unknown");
        JSONObject user = store.userRef(id);
        user.put("bio", u.has("bio") ? u.get("bio") : JSONObject.NULL);
        JSONObject res = new JSONObject().put("user", user);
        JSONArray countries = new JSONArray(), places = new JSONArray();
        JSONArray cIds = u.getJSONArray("countries"), pIds = u.getJSONArray("places");
        for (int i = 0; i < cIds.length(); i++) {
            JSONObject c = store.countries.get(cIds.getInt(i));
            if (c != null) countries.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
        }
        for (int i = 0; i < pIds.length(); i++) {
            JSONObject pl = store.places.get(pIds.getInt(i));
            if (pl != null) places.put(new JSONObject().put("id", pl.getInt("id")).put("name", pl.optString("text", pl.getString("name"))));
        }
        res.put("details", new JSONObject().put("nCountry", countries.length()).put("nPlace", places.length()));
        res.put("info", new JSONObject().put("birthdate", u.has("birthdate") ? u.get("birthdate") : JSONObject.NULL).put("gender", u.optString("gender", "")));
        res.put("email", id == r.user && u.has("email") ? u.get("email") : JSONObject.NULL);
        res.put("cTrip", lights(profileTrips(id, r.user)));
        List<JSONObject> liked = likedTrips(id, r.user);
        res.put("cTripLike", lights(page(liked, 0, pageSize)));
        res.put("nTripLike", liked.size());
        res.put("countries", countries);
        res.put("places", places);
        return res;
    }

    private JSONObject likedPage(Req r) throws JSONException {
        int id = r.i("user", r.user);
        if (!store.users.containsKey(id)) return err("user", "This user does not exist", "user.unknown");
        return new JSONObject().put("cTripLike", lights(page(likedTrips(id, r.user), r.i("offset", 0), pageSize)));
    }

    private static JSONArray ids(List<String> values, Map<Integer, JSONObject> known) throws JSONException {
        JSONArray a = new JSONArray();
        for (String v : values) {
            try {
                int id = Integer.parseInt(v.trim());
                if (known.containsKey(id) && !Store.contains(a, id)) a.put(id);
            } catch (NumberFormatException ignored) {
                // not an id
            }
        }
        return a;
    }

    private JSONObject updateIdentity(Req r) throws JSONException {
        JSONObject u = me(r);
        String birthdate = r.p("birthdate");
        if (birthdate != null && !birthdate.isEmpty()) {
            try {
                LocalDate.parse(birthdate);
            } catch (RuntimeException e) {
                return err("birthdate", "This date is not valid", "identity.birthdate.invalid");
            }
        }
        String gender = r.p("gender");
        if (gender != null && !gender.matches("male|female|")) return err("gender", "This gender is not valid", "identity.gender.invalid");
        for (String k : new String[]{"bio", "fullName", "place", "birthdate", "gender"}) {
            String v = r.p(k);
            if (v == null) continue;
            if (v.trim().isEmpty()) u.remove(k);
            else u.put(k, v.trim());
        }
        if (r.has("countries[]") || r.has("fullName")) u.put("countries", ids(r.all("countries[]"), store.countries));
        if (r.has("places[]") || r.has("fullName")) u.put("places", ids(r.all("places[]"), store.places));
        return new JSONObject();
    }

    // ================================================================= trips

    private JSONObject ownTrips(Req r) throws JSONException {
        JSONObject cTrip = new JSONObject();
        JSONObject res = new JSONObject();
        if (r.has("trip")) {
            JSONObject t = store.trips.get(r.i("trip", -1));
            if (t == null || !store.canSee(t, r.user)) return err("publication", "This trip does not exist", "trip.unknown");
            cTrip.put(String.valueOf(t.getInt("id")), store.trip(t, r.user));
            res.put("cMessage-" + t.getInt("id"), store.messageMap(t, r.user));
        } else {
            for (JSONObject t : store.trips.values()) {
                if (!store.isOwnTrip(t, r.user)) continue;
                cTrip.put(String.valueOf(t.getInt("id")), store.trip(t, r.user));
                res.put("cMessage-" + t.getInt("id"), store.messageMap(t, r.user));
            }
        }
        return res.put("cTrip", cTrip);
    }

    private JSONObject readTrip(Req r, JSONObject t) throws JSONException {
        if (!store.canSee(t, r.user)) return err("publication", "This trip is private", "trip.private");
        return new JSONObject().put("eTrip", store.trip(t, r.user)).put("cMessage", store.messageMap(t, r.user));
    }

    /** The caller's own trip named by publication (or trip / tripId), else null. */
    private JSONObject ownTrip(Req r) throws JSONException {
        String id = r.p("publication", r.p("trip", r.p("tripId")));
        JSONObject t = id == null ? null : store.trips.get(parseInt(id));
        return t != null && store.isOwnTrip(t, r.user) ? t : null;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private String slug(int author, String title) throws JSONException {
        String base = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (base.isEmpty()) base = "trip";
        String s = base;
        for (int n = 2; store.tripByRealUrl(store.login(author) + "/" + s) != null; n++) s = base + "-" + n;
        return s;
    }

    /**
     * The trip's format from its dates: live while it ends today or later, else report. A trip dated by month ends at
     * the latest on the month's last day plus its duration.
     */
    private static String format(JSONObject t) {
        String end = t.optString("endedAt", t.optString("startedAt", ""));
        LocalDate last;
        if (!end.isEmpty()) {
            last = LocalDate.parse(end);
        } else if (!t.optString("monthStartedAt", "").isEmpty()) {
            LocalDate month = LocalDate.parse(t.optString("monthStartedAt"));
            int days = t.optInt("duration", 1) * ("week".equals(t.optString("durationDetails")) ? 7 : 1);
            last = month.plusMonths(1).plusDays(days - 2);
        } else {
            return "report";
        }
        return last.isBefore(LocalDate.now(Store.PARIS)) ? "report" : "live";
    }

    /** Applies dateChoice=month|date params and the format they give; returns an error or null. */
    private JSONObject applyDates(Req r, JSONObject t) throws JSONException {
        if ("date".equals(r.p("dateChoice"))) {
            String start = r.p("startedAt", ""), end = r.p("endedAt", "");
            try {
                LocalDate s = start.isEmpty() ? null : LocalDate.parse(start);
                LocalDate e = end.isEmpty() ? null : LocalDate.parse(end);
                if (s != null && e != null && e.isBefore(s)) return err("endedAt", "The end is before the start", "trip.date.order");
                t.put("startedAt", s == null ? null : s.toString());
                t.put("endedAt", e == null ? null : e.toString());
                t.put("monthStartedAt", s == null ? null : s.withDayOfMonth(1).toString());
                t.put("duration", s != null && e != null ? (int) (e.toEpochDay() - s.toEpochDay()) + 1 : 1);
                t.remove("durationDetails");
            } catch (RuntimeException ex) {
                return err("startedAt", "This date is not valid", "trip.date.invalid");
            }
        } else if (r.has("monthStartedAtMonth") || r.has("monthStartedAtYear")) {
            int month = r.i("monthStartedAtMonth", 0), year = r.i("monthStartedAtYear", 0);
            if (month < 1 || month > 12 || year < 1900) return err("monthStartedAtMonth", "This month is not valid", "trip.date.invalid");
            t.put("monthStartedAt", String.format("%04d-%02d-01", year, month));
            t.remove("startedAt");
            t.remove("endedAt");
            t.put("duration", Math.max(1, r.i("duration", 1)));
            if (r.p("durationDetails") != null) t.put("durationDetails", r.p("durationDetails"));
        }
        t.put("format", format(t));
        return null;
    }

    private JSONObject createTrip(Req r) throws JSONException {
        String title = r.p("title", "").trim();
        if (title.isEmpty() || title.length() > store.conf.getInt("titleSizeMax")) return err("title", "The title is empty or too long", "trip.title.invalid");
        JSONObject t = new JSONObject();
        t.put("id", store.newId());
        t.put("author", r.user.intValue());
        t.put("slug", slug(r.user, title));
        t.put("realUrl", store.login(r.user) + "/" + t.getString("slug"));
        t.put("title", title);
        t.put("private", "private".equals(r.p("private")));
        t.put("status", "preview").put("bubble", "date-relative");
        for (String k : new String[]{"likers", "subscribers", "mailSubscribers", "invited", "blocked", "countries"}) t.put(k, new JSONArray());
        t.put("createdAt", Store.now());
        JSONObject error = applyDates(r, t);
        if (error != null) return error;
        store.trips.put(t.getInt("id"), t);
        return new JSONObject().put("ePublication", new JSONObject().put("id", t.getInt("id")).put("realUrl", t.getString("realUrl")));
    }

    private JSONObject updateTrip(Req r) throws JSONException {
        JSONObject t = ownTrip(r);
        if (t == null) return err("publication", "You cannot edit this trip", "trip.forbidden");
        if (r.has("title")) {
            String title = r.p("title").trim();
            if (title.isEmpty() || title.length() > store.conf.getInt("titleSizeMax")) return err("title", "The title is empty or too long", "trip.title.invalid");
            t.put("title", title);
        }
        JSONObject error = applyDates(r, t);
        if (error != null) return error;
        if (r.has("summary")) t.put("summary", r.p("summary"));
        if (r.has("private")) t.put("private", "private".equals(r.p("private")));
        if (r.has("countries[]") || "update-app".equals(r.p("action"))) t.put("countries", ids(r.all("countries[]"), store.crossroads));
        return new JSONObject().put("ePublication", new JSONObject().put("id", t.getInt("id")).put("countryList", store.countryList(t)));
    }

    private void removeTripData(int tripId) throws JSONException {
        store.messages.values().removeIf(m -> m.optInt("trip") == tripId);
        store.feedbacks.values().removeIf(f -> store.answers.containsKey(f.optInt("answer")) && store.answers.get(f.optInt("answer")).optInt("trip") == tripId);
        store.answers.values().removeIf(a -> a.optInt("trip") == tripId);
    }

    private JSONObject deleteTrip(Req r) throws JSONException {
        JSONObject t = ownTrip(r);
        if (t == null) return err("publication", "You cannot delete this trip", "trip.forbidden");
        if ("preview".equals(t.getString("status"))) {
            store.trips.remove(t.getInt("id"));
            removeTripData(t.getInt("id"));
            return new JSONObject().put("stillVisible", false);
        }
        t.put("status", "deleted").put("deletedAt", Store.now());
        return new JSONObject().put("stillVisible", true);
    }

    private JSONObject restoreTrip(Req r) throws JSONException {
        JSONObject t = ownTrip(r);
        if (t == null) return err("publication", "You cannot restore this trip", "trip.forbidden");
        t.put("status", "published");
        t.remove("deletedAt");
        return new JSONObject();
    }

    private JSONObject publishTrip(Req r) throws JSONException {
        JSONObject t = ownTrip(r);
        if (t == null) return err("publication", "You cannot publish this trip", "trip.forbidden");
        t.put("status", "published");
        t.put("publishedAt", Store.now());
        return new JSONObject();
    }

    // ================================================================= steps (paper/push:*)

    /** bubble-* params of BubbleView.addRequestParams to the bubbleValue the reader reads. */
    private static JSONObject bubble(Req r) throws JSONException {
        JSONObject b = new JSONObject();
        if ("icon".equals(r.p("bubble-choice"))) b.put("icon", r.p("bubble-icon", "star"));
        if (r.has("bubble-distance")) b.put("distance", parseInt(r.p("bubble-distance")));
        if (r.has("bubble-date-relative-1")) {
            b.put("day1", r.p("bubble-date-relative-1"));
            if (!r.p("bubble-date-relative-2", "").isEmpty()) b.put("day2", r.p("bubble-date-relative-2"));
            if (!r.p("bubble-date-relative-period", "").isEmpty()) b.put("period", r.p("bubble-date-relative-period"));
        }
        if (r.has("bubble-date-absoluteDay")) {
            b.put("day", parseInt(r.p("bubble-date-absoluteDay")));
            b.put("month", parseInt(r.p("bubble-date-absoluteMonth", "1")));
        }
        return b;
    }

    /** location-* params of LocationView.addRequestParams to {name, latitude, longitude, zoom}, or null. */
    private JSONObject location(Req r) throws JSONException {
        if (r.has("location-id")) {
            JSONObject pl = store.places.get(r.i("location-id", -1));
            if (pl == null) return null;
            return new JSONObject().put("name", pl.optString("text", pl.getString("name")))
                    .put("latitude", pl.get("latitude")).put("longitude", pl.get("longitude")).put("zoom", 10);
        }
        if (r.has("location-latitude")) {
            return new JSONObject().put("name", r.p("location-name", "")).put("latitude", Double.parseDouble(r.p("location-latitude")))
                    .put("longitude", Double.parseDouble(r.p("location-longitude", "0"))).put("zoom", r.i("location-zoom", 10));
        }
        return null;
    }

    private static String content(Req r) throws JSONException {
        for (String k : new String[]{"content", "text", "body", "xml", "message"}) {
            String v = r.p(k);
            if (v != null && !(k.equals("message") && v.trim().matches("\\d+"))) return v;
        }
        return null;
    }

    private static String wrap(String xml) {
        String s = xml.trim();
        return s.startsWith("<main") ? s : "<main>" + s + "</main>";
    }

    private JSONObject savePush(Req r, boolean create) throws JSONException {
        JSONObject m;
        JSONObject t;
        if (create) {
            t = ownTrip(r);
            if (t == null) return err("publication", "You cannot write in this trip", "trip.forbidden");
            m = new JSONObject().put("id", store.newId()).put("trip", t.getInt("id")).put("type", "push").put("status", "published");
            int position = 0;
            for (JSONObject o : store.messagesOf(t.getInt("id"))) position = Math.max(position, o.getInt("position") + 1);
            m.put("position", r.i("position", position));
            m.put("createdAt", Store.now());
        } else {
            String id = r.p("id", r.p("push", r.p("messageId", r.p("message"))));
            m = id == null ? null : store.messages.get(parseInt(id));
            t = m == null ? null : store.trips.get(m.getInt("trip"));
            if (t == null || !store.isOwnTrip(t, r.user)) return err("message", "You cannot edit this step", "push.forbidden");
        }
        String xml = content(r);
        if (create && (xml == null || xml.replaceAll("<[^>]*>", "").trim().isEmpty() && !xml.contains("<image") && !xml.contains("<video")
                && r.p("title", "").trim().isEmpty())) return err("message", "The step is empty", "push.empty");
        if (xml != null) m.put("message", wrap(xml));
        if (r.has("title")) m.put("title", r.p("title"));
        JSONObject b = bubble(r);
        if (b.length() > 0) m.put("bubble", b);
        JSONObject loc = location(r);
        if (loc != null) m.put("location", loc);
        if (r.has("position") && !create) m.put("position", r.i("position", m.getInt("position")));
        store.messages.put(m.getInt("id"), m);
        if (create && "published".equals(t.getString("status"))) {
            JSONArray subs = t.getJSONArray("subscribers");
            for (int i = 0; i < subs.length(); i++) {
                store.addEvent(subs.getInt(i), r.user, "trip-step", store.login(r.user) + " published a new step in " + t.getString("title"),
                        t, new JSONObject().put("message", m.getInt("id")));
            }
        }
        JSONObject msg = store.message(m, r.user);
        JSONObject trip = store.trip(t, r.user);
        return new JSONObject().put("id", m.getInt("id")).put("ePush", msg).put("eMessage", msg)
                .put("cTrip", new JSONObject().put(String.valueOf(t.getInt("id")), trip))
                .put("cMessage-" + t.getInt("id"), store.messageMap(t, r.user)).put("cMessage", store.messageMap(t, r.user));
    }

    private JSONObject deletePush(Req r) throws JSONException {
        String id = r.p("id", r.p("push", r.p("messageId", r.p("message"))));
        JSONObject m = id == null ? null : store.messages.get(parseInt(id));
        JSONObject t = m == null ? null : store.trips.get(m.getInt("trip"));
        if (t == null || !store.isOwnTrip(t, r.user)) return err("message", "You cannot delete this step", "push.forbidden");
        store.messages.remove(m.getInt("id"));
        for (JSONObject a : store.answersOf(m.getInt("id"))) {
            store.feedbacks.values().removeIf(f -> f.optInt("answer") == a.optInt("id"));
            store.answers.remove(a.getInt("id"));
        }
        return new JSONObject();
    }

    // ================================================================= answers / feedback

    private JSONObject getAnswers(Req r, JSONObject t) throws JSONException {
        if (!store.canSee(t, r.user)) return err("publication", "This trip is private", "trip.private");
        JSONObject m = store.messages.get(r.i("message", -1));
        if (m == null || m.getInt("trip") != t.getInt("id")) return err("message", "This step does not exist", "push.unknown");
        JSONObject cAnswer = new JSONObject();
        JSONObject res = new JSONObject();
        for (JSONObject a : store.answersOf(m.getInt("id"))) {
            cAnswer.put(String.valueOf(a.getInt("id")), store.answer(a));
            if (!store.feedbackOf(a.getInt("id")).isEmpty()) res.put("cFeedback-" + a.getInt("id"), store.feedbackMap(a.getInt("id")));
        }
        return res.put("cAnswer", cAnswer);
    }

    private static boolean blank(String xml) {
        return xml == null || xml.replaceAll("<[^>]*>", "").trim().isEmpty();
    }

    private JSONObject createAnswer(Req r) throws JSONException {
        JSONObject m = store.messages.get(r.i("message-reply", -1));
        JSONObject t = m == null ? null : store.trips.get(m.getInt("trip"));
        if (t == null || !store.canSee(t, r.user)) return err("message-reply", "This step does not exist", "push.unknown");
        String text = r.p("message");
        if (blank(text)) return err("message", "Your comment is empty", "answer.empty");
        JSONObject a = new JSONObject().put("id", store.newId()).put("message", m.getInt("id")).put("trip", t.getInt("id"))
                .put("author", r.user.intValue()).put("text", wrap(text)).put("createdAt", Store.now())
                .put("position", store.answersOf(m.getInt("id")).size());
        store.answers.put(a.getInt("id"), a);
        store.addEvent(t.getInt("author"), r.user, "trip-answer", store.login(r.user) + " commented on your trip " + t.getString("title"), t,
                new JSONObject().put("step", m.getInt("id")).put("message", a.getInt("id")));
        return new JSONObject().put("id", a.getInt("id"));
    }

    private JSONObject deleteAnswer(Req r) throws JSONException {
        JSONObject a = store.answers.get(r.i("id", -1));
        JSONObject t = a == null ? null : store.trips.get(a.getInt("trip"));
        if (t == null || a.optInt("author") != r.user && !store.isOwnTrip(t, r.user)) return err("id", "You cannot delete this comment", "answer.forbidden");
        store.feedbacks.values().removeIf(f -> f.optInt("answer") == a.optInt("id"));
        store.answers.remove(a.getInt("id"));
        return new JSONObject();
    }

    private JSONObject createFeedback(Req r) throws JSONException {
        JSONObject a = store.answers.get(r.i("message", -1));
        JSONObject t = a == null ? null : store.trips.get(a.getInt("trip"));
        if (t == null || !store.canSee(t, r.user)) return err("message", "This comment does not exist", "answer.unknown");
        String text = r.p("feedback");
        if (blank(text)) return err("feedback", "Your reply is empty", "feedback.empty");
        JSONObject f = new JSONObject().put("id", store.newId()).put("answer", a.getInt("id")).put("author", r.user.intValue())
                .put("text", wrap(text)).put("createdAt", Store.now()).put("position", store.feedbackOf(a.getInt("id")).size());
        store.feedbacks.put(f.getInt("id"), f);
        JSONObject params = new JSONObject().put("step", a.getInt("message")).put("message", a.getInt("id"));
        if (a.optInt("author") > 0) {
            store.addEvent(a.getInt("author"), r.user, "trip-feedback", store.login(r.user) + " replied to your comment on " + t.getString("title"), t, params);
        }
        if (t.getInt("author") != a.optInt("author")) {
            store.addEvent(t.getInt("author"), r.user, "trip-feedback-sibling", store.login(r.user) + " replied to a comment on your trip " + t.getString("title"),
                    t, new JSONObject(params.toString()));
        }
        return new JSONObject().put("cMessageFeedback", store.feedbackMap(a.getInt("id")));
    }

    private JSONObject deleteFeedback(Req r) throws JSONException {
        JSONObject f = store.feedbacks.get(r.i("id", -1));
        JSONObject a = f == null ? null : store.answers.get(f.getInt("answer"));
        JSONObject t = a == null ? null : store.trips.get(a.getInt("trip"));
        if (t == null || f.optInt("author") != r.user && !store.isOwnTrip(t, r.user)) return err("id", "You cannot delete this reply", "feedback.forbidden");
        store.feedbacks.remove(f.getInt("id"));
        return new JSONObject();
    }

    // ================================================================= social ({realUrl}/...)

    private JSONObject like(Req r, JSONObject t) throws JSONException {
        if (!store.canSee(t, r.user) || t.getInt("author") == r.user) return err("publication", "You cannot like this trip", "trip.like.forbidden");
        JSONArray likers = t.getJSONArray("likers");
        if (Store.contains(likers, r.user)) {
            Store.remove(likers, r.user);
        } else {
            likers.put(r.user.intValue());
            store.addEvent(t.getInt("author"), r.user, "trip-like", store.login(r.user) + " likes your trip " + t.getString("title"), t, null);
        }
        return new JSONObject().put("liked", Store.contains(likers, r.user)).put("likes", likers.length());
    }

    private JSONObject subscribe(Req r, JSONObject t) throws JSONException {
        if (!store.canSee(t, r.user) || t.getInt("author") == r.user) return err("publication", "You cannot follow this trip", "trip.subscribe.forbidden");
        JSONArray subs = t.getJSONArray("subscribers");
        boolean on = "1".equals(r.p("subscribe")) || "true".equals(r.p("subscribe"));
        if (on && !Store.contains(subs, r.user)) {
            if (Store.contains(t.getJSONArray("blocked"), "user-" + r.user)) return err("publication", "The author blocked you", "trip.subscribe.blocked");
            subs.put(r.user.intValue());
            store.addEvent(t.getInt("author"), r.user, "trip-subscription", store.login(r.user) + " follows your trip " + t.getString("title"), t, null);
        } else if (!on) {
            Store.remove(subs, r.user);
        }
        return new JSONObject().put("subscribed", Store.contains(subs, r.user));
    }

    private JSONObject likers(Req r, JSONObject t) throws JSONException {
        if (!store.isOwnTrip(t, r.user)) return err("publication", "Only the author sees who likes this trip", "trip.forbidden");
        JSONObject cUser = new JSONObject();
        JSONArray likers = t.getJSONArray("likers");
        for (int i = 0; i < likers.length(); i++) if (store.users.containsKey(likers.getInt(i))) cUser.put(String.valueOf(likers.getInt(i)), store.userRef(likers.getInt(i)));
        return new JSONObject().put("cUser", cUser);
    }

    private JSONObject subscribers(Req r, JSONObject t) throws JSONException {
        if (!store.isOwnTrip(t, r.user)) return err("publication", "Only the author sees the followers", "trip.forbidden");
        JSONObject mail = new JSONObject(), notif = new JSONObject();
        JSONArray ms = t.getJSONArray("mailSubscribers"), subs = t.getJSONArray("subscribers");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject o = ms.getJSONObject(i);
            mail.put(String.valueOf(o.getInt("id")), new JSONObject().put("id", o.getInt("id"))
                    .put("name", o.has("name") ? o.get("name") : JSONObject.NULL).put("email", o.has("email") ? o.get("email") : JSONObject.NULL));
        }
        for (int i = 0; i < subs.length(); i++) {
            if (store.users.containsKey(subs.getInt(i)))
                notif.put(String.valueOf(subs.getInt(i)), new JSONObject().put("id", subs.getInt(i)).put("user", store.userRef(subs.getInt(i))));
        }
        return new JSONObject().put("nShared", t.getJSONArray("invited").length()).put("cSubscriberMail", mail).put("cSubscriberNotification", notif);
    }

    private JSONObject invite(Req r, JSONObject t) throws JSONException {
        if (!store.isOwnTrip(t, r.user)) return err("publication", "Only the author can invite", "trip.forbidden");
        int quota = store.conf.optInt("inviteQuota", 50);
        boolean sentAll = true;
        for (String email : r.all("emails[]")) {
            email = email.trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || Store.contains(t.getJSONArray("invited"), email)) continue;
            if (t.getJSONArray("invited").length() >= quota) {
                sentAll = false;
                continue;
            }
            t.getJSONArray("invited").put(email);
            t.getJSONArray("mailSubscribers").put(new JSONObject().put("id", store.newId()).put("name", JSONObject.NULL).put("email", email));
            store.mails.add(new JSONObject().put("to", email).put("kind", "invitation").put("trip", t.getInt("id")).put("date", Store.now()));
        }
        return new JSONObject().put("sentAll", sentAll);
    }

    private JSONObject block(Req r, JSONObject t) throws JSONException {
        if (!store.isOwnTrip(t, r.user)) return err("publication", "Only the author can block", "trip.forbidden");
        int id = r.i("id", -1);
        if ("mail".equals(r.p("type"))) {
            JSONArray ms = t.getJSONArray("mailSubscribers");
            for (int i = ms.length() - 1; i >= 0; i--) {
                if (ms.getJSONObject(i).getInt("id") == id) {
                    t.getJSONArray("blocked").put("mail-" + ms.getJSONObject(i).optString("email"));
                    ms.remove(i);
                }
            }
        } else {
            Store.remove(t.getJSONArray("subscribers"), id);
            t.getJSONArray("blocked").put("user-" + id);
        }
        return new JSONObject();
    }

    // ================================================================= exploration / search

    private JSONObject exploration(Req r) throws JSONException {
        int crossroad = r.i("crossroad", 0);
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject t : store.trips.values()) {
            if (!"published".equals(t.getString("status")) || t.optBoolean("private")) continue;
            if (crossroad > 0 && !Store.contains(t.getJSONArray("countries"), crossroad)) continue;
            all.add(t);
        }
        Collections.reverse(all);
        int offset = r.i("offset", 0);
        JSONObject res = new JSONObject().put("cTrip", lights(page(all, offset, pageSize))).put("nTrip", all.size());
        if (offset == 0 && crossroad == 0) {
            List<JSONObject> subs = new ArrayList<>();
            for (JSONObject t : store.trips.values()) if (Store.contains(t.getJSONArray("subscribers"), r.user) && store.canSee(t, r.user)) subs.add(t);
            res.put("cTripSubscription", lights(subs));
        }
        return res;
    }

    private JSONObject search(Req r) throws JSONException {
        String q = r.p("search", "").trim().toLowerCase(Locale.ROOT);
        JSONArray xs = new JSONArray(), us = new JSONArray();
        if (!q.isEmpty()) {
            for (JSONObject x : store.crossroads.values()) {
                if (x.getString("name").toLowerCase(Locale.ROOT).contains(q)) xs.put(new JSONObject().put("id", x.getInt("id")).put("name", x.getString("name")));
            }
            for (JSONObject u : store.users.values()) {
                String login = u.optString("login", null);
                if (login == null) continue;
                if (login.toLowerCase(Locale.ROOT).contains(q) || u.optString("fullName", "").toLowerCase(Locale.ROOT).contains(q)) {
                    int n = 0;
                    for (JSONObject t : store.trips.values()) if (t.getInt("author") == u.getInt("id") && store.canSee(t, r.user) && "published".equals(t.getString("status"))) n++;
                    us.put(store.userRef(u.getInt("id")).put("trips", n));
                }
            }
        }
        return new JSONObject().put("cCrossroad", xs).put("users", us);
    }

    // ================================================================= notifications

    private JSONObject pushRegister(Req r) throws JSONException {
        if (r.user != null && r.p("token") != null && !Store.contains(me(r).getJSONArray("pushTokens"), r.p("token")))
            me(r).getJSONArray("pushTokens").put(r.p("token"));
        return new JSONObject();
    }

    private JSONObject notifications(Req r) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject e : page(store.eventsOf(r.user), r.i("offset", 0), pageSize)) a.put(store.event(e));
        return new JSONObject().put("cEvent", a);
    }

    private JSONObject readAll(Req r) throws JSONException {
        for (JSONObject e : store.eventsOf(r.user)) e.put("read", true);
        return new JSONObject();
    }

    private JSONObject click(Req r) throws JSONException {
        JSONObject e = store.events.get(r.i("notification", -1));
        if (e != null && e.getInt("user") == r.user) e.put("read", true).put("clicked", true);
        return new JSONObject();
    }

    private JSONObject savePushParameters(Req r) throws JSONException {
        JSONObject params = me(r).getJSONObject("pushParameters");
        for (String k : new String[]{"reader", "author", "stats", "audience"}) {
            String v = r.p("parameters[" + k + "]");
            if (v != null) params.put(k, "1".equals(v) || "true".equals(v));
        }
        return new JSONObject();
    }

    // ================================================================= media

    private Object mediaPut(Req r) throws JSONException {
        Upload file = r.files.get("file");
        if (file == null || file.data.length == 0) {
            return new Raw(400, "application/json; charset=utf-8", err("file", "No file was sent", "media.file.missing").toString().getBytes(StandardCharsets.UTF_8));
        }
        String type = r.p("type", "push");
        JSONObject trip = null;
        if (type.equals("cover-trip") || type.equals("vignette-trip")) {
            trip = store.trips.get(r.i("id", -1));
            if (trip == null || !store.isOwnTrip(trip, r.user)) return err("id", "You cannot change this trip", "trip.forbidden");
        }
        int width = 100, height = 100;
        String color = "#888888";
        try {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(new ByteArrayInputStream(file.data));
            if (img == null) throw new IOException("not decodable here");
            width = img.getWidth();
            height = img.getHeight();
            long sr = 0, sg = 0, sb = 0, n = 0;
            for (int y = 0; y < height; y += Math.max(1, height / 16)) {
                for (int x = 0; x < width; x += Math.max(1, width / 16)) {
                    int rgb = img.getRGB(x, y);
                    sr += (rgb >> 16) & 255;
                    sg += (rgb >> 8) & 255;
                    sb += rgb & 255;
                    n++;
                }
            }
            color = String.format("#%02x%02x%02x", sr / n, sg / n, sb / n);
        } catch (IOException | RuntimeException | LinkageError e) {
            // size and colour stay at their defaults when the image can't be decoded here
        }
        String hash = randomHex(12);
        String ext = file.contentType != null && file.contentType.contains("png") ? ".png" : ".jpg";
        store.media.put(hash, new Object[]{file.contentType == null ? "image/jpeg" : file.contentType, file.data, type, r.user});
        JSONObject urls = new JSONObject();
        switch (type) {
            case "avatar":
                urls.put("large", baseUrl + "media/500x500/" + hash + ext).put("medium", baseUrl + "media/100x100/" + hash + ext);
                me(r).put("avatar", urls.getString("large"));
                break;
            case "cover-trip":
                urls.put("large", baseUrl + "media/2000x450/" + hash + ext);
                trip.put("coverUrl", urls.getString("large")).put("coverColor", color);
                break;
            case "vignette-trip":
                urls.put("large", baseUrl + "media/750x750/" + hash + ext);
                trip.put("vignetteUrl", urls.getString("large")).put("vignetteColor", color);
                break;
            default:
                urls.put("large", baseUrl + "media/2000/" + hash + ext).put("medium", baseUrl + "media/500/" + hash + ext);
        }
        return new JSONObject().put("width", width).put("height", height).put("color", color).put("hash", hash)
                .put("version", "1").put("urls", urls);
    }

    /** Any image URL: the upload whose hash is the file name, else the placeholder PNG. */
    private Raw image(String path) throws JSONException {
        String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\..*$", "");
        Object[] m = store.media.get(name);
        if (m != null) return new Raw(200, (String) m[0], (byte[]) m[1]);
        return new Raw(200, "image/png", PLACEHOLDER_PNG);
    }

    // ================================================================= places / weather

    private JSONObject placeSearch(Req r) throws JSONException {
        String q = r.p("search", "").trim().toLowerCase(Locale.ROOT);
        JSONArray res = new JSONArray();
        if (q.replaceAll("\\s", "").length() < 3) return new JSONObject().put("results", res);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject pl : store.places.values()) {
            if (pl.getString("name").toLowerCase(Locale.ROOT).contains(q) || pl.optString("text", "").toLowerCase(Locale.ROOT).contains(q)) found.add(pl);
        }
        String lat = r.p("position[latitude]", r.p("position[deviceLatitude]")), lon = r.p("position[longitude]", r.p("position[deviceLongitude]"));
        if (lat != null && lon != null) {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            found.sort((a, b) -> Double.compare(Math.hypot(a.optDouble("latitude") - la, a.optDouble("longitude") - lo),
                    Math.hypot(b.optDouble("latitude") - la, b.optDouble("longitude") - lo)));
        }
        for (JSONObject pl : found) {
            res.put(new JSONObject().put("id", pl.getInt("id")).put("name", pl.getString("name")).put("text", pl.optString("text", pl.getString("name")))
                    .put("latitude", pl.get("latitude")).put("longitude", pl.get("longitude")));
        }
        return new JSONObject().put("results", res);
    }

    private static final int[] CODES = {800, 801, 802, 803, 804, 500, 501, 211};
    private static final String[] DESCRIPTIONS = {"ciel dégagé", "peu nuageux", "partiellement nuageux", "nuageux", "couvert",
            "légère pluie", "pluie modérée", "orage"};

    /** OpenWeatherMap 5-day/3-hour shape, computed from the position and the date (today, or param date). */
    private JSONObject weather(Req r) throws JSONException {
        double lat, lon;
        try {
            lat = Double.parseDouble(r.p("lat"));
            lon = Double.parseDouble(r.p("lon"));
        } catch (RuntimeException e) {
            return err("lat", "A position is needed", "place.position.missing");
        }
        // OpenWeatherMap's own 5-day forecast takes no date and starts at the next three-hour mark
        // after the request. This list starts at midnight of the given day, or of today in
        // Store.PARIS, and always holds 5 days of 8 slots, 40 entries in all.
        LocalDate start = r.p("date") != null ? LocalDate.parse(r.p("date")) : LocalDate.now(Store.PARIS);
        JSONArray list = new JSONArray();
        for (int d = 0; d < 5; d++) {
            LocalDate day = start.plusDays(d);
            int seed = (int) Math.abs(Math.round(lat * 10) * 31 + Math.round(lon * 10) * 17 + day.toEpochDay() * 13);
            double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 196) / 365.0) * Math.signum(lat) * Math.min(1, Math.abs(lat) / 30);
            double mean = 30 - 0.45 * Math.abs(lat) + 6 * season + (seed % 5) - 2;
            int pick = seed % CODES.length;
            if (pick == 7 && mean < 15) pick = 5;
            for (int h = 0; h < 24; h += 3) {
                double temp = mean + 5 * Math.cos(2 * Math.PI * (h - 15) / 24.0);
                JSONObject slot = new JSONObject();
                slot.put("dt", day.toEpochDay() * 86400 + h * 3600L);
                slot.put("dt_txt", String.format("%s %02d:00:00", day, h));
                // Only temp is set under main. OpenWeatherMap also gives feels_like, temp_min,
                // temp_max, pressure and humidity there, and adds wind, clouds and sys objects to
                // each slot.
                slot.put("main", new JSONObject().put("temp", Math.round(temp * 100) / 100.0));
                int code = mean < 0 && pick >= 5 ? 600 : CODES[pick];
                String description = code == 600 ? "légères chutes de neige" : DESCRIPTIONS[pick];
                // OpenWeatherMap puts the weather group, such as Rain or Clouds, in main and
                // writes the description in English unless a lang parameter asks otherwise. Here
                // main is always empty and descriptions are always French, because no lang
                // parameter is read.
                slot.put("weather", new JSONArray().put(new JSONObject().put("id", code).put("main", "").put("description", description)));
                list.put(slot);
            }
        }
        // OpenWeatherMap's city object also carries the city's name, country, timezone, sunrise
        // and sunset; here it holds only the coordinates that were asked for.
        return new JSONObject().put("cod", "200").put("cnt", list.length()).put("list", list)
                .put("city", new JSONObject().put("coord", new JSONObject().put("lat", lat).put("lon", lon)));
    }

    // ================================================================= crash reports

    private Object crashReport(Req r) throws JSONException {
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) fields.put(e.getKey(), e.getValue().get(0));
        JSONObject report = new JSONObject().put("date", Store.now()).put("method", r.method).put("fields", fields);
        if (fields.has("__body")) {
            try {
                report.put("fields", new JSONObject(fields.getString("__body")));
            } catch (JSONException e) {
                report.put("body", fields.getString("__body"));
            }
        }
        store.crashReports.add(report);
        return new Raw(200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    // ================================================================= journeys

    private JSONObject ownJourney(Req r, String key) throws JSONException {
        JSONObject j = store.journeys.get(r.i(key, -1));
        return j != null && j.getInt("user") == r.user ? j : null;
    }

    private JSONObject journeyAnswer(JSONObject j) throws JSONException {
        return store.journeyData(List.of(j));
    }

    private JSONObject journeys(Req r) throws JSONException {
        if (r.has("journey")) {
            JSONObject j = ownJourney(r, "journey");
            if (j == null) return err("journey", "This journey does not exist", "journey.unknown");
            return journeyAnswer(j);
        }
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject j : store.journeys.values()) if (j.getInt("user") == r.user) list.add(j);
        return store.journeyData(list);
    }

    private static final List<String> COLOURS = List.of("blue", "turquoise", "green", "brown", "beige", "orange", "pink", "purple", "black");

    private JSONObject updateJourney(Req r) throws JSONException {
        JSONObject j = ownJourney(r, "id");
        if (j == null) return err("id", "This journey does not exist", "journey.unknown");
        List<String> props = r.all("properties[]");
        boolean all = props.isEmpty();
        if ((all || props.contains("name")) && r.has("name")) {
            if (r.p("name").trim().isEmpty()) return err("name", "The name is empty", "journey.name.empty");
            j.put("name", r.p("name").trim());
        }
        if ((all || props.contains("beginAt")) && r.has("beginAt")) {
            String b = r.p("beginAt").trim();
            try {
                j.put("beginAt", b.isEmpty() ? JSONObject.NULL : LocalDate.parse(b).toString());
            } catch (RuntimeException e) {
                return err("beginAt", "This date is not valid", "journey.date.invalid");
            }
        }
        if ((all || props.contains("crossroads")) && (r.has("crossroads[]") || props.contains("crossroads")))
            j.put("crossroads", ids(r.all("crossroads[]"), store.crossroads));
        if ((all || props.contains("mainColor")) && r.has("mainColor")) {
            if (!COLOURS.contains(r.p("mainColor"))) return err("mainColor", "Unknown colour", "journey.color.invalid");
            j.put("mainColor", r.p("mainColor"));
        }
        return journeyAnswer(j);
    }

    private JSONObject deleteJourney(Req r) throws JSONException {
        JSONObject j = ownJourney(r, "id");
        if (j == null) return err("id", "This journey does not exist", "journey.unknown");
        store.journeys.remove(j.getInt("id"));
        store.cards.values().removeIf(c -> c.optInt("journey") == j.optInt("id"));
        return store.journeyData(List.of());
    }

    /** Inserts a day at {@code index} (or appends when index < 0); later days shift. */
    private JSONObject addDay(Req r, int index) throws JSONException {
        JSONObject j = ownJourney(r, "id");
        if (j == null) return err("id", "This journey does not exist", "journey.unknown");
        int days = j.getInt("days");
        if (index < 0 || index > days) index = days;
        JSONObject layout = j.getJSONObject("cards");
        for (int d = days - 1; d >= index; d--) layout.put(String.valueOf(d + 1), Store.dayList(layout, d));
        layout.put(String.valueOf(index), new JSONArray());
        for (JSONObject c : store.cards.values()) {
            if (c.getInt("journey") != j.getInt("id")) continue;
            for (String s : Store.SLOTS) if (c.getInt(s + "Day") >= index) c.put(s + "Day", c.getInt(s + "Day") + 1);
        }
        j.put("days", days + 1);
        return journeyAnswer(j);
    }

    private JSONObject deleteDay(Req r) throws JSONException {
        JSONObject j = ownJourney(r, "id");
        if (j == null) return err("id", "This journey does not exist", "journey.unknown");
        int days = j.getInt("days"), k = r.i("day", -1);
        if (k < 0 || k >= days) return err("day", "This day does not exist", "journey.day.unknown");
        if (days == 1) return err("day", "A journey keeps at least one day", "journey.day.last");
        JSONObject old = j.getJSONObject("cards"), layout = new JSONObject();
        for (int d = 0; d < days; d++) if (d != k) layout.put(String.valueOf(d < k ? d : d - 1), Store.dayList(old, d));
        j.put("cards", layout);
        j.put("days", days - 1);
        for (JSONObject c : new ArrayList<>(store.cards.values())) {
            if (c.getInt("journey") != j.getInt("id")) continue;
            int start = c.getInt("startInDay"), finish = c.getInt("finishOutDay");
            if (start == k && finish == k) {
                store.cards.remove(c.getInt("id"));
                store.removeFromLayout(j, c.getInt("id"));
                continue;
            }
            boolean touched = start == k || finish == k;
            for (String s : Store.SLOTS) {
                int d = c.getInt(s + "Day");
                if (d > k) c.put(s + "Day", d - 1);
                else if (d == k) c.put(s + "Day", s.startsWith("start") ? Math.min(k, days - 2) : Math.max(0, k - 1));
            }
            if (touched) {
                store.removeFromLayout(j, c.getInt("id"));
                store.placeInLayout(j, c);
            }
        }
        return journeyAnswer(j);
    }

    private static final List<String> CARD_TYPES = List.of("transport", "activity", "site", "rental", "accommodation");

    /** Applies the card params of JourneyHelper (days, moments, locations, cost...); true when the days changed. */
    private boolean applyCard(Req r, JSONObject c, int journeyDays) throws JSONException {
        boolean daysChanged = false;
        if (r.has("day")) {
            int d = Math.max(0, Math.min(journeyDays - 1, r.i("day", 0)));
            for (String s : Store.SLOTS) c.put(s + "Day", d);
            daysChanged = true;
        }
        int first = -1, last = -1;
        for (Map.Entry<String, List<String>> e : r.params.entrySet()) {
            Matcher m = Pattern.compile("days\\[(\\d+)]").matcher(e.getKey());
            if (m.matches() && "1".equals(e.getValue().get(0))) {
                int d = Integer.parseInt(m.group(1));
                first = first < 0 ? d : Math.min(first, d);
                last = Math.max(last, d);
            }
        }
        if (first >= 0) {
            int finish = "accommodation".equals(c.getString("type")) ? last + 1 : last;
            finish = Math.min(journeyDays - 1, finish);
            c.put("startInDay", first).put("startOutDay", first).put("finishInDay", "accommodation".equals(c.getString("type")) ? last : finish).put("finishOutDay", finish);
            daysChanged = true;
        }
        for (String s : Store.SLOTS) {
            for (String f : new String[]{"At", "Period", "LocationName", "Place"}) {
                if (!r.has(s + f)) continue;
                String v = r.p(s + f).trim();
                if (v.isEmpty()) c.remove(s + f);
                else c.put(s + f, v);
            }
            if (r.has(s + "Location") && !r.has(s + "LocationName") && !r.p(s + "Location").isEmpty()) c.put(s + "LocationName", r.p(s + "Location"));
            // accommodation and site editors show and send their title as the start place text
            if (s.equals("startIn") && r.has("startInLocation") && ("accommodation".equals(c.getString("type")) || "site".equals(c.getString("type")))) {
                if (r.p("startInLocation").trim().isEmpty()) c.remove("title");
                else c.put("title", r.p("startInLocation").trim());
            }
            if (r.has(s + "Latitude")) {
                String la = r.p(s + "Latitude"), lo = r.p(s + "Longitude", "");
                if (la.isEmpty() || lo.isEmpty()) {
                    c.remove(s + "Latitude");
                    c.remove(s + "Longitude");
                } else {
                    c.put(s + "Latitude", Double.parseDouble(la)).put(s + "Longitude", Double.parseDouble(lo));
                }
            }
        }
        for (String k : new String[]{"title", "description", "url", "status", "transportMode", "transportRound"}) {
            if (!r.has(k)) continue;
            String v = r.p(k).trim();
            if (v.isEmpty()) c.remove(k);
            else c.put(k, v);
        }
        if (r.has("cost")) {
            String v = r.p("cost").replace(',', '.').replaceAll("[^0-9.]", "");
            c.put("cost", v.isEmpty() ? -1 : (int) Math.round(Double.parseDouble(v)));
        }
        if (r.has("costCurrency")) c.put("costCurrency", r.i("costCurrency", 0));
        return daysChanged;
    }

    private JSONObject createCard(Req r) throws JSONException {
        JSONObject j = ownJourney(r, "journey");
        if (j == null) return err("journey", "This journey does not exist", "journey.unknown");
        String type = r.p("type", "");
        if (!CARD_TYPES.contains(type)) return err("type", "Unknown card type", "card.type.invalid");
        JSONObject c = new JSONObject().put("id", store.newId()).put("journey", j.getInt("id")).put("type", type);
        applyCard(r, c, j.getInt("days"));
        store.normalizeCard(c);
        if ("activity".equals(type) && c.optString("title", "").isEmpty()) return err("title", "The title is empty", "card.title.empty");
        store.cards.put(c.getInt("id"), c);
        store.placeInLayout(j, c);
        return journeyAnswer(j);
    }

    private JSONObject ownCard(Req r) throws JSONException {
        JSONObject c = store.cards.get(r.i("id", -1));
        if (c == null) return null;
        JSONObject j = store.journeys.get(c.getInt("journey"));
        return j != null && j.getInt("user") == r.user ? c : null;
    }

    private JSONObject updateCard(Req r) throws JSONException {
        JSONObject c = ownCard(r);
        if (c == null) return err("id", "This card does not exist", "card.unknown");
        JSONObject j = store.journeys.get(c.getInt("journey"));
        if (applyCard(r, c, j.getInt("days"))) {
            store.removeFromLayout(j, c.getInt("id"));
            store.placeInLayout(j, c);
        }
        return journeyAnswer(j);
    }

    private JSONObject moveCard(Req r) throws JSONException {
        JSONObject c = ownCard(r);
        if (c == null) return err("id", "This card does not exist", "card.unknown");
        JSONObject j = store.journeys.get(c.getInt("journey"));
        String spread = r.p("property", "both");
        int fromDay = r.i("fromDay", -1), toDay = r.i("toDay", -1), toPosition = r.i("toPosition", 0);
        if (toDay < 0 || toDay >= j.getInt("days")) return err("toDay", "This day does not exist", "journey.day.unknown");
        JSONObject layout = j.getJSONObject("cards");
        JSONArray entry = null;
        for (int d = 0; d < j.getInt("days") && entry == null; d++) {
            if (fromDay >= 0 && d != fromDay) continue;
            JSONArray list = Store.dayList(layout, d);
            for (int i = 0; i < list.length(); i++) {
                JSONArray e = list.getJSONArray(i);
                if (e.getInt(0) == c.getInt("id") && e.getString(1).equals(spread)) {
                    entry = e;
                    list.remove(i);
                    break;
                }
            }
        }
        if (entry == null) entry = new JSONArray().put(c.getInt("id")).put(spread);
        JSONArray target = Store.dayList(layout, toDay);
        toPosition = Math.max(0, Math.min(toPosition, target.length()));
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < target.length(); i++) items.add(target.get(i));
        items.add(toPosition, entry);
        layout.put(String.valueOf(toDay), new JSONArray(items));
        for (String s : Store.SLOTS) {
            if (spread.equals("both") || s.startsWith(spread)) c.put(s + "Day", toDay);
        }
        return journeyAnswer(j);
    }

    private JSONObject deleteCard(Req r) throws JSONException {
        JSONObject c = ownCard(r);
        if (c == null) return err("id", "This card does not exist", "card.unknown");
        JSONObject j = store.journeys.get(c.getInt("journey"));
        store.cards.remove(c.getInt("id"));
        store.removeFromLayout(j, c.getInt("id"));
        return journeyAnswer(j);
    }
}
