/*
 * Keeps the backend's records in memory as JSON objects in insertion-ordered maps keyed by id,
 * loaded from seed text in which every "{base}" is first replaced by the base address. Loading
 * flattens nested trips, messages, answers and feedback, and journeys with their cards, into
 * separate maps, fills missing fields with defaults and adds back-references to each parent id,
 * then lays each card into its journey's per-day lists. The id counter then starts above the
 * highest id among users, trips, messages, answers, feedback, journeys, cards and events. Lookups
 * scan the maps linearly, and rendering methods build new JSON objects from the records, resolving
 * users, crossroads and currencies by id. Only newId is synchronized; the other methods take no
 * lock.
 */
package com.renratix.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * In-memory state of the stand-in backend (see StandInServer). Every record is a plain JSONObject
 * keyed by its id; tests may read (and change) these maps through StandInServer.state(), holding
 * the store's lock (synchronized (store) {...}) while the server runs.
 */
public class Store {

    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    public String base;
    public JSONObject conf = new JSONObject();
    public final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> trips = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> messages = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> answers = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> feedbacks = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> journeys = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> cards = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> countries = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> crossroads = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> places = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> currencies = new LinkedHashMap<>();
    public final Map<Integer, JSONObject> events = new LinkedHashMap<>();
    /** session id (cookie SID) to user id */
    public final Map<String, Integer> sessions = new LinkedHashMap<>();
    /** uploaded media by hash: {hash, type, contentType, bytes (byte[] under "data"), width, height, color} */
    public final Map<String, Object[]> media = new LinkedHashMap<>();
    /** crash reports posted to dev/errors:importAndroid: {fields:{...}, body, date} */
    public final List<JSONObject> crashReports = new ArrayList<>();
    /** mails the server would have sent: {to, kind, ...} */
    public final List<JSONObject> mails = new ArrayList<>();
    /** pending Twitter sign-ins: oauth token to "login" | "signup" */
    public final Map<String, String> twitterTokens = new LinkedHashMap<>();
    private int nextId = 100000;

    public Store(String base, String seedText) throws JSONException {
        this.base = base;
        load(new JSONObject(seedText.replace("{base}", base)));
    }

    public synchronized int newId() {
        return nextId++;
    }

    // ---------------------------------------------------------------- seed

