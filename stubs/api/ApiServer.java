// Stand-in for the app's JSON API server (not the real one): a small JDK-only server keeping its own state, started from a data file.
// Run from the project root: java stubs/api/ApiServer.java <keystore.jks> <storepass> <datafile>
// Listens on 127.0.0.1:443 (HTTPS) and 127.0.0.1:80 (HTTP). POST .../index_2.php with form fields (first `tag`) answers JSON;
// GET /api_v3/photos/chat.php?file=, /api_v3/photos/photo.php?id=&category=&density= and /photo.php?id=&category= serve uploads.

import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter LOOSE = DateTimeFormatter.ofPattern("u-M-d H:m[:s]");
    static final String[] PUB = {"UNIQUE_ID", "NAME", "GENDER", "RELATIONSHIP", "ORIENTATION", "AGE", "DESCRIPTION", "TIMESTAMP"};
    static final String[] ACCOUNT = {"NAME", "REGID", "GENDER", "RELATIONSHIP", "ORIENTATION", "AGE", "EMAIL", "LATITUDE", "LONGITUDE", "DESCRIPTION", "PASSWORD"};
    static final String[] EVENT = {"ID", "ID_PLACES", "ID_USERS", "TITLE", "SHORT_DESCRIPTION", "DESCRIPTION", "DATE_START", "DATE_END",
            "ADDRESS", "CITY", "TICKETS", "TICKETS_TOTAL", "PRICE", "LATITUDE", "LONGITUDE"};
    static final Set<String> NO_LOGIN = Set.of("forpass", "gayde_set_users", "gayde_update_users", "standin_add_row");
    // the list each reader takes before looking at success, so an error answer carries it empty
    static final Map<String, String> LISTS = Map.ofEntries(Map.entry("gayde_get_places_nearby", "places"),
            Map.entry("gayde_get_reviews", "reviews"), Map.entry("gayde_get_users_nearby", "users"), Map.entry("gayde_get_users_array", "users"),
            Map.entry("gayde_get_visualizations", "visualizations"), Map.entry("gayde_get_messages", "messages"),
            Map.entry("gayde_get_friendrequests", "friends_requests"), Map.entry("gayde_get_events_nearby", "events"),
            Map.entry("gayde_get_event", "events"), Map.entry("gayde_get_invitation", "invitations"),
            Map.entry("gayde_get_suggestion_event_places", "suggestions"), Map.entry("gayde_get_channels", "channels"));

    // tables: users, places, reviews, friends, messages, views, events, invitations, channels, videos, reports
    static final Map<String, List<Map<String, String>>> db = new HashMap<>();
    static final Map<String, byte[]> pictures = new HashMap<>();

    public static void main(String[] args) throws Exception {
        load(Files.readString(Path.of(args[2])));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : List.of(https, http)) {
            s.createContext("/", ApiServer::handle);
            s.start();
        }
        System.out.println("API stand-in ready");
    }

    @SuppressWarnings("unchecked")
    static void load(String text) {
        Map<String, Object> data = (Map<String, Object>) new Json(text).value();
        for (Map.Entry<String, Object> t : data.entrySet())
            for (Object o : (List<Object>) t.getValue()) {
                Map<String, String> row = new LinkedHashMap<>();
                ((Map<String, String>) o).forEach((k, v) -> row.put(k, when(v)));
                T(t.getKey()).add(row);
            }
    }

    // data file dates: "+3 21:00:00" = in 3 days at 21:00 UTC, "-1 09:00:00" = yesterday, "-90m" = 90 minutes ago
    static String when(String v) {
        if (v == null) return "";
        Matcher m = Pattern.compile("([+-]\\d+) (\\d\\d:\\d\\d:\\d\\d)").matcher(v);
        if (m.matches()) return LocalDate.now(ZoneOffset.UTC).plusDays(Integer.parseInt(m.group(1))) + " " + m.group(2);
        m = Pattern.compile("-(\\d+)m").matcher(v);
        if (m.matches()) return LocalDateTime.now(ZoneOffset.UTC).minusMinutes(Long.parseLong(m.group(1))).format(FMT);
        return v;
    }

    // ---------------------------------------------------------------- HTTP

    static synchronized void handle(HttpExchange x) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (path.endsWith("/index_2.php")) {
                q.putAll(form(new String(x.getRequestBody().readAllBytes(), UTF_8)));
                body = json(api(q)).getBytes(UTF_8);
            } else {
                String key = path.endsWith("/chat.php") ? "chat/" + q.get("file")
                        : path.endsWith("/photo.php") ? q.get("category") + "/" + q.get("id") : "";
                body = pictures.get(key);
                type = "image/jpeg";
                if (body == null) {
                    code = 404;
                    type = "text/plain";
                    body = "not found".getBytes(UTF_8);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            type = "text/plain";
            body = String.valueOf(e).getBytes(UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    // application/x-www-form-urlencoded, UTF-8; a repeated name keeps its last value (as PHP's $_POST)
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                // Unlike PHP's $_POST, a name ending in [] is not gathered into an array here, and
                // dots or spaces in a name are not turned into underscores: each name is kept
                // exactly as decoded.
                if (!kv.isEmpty()) m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
            }
        return m;
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            // On a malformed percent escape the whole field is kept undecoded, while PHP's form
            // decoding decodes the rest and leaves only the bad sequence as written.
            return s;
        }
    }

    static Map<String, Object> api(Map<String, String> p) {
        String tag = p.getOrDefault("tag", "");
        Map<String, String> me = one("users", "EMAIL", p.get("EMAIL"));
        if (!NO_LOGIN.contains(tag)) {
            if (me == null || !me.get("PASSWORD").equals(p.get("PASSWORD"))) return fail("1", LISTS.get(tag));
            if (num(p.get("LATITUDE")) != 0 || num(p.get("LONGITUDE")) != 0) {
                me.put("LATITUDE", p.get("LATITUDE"));
                me.put("LONGITUDE", p.get("LONGITUDE"));
            }
        }
        switch (tag) {
            case "login": case "gayde_get_users_email": return account(me);
            case "forpass": return me != null ? ok() : fail("1", null);
            case "gayde_set_users": return setUsers(p);
            case "gayde_update_users": return updateUsers(p);
            case "gayde_delete_users": return deleteUsers(me);
            case "gayde_set_alive": return setAlive(me);
            case "gayde_get_places_nearby": return placesNearby(p);
            case "gayde_get_reviews": return getReviews(p);
            case "gayde_set_reviews": return setReviews(p, me);
            case "gayde_get_users_nearby": return usersNearby(p, me);
            case "gayde_get_users_array": return usersArray(p);
            case "gayde_get_visualizations": return visualizations(me);
            case "gayde_set_visualizations": return setVisualizations(p, me);
            case "gayde_set_messages": return setMessages(p);
            case "gayde_get_messages": return getMessages(p);
            case "gayde_upload_chatpic": return uploadChatpic(p);
            case "gayde_set_report": return setReport(p);
            case "gayde_set_friendrequest": return setFriendrequest(p);
            case "gayde_set_friendship": return setFriendship(p);
            case "gayde_delete_friendship": return deleteFriendship(p);
            case "gayde_get_friendrequests": return friendRequests(p);
            case "gayde_get_events_nearby": return eventsNearby(p, me);
            case "gayde_get_event": return getEvent(p);
            case "gayde_get_invitation": return getInvitation(p);
            case "gayde_set_confirmation": return setConfirmation(p);
            case "gayde_set_events": return setEvents(p, me);
            case "gayde_upload_eventspic": return uploadEventspic(p);
            case "gayde_set_invitation": return setInvitation(p);
            case "gayde_delete_event": return deleteEvent(p, me);
            case "gayde_get_suggestion_event_places": return suggestions(p, me);
            case "gayde_get_channels": return ok("channels", all("channels", "LANGUAGE", p.get("LANGUAGE")));
            case "gayde_get_videos": return videos(p);
            // for tests: one more row of TABLE holding only the other fields sent (e.g. a place without TELEPHONE)
            case "standin_add_row": {
                Map<String, String> r = new LinkedHashMap<>(p);
                r.remove("tag");
                T(r.remove("TABLE")).add(r);
                return ok();
            }
            default: return fail("3", null);
        }
    }

    // ---------------------------------------------------------------- accounts

    static Map<String, Object> account(Map<String, String> u) {
        Map<String, String> m = pub(u);
        m.put("EMAIL", u.get("EMAIL"));
        return ok("users", List.of(m));
    }

    static Map<String, Object> setUsers(Map<String, String> p) {
        if (blank(p.get("EMAIL")) || blank(p.get("PASSWORD"))) return fail("3", null);
        if (one("users", "EMAIL", p.get("EMAIL")) != null) return fail("2", null);
        Map<String, String> u = new LinkedHashMap<>();
        u.put("UNIQUE_ID", "u" + nextId("users", "UNIQUE_ID"));
        T("users").add(u);
        return saveAccount(u, p);
    }

    static Map<String, Object> updateUsers(Map<String, String> p) {
        Map<String, String> u = one("users", "UNIQUE_ID", p.get("UNIQUE_ID"));
        if (u == null) return fail("1", null);
        Map<String, String> other = one("users", "EMAIL", p.get("EMAIL"));
        if (other != null && other != u) return fail("2", null);
        return saveAccount(u, p);
    }

    static Map<String, Object> saveAccount(Map<String, String> u, Map<String, String> p) {
        for (String k : ACCOUNT)
            if (p.containsKey(k)) u.put(k, p.get(k));
        u.put("TIMESTAMP", now());
        return account(u);
    }

    static Map<String, Object> deleteUsers(Map<String, String> me) {
        String id = me.get("UNIQUE_ID");
        T("users").remove(me);
        T("friends").removeIf(r -> id.equals(r.get("ID_FRIEND1")) || id.equals(r.get("ID_FRIEND2")));
        T("messages").removeIf(r -> id.equals(r.get("ID_RECEIVER")));
        T("invitations").removeIf(r -> id.equals(r.get("ID_USERS")));
        T("views").removeIf(r -> id.equals(r.get("ID_VIEWER")) || id.equals(r.get("ID_USERS")));
        return ok();
    }

    static Map<String, Object> setAlive(Map<String, String> me) {
        me.put("TIMESTAMP", now());
        return ok();
    }

    // ---------------------------------------------------------------- places and reviews

    static Map<String, Object> placesNearby(Map<String, String> p) {
        String category = p.getOrDefault("CATEGORY", "ANY");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> x : within(T("places"), p.get("LATITUDE"), p.get("LONGITUDE"), p.get("RADIUS")))
            if (category.equals("ANY") || category.equals(x.get("TYPE"))) {
                Map<String, String> m = new LinkedHashMap<>(x);
                m.put("AVERAGE", average(x.get("ID")));
                out.add(m);
            }
        return ok("places", out);
    }

    static String average(String place) {
        List<Map<String, String>> r = all("reviews", "ID_PLACES", place);
        double sum = 0;
        for (Map<String, String> x : r) sum += num(x.get("RATE"));
        return r.isEmpty() ? "0" : String.format(Locale.ROOT, "%.1f", sum / r.size());
    }

    static Map<String, Object> getReviews(Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : all("reviews", "ID_PLACES", p.get("PLACES"))) {
            Map<String, String> m = new LinkedHashMap<>(r);
            Map<String, String> u = one("users", "UNIQUE_ID", r.get("ID_USERS"));
            m.put("NAME", u == null ? "" : dec(u.get("NAME")));
            out.add(m);
        }
        out.sort(Comparator.comparing((Map<String, String> m) -> m.get("TIMESTAMP")).reversed());
        return ok("reviews", out);
    }

    static Map<String, Object> setReviews(Map<String, String> p, Map<String, String> me) {
        int rate = (int) num(p.get("RATE"));
        if (one("places", "ID", p.get("PLACES")) == null || rate < 1 || rate > 5) return fail("3", null);
        Map<String, String> r = one("reviews", "ID_PLACES", p.get("PLACES"), "ID_USERS", me.get("UNIQUE_ID"));
        if (r == null) {
            r = row("ID", "" + nextId("reviews", "ID"), "ID_PLACES", p.get("PLACES"), "ID_USERS", me.get("UNIQUE_ID"));
            T("reviews").add(r);
        }
        r.put("TIMESTAMP", now());
        r.put("REVIEW", p.getOrDefault("REVIEW", ""));
        r.put("RATE", "" + rate);
        r.put("LANGUAGE", p.getOrDefault("LANGUAGE", ""));
        return ok();
    }

    // ---------------------------------------------------------------- people

    static Map<String, String> pub(Map<String, String> u) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : PUB) m.put(k, u.getOrDefault(k, ""));
        int views = 0;
        for (Map<String, String> v : all("views", "ID_USERS", u.get("UNIQUE_ID"))) views += (int) num(v.get("VIEWS"));
        m.put("VISUALIZATIONS", "" + views);
        return m;
    }

    static Map<String, Object> usersNearby(Map<String, String> p, Map<String, String> me) {
        List<Map<String, String>> others = new ArrayList<>();
        for (Map<String, String> u : T("users"))
            if (u != me && !blank(u.get("LATITUDE"))) others.add(u);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> u : within(others, p.get("LATITUDE"), p.get("LONGITUDE"), p.get("RADIUS"))) {
            Map<String, String> m = pub(u);
            m.put("dist", "" + Math.round(dist(p.get("LATITUDE"), p.get("LONGITUDE"), u.get("LATITUDE"), u.get("LONGITUDE"))));
            out.add(m);
        }
        return ok("users", out);
    }

    static Map<String, Object> usersArray(Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String id : p.getOrDefault("IDS", "").split(",")) {
            Map<String, String> u = one("users", "UNIQUE_ID", id.trim());
            if (u != null) out.add(pub(u));
        }
        return ok("users", out);
    }

    static Map<String, Object> visualizations(Map<String, String> me) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> v : all("views", "ID_USERS", me.get("UNIQUE_ID"))) {
            Map<String, String> u = one("users", "UNIQUE_ID", v.get("ID_VIEWER"));
            if (u == null) continue;
            long d = Math.round(dist(me.get("LATITUDE"), me.get("LONGITUDE"), u.get("LATITUDE"), u.get("LONGITUDE")));
            out.add(row("ID_VIEWER", v.get("ID_VIEWER"), "NAME", u.get("NAME"), "VIEWS", v.get("VIEWS"), "DISTANCE", "" + d, "SEEN", v.get("SEEN")));
            out.get(out.size() - 1).values().removeIf(Objects::isNull); // a viewer made without a name has none
        }
        out.sort(Comparator.comparing((Map<String, String> m) -> m.get("SEEN")).reversed());
        return ok("visualizations", out);
    }

    // one more view by me on the profile of ID, seen now
    static Map<String, Object> setVisualizations(Map<String, String> p, Map<String, String> me) {
        if (one("users", "UNIQUE_ID", p.get("ID")) == null) return fail("3", null);
        Map<String, String> v = one("views", "ID_VIEWER", me.get("UNIQUE_ID"), "ID_USERS", p.get("ID"));
        if (v == null) T("views").add(v = row("ID_VIEWER", me.get("UNIQUE_ID"), "ID_USERS", p.get("ID"), "VIEWS", "0"));
        v.put("VIEWS", "" + ((int) num(v.get("VIEWS")) + 1));
        v.put("SEEN", now());
        return ok();
    }

    static Map<String, Object> setReport(Map<String, String> p) {
        if (one("users", "UNIQUE_ID", p.get("ID")) == null) return fail("3", null);
        T("reports").add(row("ID", p.get("ID"), "REPORTER", p.get("REPORTER"), "VIOLATION", p.getOrDefault("VIOLATION", ""),
                "MESSAGE", p.getOrDefault("MESSAGE", ""), "TIMESTAMP", now()));
        return ok();
    }

    // ---------------------------------------------------------------- messages and pictures

    static Map<String, Object> setMessages(Map<String, String> p) {
        if (one("users", "UNIQUE_ID", p.get("RECEIVER")) == null) return fail("3", null);
        String ts = now();
        T("messages").add(row("ID_RECEIVER", p.get("RECEIVER"), "ID_SENDER", p.get("SENDER"), "MESSAGE", p.getOrDefault("MESSAGE", ""), "TIMESTAMP", ts));
        return ok("timestamp", ts);
    }

    static Map<String, Object> getMessages(Map<String, String> p) {
        List<Map<String, String>> out = all("messages", "ID_RECEIVER", p.get("ID"));
        T("messages").removeIf(m -> out.stream().anyMatch(o -> o == m));
        return ok("messages", out);
    }

    static byte[] jpeg(String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64);
            return b.length > 2 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 ? b : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static Map<String, Object> uploadChatpic(Map<String, String> p) {
        byte[] b = jpeg(p.getOrDefault("PHOTO", ""));
        if (b == null || blank(p.get("UUID"))) return fail("3", null);
        pictures.put("chat/" + p.get("UUID") + ".jpg", b);
        return ok("timestamp", now());
    }

    static Map<String, Object> uploadEventspic(Map<String, String> p) {
        if (one("events", "ID", p.get("ID")) == null) return fail("3", null);
        if (blank(p.get("PHOTO"))) return ok();
        byte[] b = jpeg(p.get("PHOTO"));
        if (b == null) return fail("3", null);
        pictures.put("events/" + p.get("ID"), b);
        return ok();
    }

    // ---------------------------------------------------------------- friends

    static Map<String, String> friendship(String a, String b) {
        Map<String, String> r = one("friends", "ID_FRIEND1", a, "ID_FRIEND2", b);
        return r != null ? r : one("friends", "ID_FRIEND1", b, "ID_FRIEND2", a);
    }

    static Map<String, Object> setFriendrequest(Map<String, String> p) {
        String a = p.get("ID1"), b = p.get("ID2");
        if (one("users", "UNIQUE_ID", a) == null || one("users", "UNIQUE_ID", b) == null || a.equals(b)) return fail("3", null);
        if (friendship(a, b) == null) T("friends").add(row("ID_FRIEND1", a, "ID_FRIEND2", b, "FRIENDS", "0", "TIMESTAMP", now()));
        return ok();
    }

    static Map<String, Object> setFriendship(Map<String, String> p) {
        Map<String, String> r = one("friends", "ID_FRIEND1", p.get("ID1"), "ID_FRIEND2", p.get("ID2"), "FRIENDS", "0");
        if (r == null) return fail("3", null);
        r.put("FRIENDS", "1");
        r.put("TIMESTAMP", now());
        return ok();
    }

    static Map<String, Object> deleteFriendship(Map<String, String> p) {
        Map<String, String> r = friendship(p.get("ID1"), p.get("ID2"));
        return r != null && T("friends").remove(r) ? ok() : fail("3", null);
    }

    // accepted friendships name the other user in ID_FRIEND1; pending ones keep requester -> receiver
    static Map<String, Object> friendRequests(Map<String, String> p) {
        String id = p.get("ID");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : T("friends")) {
            if (!r.get("ID_FRIEND1").equals(id) && !r.get("ID_FRIEND2").equals(id)) continue;
            String other = r.get("ID_FRIEND1").equals(id) ? r.get("ID_FRIEND2") : r.get("ID_FRIEND1");
            Map<String, String> u = one("users", "UNIQUE_ID", other);
            if (u == null) continue;
            boolean friends = r.get("FRIENDS").equals("1");
            out.add(row("ID_FRIEND1", friends ? other : r.get("ID_FRIEND1"), "ID_FRIEND2", friends ? id : r.get("ID_FRIEND2"),
                    "FRIENDS", r.get("FRIENDS"), "NAME", u.get("NAME"), "TIMESTAMP", r.get("TIMESTAMP")));
        }
        return ok("friends_requests", out);
    }

    // ---------------------------------------------------------------- events

    static Map<String, String> event(Map<String, String> e) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : EVENT) m.put(k, e.getOrDefault(k, ""));
        m.values().removeIf(Objects::isNull); // a field the event was made without is left out
        int going = all("invitations", "ID_EVENTS", e.get("ID"), "GOING", "1").size();
        m.put("TICKETS", "" + Math.max(0, (int) num(e.get("TICKETS_TOTAL")) - going));
        return m;
    }

    static Map<String, Object> eventsNearby(Map<String, String> p, Map<String, String> me) {
        String since = normalize(p.get("TIMESTAMP")), id = me.get("UNIQUE_ID");
        List<Map<String, String>> seen = new ArrayList<>();
        for (Map<String, String> e : T("events"))
            if ((e.get("PUBLIC").equals("1") || e.get("ID_USERS").equals(id) || one("invitations", "ID_EVENTS", e.get("ID"), "ID_USERS", id, "INVITED", "1") != null)
                    && (since == null || e.get("DATE_END").compareTo(since) >= 0)) seen.add(e);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : within(seen, p.get("LATITUDE"), p.get("LONGITUDE"), p.get("RADIUS"))) out.add(event(e));
        return ok("events", out);
    }

    static Map<String, Object> getEvent(Map<String, String> p) {
        Map<String, String> e = one("events", "ID", p.get("ID"));
        return e == null ? fail("3", "events") : ok("events", List.of(event(e)));
    }

    static Map<String, Object> getInvitation(Map<String, String> p) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> i : all("invitations", "ID_USERS", p.get("ID"), "INVITED", "1")) {
            Map<String, String> e = one("events", "ID", i.get("ID_EVENTS"));
            if (e == null) continue;
            Map<String, String> m = event(e);
            m.put("ID_EVENTS", i.get("ID_EVENTS"));
            m.put("GOING", i.get("GOING"));
            out.add(m);
        }
        out.sort(Comparator.comparing(m -> m.get("DATE_START")));
        return ok("invitations", out);
    }

    static Map<String, Object> setConfirmation(Map<String, String> p) {
        String c = p.getOrDefault("CONFIRMATION", "");
        if (one("events", "ID", p.get("EVENT")) == null || one("users", "UNIQUE_ID", p.get("ID")) == null || !Set.of("0", "1", "2").contains(c))
            return fail("3", null);
        Map<String, String> i = one("invitations", "ID_EVENTS", p.get("EVENT"), "ID_USERS", p.get("ID"));
        if (i == null) T("invitations").add(row("ID_EVENTS", p.get("EVENT"), "ID_USERS", p.get("ID"), "GOING", c, "INVITED", "0"));
        else i.put("GOING", c);
        return ok();
    }

    static Map<String, Object> setEvents(Map<String, String> p, Map<String, String> me) {
        String start = normalize(p.get("DATE_START")), end = normalize(p.get("DATE_END"));
        if (blank(p.get("TITLE")) || start == null || end == null) return fail("3", "events");
        Map<String, String> e = row("ID", "" + nextId("events", "ID"), "ID_PLACES", p.getOrDefault("PLACES", "0"), "ID_USERS", me.get("UNIQUE_ID"),
                "TITLE", p.get("TITLE"), "SHORT_DESCRIPTION", p.get("SHORT_DESCRIPTION"), "DESCRIPTION", p.getOrDefault("DESCRIPTION", ""),
                "DATE_START", start, "DATE_END", end, "ADDRESS", p.getOrDefault("ADDRESS", ""), "CITY", p.getOrDefault("CITY", ""),
                "TICKETS_TOTAL", "" + (int) num(p.get("TICKETS")), "PRICE", blank(p.get("PRICE")) ? "0" : p.get("PRICE"),
                "LATITUDE", p.getOrDefault("LATITUDE", "0"), "LONGITUDE", p.getOrDefault("LONGITUDE", "0"), "PUBLIC", p.getOrDefault("PUBLIC", "1"));
        T("events").add(e);
        return ok("events", List.of(event(e)));
    }

    static Map<String, Object> setInvitation(Map<String, String> p) {
        if (one("events", "ID", p.get("EVENT")) == null) return fail("3", null);
        for (String id : p.getOrDefault("ID_ARRAY", "").split(",")) {
            if (one("users", "UNIQUE_ID", id) == null) continue;
            Map<String, String> i = one("invitations", "ID_EVENTS", p.get("EVENT"), "ID_USERS", id);
            if (i == null) T("invitations").add(row("ID_EVENTS", p.get("EVENT"), "ID_USERS", id, "GOING", "0", "INVITED", "1"));
            else i.put("INVITED", "1");
        }
        return ok();
    }

    static Map<String, Object> deleteEvent(Map<String, String> p, Map<String, String> me) {
        Map<String, String> e = one("events", "ID", p.get("EVENT"));
        if (e == null || !e.get("ID_USERS").equals(me.get("UNIQUE_ID"))) return fail("3", null);
        T("events").remove(e);
        T("invitations").removeIf(i -> i.get("ID_EVENTS").equals(e.get("ID")));
        pictures.remove("events/" + e.get("ID"));
        return ok();
    }

    static Map<String, Object> suggestions(Map<String, String> p, Map<String, String> me) {
        String q = p.getOrDefault("QUERY", "").trim().toLowerCase(Locale.ROOT);
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> x : T("places"))
            if ((x.get("NAME") + "\n" + x.get("ADDRESS") + "\n" + x.get("CITY")).toLowerCase(Locale.ROOT).contains(q)) found.add(x);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> x : within(found, me.get("LATITUDE"), me.get("LONGITUDE"), null))
            if (out.size() < 10) out.add(row("ID", x.get("ID"), "NAME", x.get("NAME"), "ADDRESS", x.get("ADDRESS"),
                    "LATITUDE", x.get("LATITUDE"), "LONGITUDE", x.get("LONGITUDE"), "CITY", x.get("CITY")));
        return ok("suggestions", out);
    }

    // ---------------------------------------------------------------- news

    // a YouTube Data API playlistItems page, wrapped in "videos"
    static Map<String, Object> videos(Map<String, String> p) {
        if (one("channels", "ID", p.get("CHANNEL")) == null) return fail("3", null);
        List<Map<String, String>> vids = all("videos", "CHANNEL", p.get("CHANNEL"));
        vids.sort(Comparator.comparing((Map<String, String> v) -> v.get("PUBLISHED")).reversed());
        List<Object> items = new ArrayList<>();
        for (Map<String, String> v : vids) {
            Map<String, Object> snippet = new LinkedHashMap<>();
            // This snippet has only publishedAt, title, description, thumbnails and resourceId,
            // while a playlistItem snippet from the YouTube Data API also carries fields such as
            // channelId, playlistId and position.
            snippet.put("publishedAt", v.get("PUBLISHED").replace(' ', 'T') + ".000Z");
            snippet.put("title", v.get("TITLE"));
            snippet.put("description", v.get("DESCRIPTION"));
            // Only the high thumbnail is given, and only with a url, while the YouTube Data API
            // lists several sizes (default, medium, high and others), each with url, width and
            // height.
            snippet.put("thumbnails", Map.of("high", Map.of("url",
                    "http://www.media-host.example/api_v3/photos/photo.php?id=" + v.get("VIDEO_ID") + "&category=videos&density=0")));
            snippet.put("resourceId", Map.of("kind", "youtube#video", "videoId", v.get("VIDEO_ID")));
            items.add(Map.of("kind", "youtube#playlistItem", "snippet", snippet));
        }
        // A playlistItems response from the YouTube Data API also has kind, etag and pageInfo and
        // splits long lists into pages linked by nextPageToken; this answer holds only items and
        // gives every video of the channel at once.
        return ok("videos", Map.of("items", items));
    }

    // ---------------------------------------------------------------- helpers

    static List<Map<String, String>> T(String table) {
        return db.computeIfAbsent(table, k -> new ArrayList<>());
    }

    static Map<String, String> row(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    // rows whose fields equal all the given key/value pairs
    static List<Map<String, String>> all(String table, String... kv) {
        List<Map<String, String>> out = new ArrayList<>();
        outer:
        for (Map<String, String> r : T(table)) {
            for (int i = 0; i < kv.length; i += 2)
                if (kv[i + 1] == null || !kv[i + 1].equals(r.get(kv[i]))) continue outer;
            out.add(r);
        }
        return out;
    }

    static Map<String, String> one(String table, String... kv) {
        List<Map<String, String>> r = all(table, kv);
        return r.isEmpty() ? null : r.get(0);
    }

    static int nextId(String table, String key) {
        int max = 0;
        for (Map<String, String> r : T(table)) max = Math.max(max, (int) num(r.get(key).replaceAll("\\D", "")));
        return max + 1;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "1");
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> fail(String error, String list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "0");
        m.put("error", error);
        if (list != null) m.put(list, List.of());
        return m;
    }

    static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(FMT);
    }

    // any "y-M-d H:m[:s]" date as "yyyy-MM-dd HH:mm:ss", or null
    static String normalize(String s) {
        try {
            return LocalDateTime.parse(s.trim(), LOOSE).format(FMT);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    // great-circle distance in metres (haversine)
    static double dist(String lat1, String lon1, String lat2, String lon2) {
        double p1 = Math.toRadians(num(lat1)), p2 = Math.toRadians(num(lat2));
        double dp = p2 - p1, dl = Math.toRadians(num(lon2) - num(lon1));
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // rows with LATITUDE/LONGITUDE within radius metres (no radius: all), nearest first
    static List<Map<String, String>> within(List<Map<String, String>> rows, String lat, String lon, String radius) {
        double r = blank(radius) ? Double.MAX_VALUE : num(radius);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> x : rows)
            if (dist(lat, lon, x.get("LATITUDE"), x.get("LONGITUDE")) <= r) out.add(x);
        out.sort(Comparator.comparingDouble(x -> dist(lat, lon, x.get("LATITUDE"), x.get("LONGITUDE"))));
        return out;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(json(e.getKey()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : (List<?>) o) j.add(json(v));
            return j.toString();
        }
        if (o == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    // a small JSON reader for the data file: objects, arrays, strings; other values are kept as their text
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                do {
                    ws();
                    String k = (String) value();
                    ws();
                    i++; // ':'
                    m.put(k, value());
                    ws();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                do {
                    l.add(value());
                    ws();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                for (char d; (d = s.charAt(i++)) != '"'; ) {
                    if (d == '\\') {
                        d = s.charAt(i++);
                        if (d == 'u') {
                            d = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                        else if (d == 'r') d = '\r';
                    }
                    b.append(d);
                }
                return b.toString();
            }
            int j = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(j, i);
            return w.equals("null") ? null : w;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