    private void load(JSONObject seed) throws JSONException {
        conf = seed.getJSONObject("conf");
        putAll(countries, seed.optJSONArray("countries"));
        putAll(crossroads, seed.optJSONArray("crossroads"));
        putAll(places, seed.optJSONArray("places"));
        putAll(currencies, seed.optJSONArray("currencies"));
        putAll(users, seed.optJSONArray("users"));
        for (JSONObject u : users.values()) {
            if (!u.has("countries")) u.put("countries", new JSONArray());
            if (!u.has("places")) u.put("places", new JSONArray());
            if (!u.has("pushTokens")) u.put("pushTokens", new JSONArray());
            if (!u.has("pushParameters")) u.put("pushParameters", new JSONObject("{\"reader\":true,\"author\":true,\"stats\":true,\"audience\":true}"));
            if (!u.has("social")) u.put("social", new JSONObject());
        }
        JSONArray t = seed.optJSONArray("trips");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject trip = t.getJSONObject(i);
            JSONArray msgs = (JSONArray) trip.remove("messages");
            for (String k : new String[]{"likers", "subscribers", "mailSubscribers", "invited", "blocked", "countries"})
                if (!trip.has(k)) trip.put(k, new JSONArray());
            if (!trip.has("realUrl")) trip.put("realUrl", login(trip.getInt("author")) + "/" + trip.getString("slug"));
            trips.put(trip.getInt("id"), trip);
            for (int m = 0; msgs != null && m < msgs.length(); m++) {
                JSONObject msg = msgs.getJSONObject(m);
                JSONArray ans = (JSONArray) msg.remove("answers");
                msg.put("trip", trip.getInt("id"));
                if (!msg.has("position")) msg.put("position", m);
                if (!msg.has("status")) msg.put("status", "published");
                if (!msg.has("type")) msg.put("type", "push");
                messages.put(msg.getInt("id"), msg);
                for (int a = 0; ans != null && a < ans.length(); a++) {
                    JSONObject an = ans.getJSONObject(a);
                    JSONArray fbs = (JSONArray) an.remove("feedback");
                    an.put("message", msg.getInt("id"));
                    an.put("trip", trip.getInt("id"));
                    if (!an.has("position")) an.put("position", a);
                    answers.put(an.getInt("id"), an);
                    for (int f = 0; fbs != null && f < fbs.length(); f++) {
                        JSONObject fb = fbs.getJSONObject(f);
                        fb.put("answer", an.getInt("id"));
                        if (!fb.has("position")) fb.put("position", f);
                        feedbacks.put(fb.getInt("id"), fb);
                    }
                }
            }
        }
        JSONArray j = seed.optJSONArray("journeys");
        for (int i = 0; j != null && i < j.length(); i++) {
            JSONObject journey = j.getJSONObject(i);
            JSONArray cs = (JSONArray) journey.remove("cardList");
            if (journey.has("beginAt") && !journey.isNull("beginAt")) journey.put("beginAt", date(journey.getString("beginAt")));
            if (!journey.has("crossroads")) journey.put("crossroads", new JSONArray());
            if (!journey.has("currencies")) journey.put("currencies", new JSONArray());
            JSONObject layout = new JSONObject();
            for (int d = 0; d < journey.getInt("days"); d++) layout.put(String.valueOf(d), new JSONArray());
            journey.put("cards", layout);
            journeys.put(journey.getInt("id"), journey);
            for (int c = 0; cs != null && c < cs.length(); c++) {
                JSONObject card = cs.getJSONObject(c);
                card.put("journey", journey.getInt("id"));
                normalizeCard(card);
                cards.put(card.getInt("id"), card);
                placeInLayout(journey, card);
            }
        }
        JSONArray e = seed.optJSONArray("events");
        for (int i = 0; e != null && i < e.length(); i++) {
            JSONObject ev = e.getJSONObject(i);
            if (!ev.has("read")) ev.put("read", false);
            events.put(ev.getInt("id"), ev);
        }
        int max = 0;
        for (Map<Integer, JSONObject> m : List.of(users, trips, messages, answers, feedbacks, journeys, cards, events))
            for (int id : m.keySet()) max = Math.max(max, id);
        nextId = Math.max(nextId, max + 1);
    }

    private static void putAll(Map<Integer, JSONObject> map, JSONArray list) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) map.put(list.getJSONObject(i).getInt("id"), list.getJSONObject(i));
    }

    /** "YYYY-MM-DD" as is, or "today", "today+N", "today-N" relative to the server's date. */
    public static String date(String s) {
        if (s == null || !s.startsWith("today")) return s;
        int plus = s.length() > 5 ? Integer.parseInt(s.substring(5).replace("+", "")) : 0;
        return LocalDate.now(PARIS).plusDays(plus).toString();
    }

    public static String now() {
        return ZonedDateTime.now(PARIS).format(DATE_TIME);
    }

    // ---------------------------------------------------------------- lookups

    public JSONObject userByLogin(String login) throws JSONException {
        for (JSONObject u : users.values()) {
            if (login != null && (login.equalsIgnoreCase(u.optString("login")) || login.equalsIgnoreCase(u.optString("email"))))
                return u;
        }
        return null;
    }

    public JSONObject userBySocial(String network, String value) throws JSONException {
        for (JSONObject u : users.values()) {
            if (value != null && value.equals(u.getJSONObject("social").optString(network, null))) return u;
        }
        return null;
    }

    public String login(int userId) throws JSONException {
        JSONObject u = users.get(userId);
        return u == null ? null : u.optString("login", null);
    }

    public JSONObject tripByRealUrl(String realUrl) throws JSONException {
        String r = realUrl.replaceAll("^/+", "").replaceAll("/+$", "");
        for (JSONObject t : trips.values()) if (t.getString("realUrl").equals(r)) return t;
        return null;
    }

    public List<JSONObject> messagesOf(int tripId) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject m : messages.values()) if (m.getInt("trip") == tripId) res.add(m);
        res.sort(Comparator.comparingInt(m -> m.optInt("position")));
        return res;
    }

    public List<JSONObject> answersOf(int messageId) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject a : answers.values()) if (a.getInt("message") == messageId) res.add(a);
        return res;
    }

    public List<JSONObject> feedbackOf(int answerId) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject f : feedbacks.values()) if (f.getInt("answer") == answerId) res.add(f);
        return res;
    }

    public int answerCountOfTrip(int tripId) throws JSONException {
        int n = 0;
        for (JSONObject a : answers.values()) if (a.getInt("trip") == tripId) n++;
        return n;
    }

    public static boolean contains(JSONArray a, Object v) {
        for (int i = 0; i < a.length(); i++) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) return true;
        return false;
    }

    public static void remove(JSONArray a, Object v) {
        for (int i = a.length() - 1; i >= 0; i--) if (String.valueOf(a.opt(i)).equals(String.valueOf(v))) a.remove(i);
    }

    public boolean isOwnTrip(JSONObject trip, Integer userId) throws JSONException {
        return userId != null && (trip.getInt("author") == userId || trip.optInt("owner") == userId);
    }

    /** Published, a live one in preview, or the viewer's own; private ones only for their subscribers. */
    public boolean canSee(JSONObject trip, Integer userId) throws JSONException {
        if (isOwnTrip(trip, userId)) return true;
        String status = trip.getString("status");
        boolean publicLivePreview = "preview".equals(status) && "live".equals(trip.optString("format")) && !trip.optBoolean("private");
        if (!"published".equals(status) && !publicLivePreview) return false;
        return !trip.optBoolean("private") || (userId != null && contains(trip.getJSONArray("subscribers"), userId));
    }

    // ---------------------------------------------------------------- rendering (the shapes the app reads)

    public JSONObject userRef(int userId) throws JSONException {
        JSONObject u = users.get(userId);
        JSONObject r = new JSONObject();
        r.put("id", userId);
        String login = u.optString("login", null);
        r.put("login", login == null ? "" : login);
        r.put("name", u.optString("fullName", login == null ? "" : login));
        r.put("fullName", u.opt("fullName") == null ? JSONObject.NULL : u.get("fullName"));
        r.put("place", u.opt("place") == null ? JSONObject.NULL : u.get("place"));
        r.put("license", u.optString("license", "license-copyright"));
        if (u.has("avatar")) r.put("avatarLink", new JSONObject().put("large", u.getString("avatar")).put("medium", u.getString("avatar")));
        String letter = login == null || login.isEmpty() ? "?" : login.substring(0, 1).toUpperCase(Locale.ROOT);
        String[] colours = {"#3b8bd0", "#e0803a", "#47a86b", "#b04fc2"};
        r.put("avatarDefault", new JSONArray().put(colours[userId % colours.length]).put(letter));
        return r;
    }

    public JSONObject tripRef(int userId) throws JSONException {
        JSONObject r = userRef(userId);
        JSONObject u = users.get(userId);
        if (u.has("birthdate")) r.put("info", new JSONObject().put("birthdate", u.get("birthdate")));
        return r;
    }

    public String dateString(JSONObject trip) throws JSONException {
        String d = trip.optString("startedAt", "");
        if (d.isEmpty()) d = trip.optString("monthStartedAt", "");
        if (d.isEmpty()) return "";
        LocalDate ld = LocalDate.parse(d);
        return ld.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH) + " " + ld.getYear();
    }

    public JSONArray countryList(JSONObject trip) throws JSONException {
        JSONArray res = new JSONArray();
        JSONArray ids = trip.getJSONArray("countries");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject c = crossroads.get(ids.getInt(i));
            if (c != null) res.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name")));
        }
        return res;
    }

    public int pushCount(int tripId) throws JSONException {
        int n = 0;
        for (JSONObject m : messagesOf(tripId)) if ("published".equals(m.getString("status"))) n++;
        return n;
    }

    public JSONObject trip(JSONObject t, Integer viewer) throws JSONException {
        int author = t.getInt("author");
        JSONObject r = new JSONObject();
        r.put("id", t.getInt("id"));
        r.put("author", tripRef(author));
        if (t.optInt("owner") > 0) r.put("owner", tripRef(t.getInt("owner")));
        r.put("private", t.optBoolean("private"));
        r.put("realUrl", t.getString("realUrl"));
        r.put("title", t.getString("title"));
        for (String k : new String[]{"coverColor", "vignetteColor", "summary", "startedAt", "endedAt", "monthStartedAt", "deletedAt"})
            r.put(k, t.opt(k) == null ? JSONObject.NULL : t.get(k));
        putImages(r, t);
        r.put("duration", t.has("duration") ? String.valueOf(t.get("duration")) : JSONObject.NULL);
        r.put("dateString", dateString(t));
        r.put("bubble", t.optString("bubble", "default"));
        r.put("status", t.getString("status"));
        r.put("format", t.optString("format", "report"));
        r.put("push", pushCount(t.getInt("id")));
        r.put("answer", answerCountOfTrip(t.getInt("id")));
        r.put("nSubscription", t.getJSONArray("subscribers").length() + t.getJSONArray("mailSubscribers").length());
        r.put("liked", viewer != null && contains(t.getJSONArray("likers"), viewer));
        r.put("likes", t.getJSONArray("likers").length());
        r.put("canLike", canSee(t, viewer));
        r.put("subscribed", viewer != null && contains(t.getJSONArray("subscribers"), viewer));
        r.put("canSubscribe", viewer != null && author != viewer);
        r.put("countryList", countryList(t));
        return r;
    }

    /** The trip's cover and vignette addresses; the served placeholder image for those never uploaded. */
    private void putImages(JSONObject r, JSONObject t) throws JSONException {
        r.put("coverUrl", t.opt("coverUrl") == null ? base + "media/2000x450/placeholder.png" : t.get("coverUrl"));
        r.put("vignetteUrl", t.opt("vignetteUrl") == null ? base + "media/750x750/placeholder.png" : t.get("vignetteUrl"));
    }

    public JSONObject tripLight(JSONObject t) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("id", t.getInt("id"));
        r.put("realUrl", t.getString("realUrl"));
        r.put("title", t.getString("title"));
        r.put("dateString", dateString(t));
        r.put("duration", t.has("duration") ? String.valueOf(t.get("duration")) : JSONObject.NULL);
        r.put("author", new JSONObject().put("id", t.getInt("author")).put("login", login(t.getInt("author"))));
        for (String k : new String[]{"coverColor", "vignetteColor"})
            r.put(k, t.opt(k) == null ? JSONObject.NULL : t.get(k));
        putImages(r, t);
        return r;
    }

    public JSONObject message(JSONObject m, Integer viewer) throws JSONException {
        JSONObject trip = trips.get(m.getInt("trip"));
        JSONObject value = new JSONObject();
        value.put("title", m.optString("title", ""));
        value.put("message", m.optString("message", "<main></main>"));
        if (m.has("bubble")) value.put("bubbleValue", m.get("bubble"));
        value.put("location", m.has("location") ? m.get("location") : JSONObject.NULL);
        JSONObject r = new JSONObject();
        r.put("id", m.getInt("id"));
        r.put("type", m.optString("type", "push"));
        r.put("position", m.getInt("position"));
        r.put("answer", answersOf(m.getInt("id")).size());
        r.put("status", m.getString("status"));
        r.put("text", new JSONObject().put("editable", isOwnTrip(trip, viewer)).put("value", value));
        return r;
    }

    /** The trip's messages that the viewer may read, keyed by id. */
    public JSONObject messageMap(JSONObject trip, Integer viewer) throws JSONException {
        JSONObject res = new JSONObject();
        for (JSONObject m : messagesOf(trip.getInt("id"))) {
            if (isOwnTrip(trip, viewer) || "published".equals(m.getString("status")))
                res.put(String.valueOf(m.getInt("id")), message(m, viewer));
        }
        return res;
    }

    private JSONObject authorOf(JSONObject item) throws JSONException {
        if (item.optInt("author") > 0 && users.containsKey(item.getInt("author"))) return userRef(item.getInt("author"));
        return new JSONObject().put("id", JSONObject.NULL).put("name", item.optString("guestName", "Guest"));
    }

    public JSONObject answer(JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getInt("id")).put("position", a.getInt("position"))
                .put("createdAt", a.getString("createdAt")).put("author", authorOf(a))
                .put("text", new JSONObject().put("value", new JSONObject().put("message", a.getString("text"))));
    }

    public JSONObject feedback(JSONObject f) throws JSONException {
        return new JSONObject().put("id", f.getInt("id")).put("position", f.getInt("position"))
                .put("createdAt", f.getString("createdAt")).put("author", authorOf(f))
                .put("text", new JSONObject().put("value", new JSONObject().put("feedback", f.getString("text"))));
    }

    public JSONObject feedbackMap(int answerId) throws JSONException {
        JSONObject res = new JSONObject();
        for (JSONObject f : feedbackOf(answerId)) res.put(String.valueOf(f.getInt("id")), feedback(f));
        return res;
    }

    public JSONObject event(JSONObject e) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("id", e.getInt("id"));
        for (String k : new String[]{"qName", "date", "message", "url", "image"}) r.put(k, e.opt(k) == null ? JSONObject.NULL : e.get(k));
        if (e.has("params")) r.put("params", e.get("params"));
        JSONArray us = new JSONArray();
        JSONArray ids = e.optJSONArray("users");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            us.put(ids.isNull(i) || !users.containsKey(ids.optInt(i)) ? new JSONObject().put("id", JSONObject.NULL) : userRef(ids.getInt(i)));
        }
        r.put("users", us);
        return r;
    }

    /** The user's events, newest first. */
    public List<JSONObject> eventsOf(int userId) throws JSONException {
        List<JSONObject> res = new ArrayList<>();
        for (JSONObject e : events.values()) if (e.getInt("user") == userId) res.add(e);
        res.sort((a, b) -> {
            int c = b.optString("date").compareTo(a.optString("date"));
            return c != 0 ? c : Integer.compare(b.optInt("id"), a.optInt("id"));
        });
        return res;
    }

    /** Records an event for {@code recipient} caused by {@code actor} about a trip; nothing when they are the same user. */
    public JSONObject addEvent(int recipient, Integer actor, String qName, String message, JSONObject trip, JSONObject params) throws JSONException {
        if (actor != null && actor == recipient) return null;
        JSONObject e = new JSONObject();
        e.put("id", newId());
        e.put("user", recipient);
        e.put("qName", qName);
        e.put("date", now());
        e.put("message", message);
        e.put("url", trip == null ? "" : trip.getString("realUrl"));
        e.put("image", trip == null || trip.opt("vignetteUrl") == null ? JSONObject.NULL : trip.get("vignetteUrl"));
        if (params == null) params = new JSONObject();
        if (trip != null) params.put("publication", trip.getInt("id")).put("publicationUrl", trip.getString("realUrl"));
        e.put("params", params);
        e.put("users", new JSONArray().put(actor == null ? JSONObject.NULL : actor));
        e.put("read", false);
        events.put(e.getInt("id"), e);
        return e;
    }

    // ---------------------------------------------------------------- journeys

    /** The planner's colours (predominant, edging) for each named colour of the journey edition. */
    static final Map<String, String[]> JOURNEY_COLOURS = Map.of(
            "black", new String[]{"#212121", "#9E9E9E"}, "brown", new String[]{"#8B5A2B", "#D7B48C"},
            "blue", new String[]{"#1E88E5", "#90CAF9"}, "purple", new String[]{"#8E24AA", "#CE93D8"},
            "turquoise", new String[]{"#00838F", "#80DEEA"}, "pink", new String[]{"#D81B60", "#F48FB1"},
            "green", new String[]{"#43A047", "#A5D6A7"}, "orange", new String[]{"#EF6C00", "#FFCC80"},
            "beige", new String[]{"#8D6E4A", "#E8D8B0"});

    static final String[] SLOTS = {"startIn", "startOut", "finishIn", "finishOut"};

    public void normalizeCard(JSONObject card) throws JSONException {
        int start = card.optInt("startInDay", 0);
        int finish = card.optInt("finishOutDay", card.optInt("finishInDay", start));
        if (!card.has("startInDay")) card.put("startInDay", start);
        if (!card.has("startOutDay")) card.put("startOutDay", start);
        // an accommodation's finishIn is its last night (the editors read it so), finishOut the day it is left
        if (!card.has("finishInDay")) card.put("finishInDay", "accommodation".equals(card.optString("type")) ? Math.max(start, finish - 1) : finish);
        if (!card.has("finishOutDay")) card.put("finishOutDay", finish);
        if (!card.has("cost")) card.put("cost", -1);
        if (!card.has("costCurrency")) card.put("costCurrency", 0);
    }

    public static String spreadOf(JSONObject card) throws JSONException {
        return card.getInt("startInDay") == card.getInt("finishOutDay") ? "both" : "start";
    }

    /** Puts the card at the end of its start day (and of its finish day), or of both. */
    public void placeInLayout(JSONObject journey, JSONObject card) throws JSONException {
        JSONObject layout = journey.getJSONObject("cards");
        int start = card.getInt("startInDay"), finish = card.getInt("finishOutDay");
        if (start == finish) {
            dayList(layout, start).put(new JSONArray().put(card.getInt("id")).put("both"));
        } else {
            dayList(layout, start).put(new JSONArray().put(card.getInt("id")).put("start"));
            dayList(layout, finish).put(new JSONArray().put(card.getInt("id")).put("finish"));
        }
    }

    public static JSONArray dayList(JSONObject layout, int day) {
        String k = String.valueOf(day);
        JSONArray list = layout.optJSONArray(k);
        if (list == null) {
            list = new JSONArray();
            try {
                layout.put(k, list);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    public void removeFromLayout(JSONObject journey, int cardId) throws JSONException {
        JSONObject layout = journey.getJSONObject("cards");
        for (String k : keys(layout)) {
            JSONArray day = layout.getJSONArray(k);
            for (int i = day.length() - 1; i >= 0; i--) if (day.getJSONArray(i).getInt(0) == cardId) day.remove(i);
        }
    }

    public static List<String> keys(JSONObject o) {
        List<String> res = new ArrayList<>();
        JSONArray n = o.names();
        for (int i = 0; n != null && i < n.length(); i++) res.add(n.optString(i));
        return res;
    }

    public String endAt(JSONObject j) throws JSONException {
        if (j.opt("beginAt") == null || j.isNull("beginAt")) return null;
        return LocalDate.parse(j.getString("beginAt")).plusDays(Math.max(0, j.getInt("days") - 1)).toString();
    }

    public double eurRate(int currencyId) throws JSONException {
        JSONObject c = currencies.get(currencyId);
        if (c == null || "EUR".equals(c.optString("qName"))) return 1;
        try {
            return Double.parseDouble(c.optString("rate", "1"));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private String autoTitle(JSONObject card, String spread) throws JSONException {
        String from = card.optString("startInLocationName", "");
        String to = card.optString("finishInLocationName", card.optString("startOutLocationName", ""));
        String title = card.optString("title", "");
        switch (card.getString("type")) {
            case "transport":
                return (from.isEmpty() ? "?" : from) + " → " + (to.isEmpty() ? "?" : to);
            case "accommodation":
                String name = from.isEmpty() ? "Accommodation" : from;
                return "finish".equals(spread) ? "Check-out: " + name : "start".equals(spread) ? "Check-in: " + name : name;
            case "rental":
                return ("finish".equals(spread) ? "Return: " : "Pick-up: ") + (from.isEmpty() ? "rental" : from);
            default:
                return !title.isEmpty() ? title : !from.isEmpty() ? from : card.getString("type");
        }
    }

    public JSONObject card(JSONObject c) throws JSONException {
        JSONObject r = new JSONObject(c.toString());
        r.remove("journey");
        r.put("autoTitle", new JSONObject().put("start", autoTitle(c, "start")).put("finish", autoTitle(c, "finish")).put("both", autoTitle(c, "both")));
        for (String s : SLOTS) {
            if (c.has(s + "Place") && !(c.get(s + "Place") instanceof JSONObject)) {
                String id = c.optString(s + "Place", "");
                if (id.isEmpty()) r.remove(s + "Place");
                else r.put(s + "Place", new JSONObject().put("id", id));
            }
        }
        return r;
    }

    /** §4.9: {cJourney:{id:Journey}, cCurrency:{...}} for the given journeys. */
    public JSONObject journeyData(List<JSONObject> list) throws JSONException {
        JSONObject cJourney = new JSONObject(), cCurrency = new JSONObject();
        for (JSONObject j : list) {
            int id = j.getInt("id");
            JSONObject r = new JSONObject();
            r.put("id", id);
            r.put("url", "journey/m/?journey=" + id);
            r.put("realUrl", login(j.getInt("user")) + "/journey/" + id);
            r.put("name", j.optString("name", ""));
            r.put("beginAt", j.opt("beginAt") == null ? JSONObject.NULL : j.get("beginAt"));
            String end = endAt(j);
            r.put("endAt", end == null ? JSONObject.NULL : end);
            r.put("dateString", end == null ? JSONObject.NULL : j.getString("beginAt") + " → " + end);
            r.put("days", j.getInt("days"));
            r.put("people", j.optInt("people", 1));
            for (String k : new String[]{"coverUrl", "mainColor", "peopleDetails"})
                if (j.has(k)) r.put(k, j.get(k));
            String[] colours = JOURNEY_COLOURS.get(j.optString("mainColor"));
            if (colours != null) r.put("predominantColor", colours[0]).put("edgingColor", colours[1]);
            r.put("cards", j.getJSONObject("cards"));
            r.put("currencies", j.getJSONArray("currencies"));
            JSONObject budget = new JSONObject("{\"accommodation\":0,\"activity\":0,\"transport\":0,\"site\":0,\"rental\":0}");
            JSONObject cCard = new JSONObject();
            Map<Integer, Integer> nightCard = new LinkedHashMap<>();
            for (JSONObject c : cards.values()) {
                if (c.getInt("journey") != id) continue;
                cCard.put(String.valueOf(c.getInt("id")), card(c));
                if (c.optInt("cost", -1) > 0) {
                    String type = c.getString("type");
                    budget.put(type, budget.optInt(type) + (int) Math.round(c.getInt("cost") * eurRate(c.optInt("costCurrency"))));
                }
                if ("accommodation".equals(c.getString("type"))) {
                    for (int d = c.getInt("startInDay"); d < c.getInt("finishOutDay"); d++) nightCard.put(d, c.getInt("id"));
                }
            }
            r.put("budgetDetails", budget);
            r.put("cCard", cCard);
            JSONObject cCrossroad = new JSONObject();
            JSONArray xs = j.getJSONArray("crossroads");
            for (int i = 0; i < xs.length(); i++) {
                JSONObject x = crossroads.get(xs.getInt(i));
                if (x != null) cCrossroad.put(String.valueOf(x.getInt("id")), new JSONObject()
                        .put("id", x.getInt("id")).put("name", x.getString("name"))
                        .put("cleanName", x.optString("cleanName", x.getString("name").toLowerCase(Locale.ROOT)))
                        .put("type", x.optString("type", "country")));
            }
            r.put("cCrossroad", cCrossroad);
            JSONObject cNight = new JSONObject();
            for (int d = 0; d < j.getInt("days") - 1; d++) {
                JSONObject n = new JSONObject().put("day", d);
                if (nightCard.containsKey(d)) n.put("card", nightCard.get(d));
                cNight.put(String.valueOf(d), n);
            }
            r.put("cNight", cNight);
            cJourney.put(String.valueOf(id), r);
            JSONArray cur = j.getJSONArray("currencies");
            for (int i = 0; i < cur.length(); i++) {
                JSONObject c = currencies.get(cur.getInt(i));
                if (c != null) cCurrency.put(String.valueOf(c.getInt("id")), c);
            }
        }
        return new JSONObject().put("cJourney", cJourney).put("cCurrency", cCurrency);
    }

    /** For tests: a deep copy of a record, so checks do not race the server. */
    public static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
