/*
 * Each exchange goes through handle, which parses a Req from the path segments, the query and any
 * non-multipart form body, then hands it to route. route masks the user or set id and the card id
 * as "*" to pick a handler by method and path, and falls back to images, audio and plain HTML
 * pages. A handler returns maps and lists that json turns into the reply, or Raw bytes sent as
 * they are. A thrown Fail sets the status and body, and any other runtime exception becomes a 500.
 * The maps of users, sets, tokens, images and audio names, and the one counter ids behind every
 * new id, are shared by all handlers. Because handle is synchronized, requests run one at a time
 * against that state.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web API (JDK only; the app's hosts are not reachable here). A small working
 * server on a loopback port that keeps users, tokens, sets, cards and images in memory and answers
 * the endpoints the app calls, in the shapes its code parses. Every user is a free member; the
 * server offers no way to become premium. Card audio comes from a speech service that is not
 * rebuilt: each side's text gets its own URL serving a short silent MP3. Start it with
 * StubServer.start(port) (0 = any free port) or main [port]; point the app at url() through the
 * system property cram.api.url.
 */
public class StubServer implements HttpHandler {
    static final int PAGE = 20;
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    static final byte[] SILENCE = silence();

    /** Lifetimes in ms of the tokens issued from now on; a test shortens them to expire a token. */
    public long accessTtl = 3600_000L, refreshTtl = 14 * 86400_000L;
    /** "METHOD /path" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Deck> sets = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Set<String> audio = new HashSet<>();
    private long ids = 3534461;

    public static class User {
        public final String id, joined = now();
        public String username, password, email, social, agreementDate = "";
        public int type = 1;
        public long periodStarted, periodEnds;
        final List<String> sets = new ArrayList<>(), studied = new ArrayList<>(), favorites = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    static class Deck {
        String id, owner, title = "", subject = "", description = "", access = "public",
                langFront = "", langBack = "", langHint = "", created = now(), modified = created;
        int views;
        final List<Card> cards = new ArrayList<>();
    }

    static class Card {
        String id, front, back, hint, modified;
        boolean html;
        String[] image = new String[3], audio = new String[3];
    }

    static class Token {
        final String user;
        final long ends;
        final boolean refresh;

        Token(String user, long ends, boolean refresh) {
            this.user = user;
            this.ends = ends;
            this.refresh = refresh;
        }
    }

    static class Raw {
        final String type;
        final byte[] data;

        Raw(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    static class Fail extends RuntimeException {
        final int code;
        final Object body;

        Fail(int code, Object body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    /** One request: method, path segments, query and form fields, raw body. */
    class Req {
        final String method, contentType;
        final String[] path;
        final byte[] body;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath().substring(1).split("/");
            body = ex.getRequestBody().readAllBytes();
            contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            form(ex.getRequestURI().getRawQuery());
            if (!contentType.startsWith("multipart/")) form(new String(body, StandardCharsets.UTF_8));
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                String[] nv = pair.split("=", 2);
                params.computeIfAbsent(dec(nv[0]), k -> new ArrayList<>()).add(nv.length > 1 ? dec(nv[1]) : "");
            }
        }

        boolean has(String name) {
            return params.containsKey(name);
        }

        String p(String name) {
            return has(name) ? params.get(name).get(0) : "";
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        /** The signed-in user, null without a token; an unknown or expired token is refused. */
        User caller() {
            String h = ex.getRequestHeaders().getFirst("Authorization");
            String t = h == null ? "" : h.replaceFirst("^Bearer", "").trim();
            if (t.isEmpty()) return null;
            Token k = tokens.get(t);
            if (k == null || k.refresh || k.ends < System.currentTimeMillis())
                throw fail(401, "invalid_grant", "The access token is invalid or has expired");
            return users.get(k.user);
        }

        User me() {
            User u = caller();
            if (u == null) throw fail(401, "invalid_request", "Please sign in first");
            return u;
        }

        /** The contents of the multipart parts with this name, in order. */
        List<byte[]> parts(String name) {
            List<byte[]> out = new ArrayList<>();
            int b = contentType.indexOf("boundary=");
            if (b < 0) return out;
            String boundary = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0 || !part.substring(0, h).contains("name=\"" + name + "\"")) continue;
                String data = part.substring(h + 4);
                if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
                out.add(data.getBytes(StandardCharsets.ISO_8859_1));
            }
            return out;
        }
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        User team = addUser("samples", null, "samples@studydeck.example");
        Deck d = new Deck();
        d.id = "3534460";
        d.owner = team.id;
        d.title = "The planets";
        d.subject = "Astronomy";
        d.description = "The planets of the solar system";
        d.langFront = d.langBack = d.langHint = "en";
        String[][] cards = {{"Mercury", "The planet closest to the sun", "1st"},
                {"Venus", "The hottest planet", "2nd"}, {"Earth", "The planet we live on", "3rd"},
                {"Mars", "The red planet", "4th"}, {"Jupiter", "The largest planet", "5th"}};
        for (String[] c : cards) addCard(d, c[0], c[1], c[2], false, new String[3]);
        sets.put(d.id, d);
        team.sets.add(d.id);
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub API server running: -Dcram.api.url=" + s.url());
    }

    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The record of a user, for tests (e.g. to make one premium). */
    public synchronized User user(String username) {
        return byName(username);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            Req r = new Req(ex);
            requests.add(r.method + " " + ex.getRequestURI().getPath());
            out = route(r);
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            code = 500;
            out = err("server_error", e.toString());
        }
        Raw raw = out instanceof Raw ? (Raw) out : new Raw("application/json", json(out).getBytes(StandardCharsets.UTF_8));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(code, raw.data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(raw.data);
        }
    }

    private Object route(Req r) {
        String[] p = r.path, s = p.clone();
        if (p.length > 2 && (p[1].equals("users") || p[1].equals("sets"))) {
            s[2] = "*";
            if (p.length > 4) s[4] = "*";
        }
        switch (r.method + " /" + String.join("/", s)) {
            case "POST /oauth2/token": return refresh(r);
            case "POST /v2/user": return signUp(r);
            case "POST /v2/user/login": return login(r);
            case "POST /v2/user-social": return social(r);
            case "POST /v2/user/forgot-password": return forgotPassword(r);
            case "PUT /v2/user/change-password": return changePassword(r);
            case "PUT /v2/user/change-email": return changeEmail(r);
            case "POST /v2/user/accept-terms-agreement":
                r.me().agreementDate = now();
                return obj("status", 1, "message", "Terms accepted");
            case "GET /v2/users/*": return profile(r, p[2]);
            case "POST /v2/users/*/favorites/*":
            case "DELETE /v2/users/*/favorites/*": return favorite(r, p[2], p[4]);
            case "GET /v2/search/sets": return search(r);
            case "GET /v2/sets": return several(r);
            case "POST /v2/sets": return createSet(r);
            case "GET /v2/sets/*": return oneSet(r, p[2]);
            case "PUT /v2/sets/*": return updateSet(r, own(r, p[2]));
            case "DELETE /v2/sets/*": return deleteSet(own(r, p[2]));
            case "POST /v2/sets/*/cards": return addCard(r, own(r, p[2]));
            case "PUT /v2/sets/*/cards/*": return editCard(r, own(r, p[2]), p[4]);
            case "DELETE /v2/sets/*/cards/*":
            case "DELETE /v2/sets/*/multi_cards/*": return deleteCards(own(r, p[2]), p[4]);
            case "POST /v2/images": return upload(r);
        }
        if (r.method.equals("GET") && p.length == 2 && p[0].equals("images") && images.containsKey(p[1].replace(".jpg", "")))
            return new Raw("image/jpeg", images.get(p[1].replace(".jpg", "")));
        if (r.method.equals("GET") && p.length == 2 && p[0].equals("audio") && audio.contains(p[1]))
            return new Raw("audio/mpeg", SILENCE);
        if (p[0].equals("crm")) return new Raw("text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        if (p.length == 4 && p[1].equals("games"))
            return page(p[2] + " game", "The game for " + p[3] + " is not part of this stand-in.");
        if (p[p.length - 1].matches("terms|privacy"))
            return page(p[p.length - 1].equals("terms") ? "Terms of use" : "Privacy policy",
                    "Stand-in page: the service's text is not part of this server.");
        throw fail(404, "not_found", "No such endpoint: " + r.method + " " + r.ex.getRequestURI().getPath());
    }

    // accounts

    private Object refresh(Req r) {
        Token t = tokens.get(r.p("refresh_token"));
        if (t == null || !t.refresh || t.ends < System.currentTimeMillis())
            throw fail(400, "invalid_grant", "The refresh token is invalid or has expired");
        tokens.remove(r.p("refresh_token"));
        return auth(users.get(t.user));
    }

    private Object signUp(Req r) {
        String name = r.p("username").trim(), email = r.p("email").trim();
        Map<String, Object> errors = obj();
        if (name.length() < 3) errors.put("username", List.of(err("invalid_username", "A username needs at least 3 characters")));
        else if (byName(name) != null) errors.put("username", List.of(err("username_taken", "This username is already taken")));
        if (r.p("password").length() < 6) errors.put("password", List.of(err("invalid_password", "A password needs at least 6 characters")));
        if (!email.matches(EMAIL)) errors.put("email", List.of(err("invalid_email", "This email address is not valid")));
        else if (byEmail(email) != null) errors.put("email", List.of(err("email_taken", "This email address is already registered")));
        if (!errors.isEmpty()) throw new Fail(400, obj("errors", errors));
        return auth(addUser(name, r.p("password"), email));
    }

    private Object login(Req r) {
        User u = byName(r.p("username"));
        if (u == null) u = byEmail(r.p("username"));
        if (u == null || u.password == null || !u.password.equals(r.p("password")))
            throw new Fail(400, obj("error", "Incorrect username or password"));
        return auth(u);
    }

    /** Status 3: an email is needed; status 4: the username is taken (user_login names it). */
    private Object social(Req r) {
        String key = r.p("provider") + ":" + r.p("id"), email = r.p("email").trim();
        if (r.p("provider").isEmpty() || r.p("id").isEmpty()) throw fail(400, "invalid_request", "provider and id are needed");
        User u = null;
        for (User x : users.values()) if (key.equals(x.social)) u = x;
        if (u == null && !email.isEmpty() && (u = byEmail(email)) != null) u.social = key;
        if (u == null) {
            if (!email.matches(EMAIL)) return obj("status", 3, "message", "An email address is needed");
            String name = r.has("username") ? r.p("username").trim()
                    : (r.p("first_name") + r.p("last_name")).replaceAll("[^A-Za-z0-9_]", "").toLowerCase(Locale.US);
            if (name.length() < 3 || byName(name) != null)
                return obj("status", 4, "user_login", name, "message", "Please choose another username");
            u = addUser(name, null, email);
            u.social = key;
        }
        return auth(u);
    }

    private Object forgotPassword(Req r) {
        if (byEmail(r.p("email").trim()) == null) throw fail(400, "invalid_email", "No account uses this email address");
        return obj("status", 1, "message", "Instructions to reset your password were sent to " + r.p("email").trim());
    }

    private Object changePassword(Req r) {
        User u = r.me();
        if (u.password == null || !u.password.equals(r.p("old_password")))
            throw multiFail("invalid_password", "The current password is not correct");
        if (r.p("new_password").length() < 6) throw multiFail("invalid_password", "A password needs at least 6 characters");
        u.password = r.p("new_password");
        return obj("status", 1, "message", "Your password was changed");
    }

    private Object changeEmail(Req r) {
        User u = r.me();
        String email = r.p("email").trim();
        if (!r.p("old_email").trim().equalsIgnoreCase(u.email)) throw multiFail("invalid_email", "The current email address is not correct");
        if (!email.matches(EMAIL)) throw multiFail("invalid_email", "This email address is not valid");
        if (byEmail(email) != null) throw multiFail("email_taken", "This email address is already registered");
        u.email = email;
        return obj("status", 1, "message", "Your email address was changed");
    }

    private Object profile(Req r, String id) {
        User u = r.me();
        if (!u.id.equals(id)) throw fail(403, "forbidden", "This profile is not yours");
        if (r.p("membership").equals("1"))
            return obj("user_login", u.username, "user_type", u.type, "email", u.email,
                    "current_period_started", u.periodStarted, "current_period_ends", u.periodEnds);
        return obj("username", u.username, "email", u.email, "date_joined", u.joined,
                "meta", obj("agreementDate", u.agreementDate), "sets", summaries(u, u.sets),
                "studied", obj("total", summaries(u, u.studied).size(), "sets", summaries(u, u.studied)),
                "favorites", obj("total", summaries(u, u.favorites).size(), "sets", summaries(u, u.favorites)));
    }

    private Object favorite(Req r, String userId, String setId) {
        User u = r.me();
        if (!u.id.equals(userId)) throw fail(403, "forbidden", "These favorites are not yours");
        u.favorites.remove(setId);
        if (r.method.equals("POST")) u.favorites.add(0, seen(u, setId).id);
        return obj("status", 1);
    }

    // sets and cards

    private Object search(Req r) {
        r.caller();
        String[] words = r.p("qstr").toLowerCase(Locale.US).trim().split("\\s+");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Deck d : sets.values()) {
            String t = d.title.toLowerCase(Locale.US), all = t + " " + (d.subject + " " + d.description).toLowerCase(Locale.US);
            float score = 0;
            for (String w : words) {
                if (w.isEmpty() || !all.contains(w)) {
                    score = 0;
                    break;
                }
                score += t.contains(w) ? 2 : 1;
            }
            if (score == 0 || !d.access.equals("public")) continue;
            Map<String, Object> m = summary(d);
            m.put("score", score);
            m.put("user_id", d.owner);
            m.put("user_name", users.get(d.owner).username);
            found.add(m);
        }
        found.sort(Comparator.comparing(m -> -(Float) m.get("score")));
        int page = Math.max(1, r.p("page").matches("\\d+") ? Integer.parseInt(r.p("page")) : 1);
        List<Map<String, Object>> results = found.subList(Math.min((page - 1) * PAGE, found.size()), Math.min(page * PAGE, found.size()));
        return obj("total_matches", found.size(), "page", page, "results", results.isEmpty() ? null : results);
    }

    private Object several(Req r) {
        User u = r.caller();
        List<Object> out = new ArrayList<>();
        for (String id : r.p("id").split(","))
            if (sets.containsKey(id) && visible(sets.get(id), u)) out.add(full(sets.get(id)));
        return out;
    }

    private Object oneSet(Req r, String id) {
        User u = r.caller();
        Deck d = seen(u, id);
        d.views++;
        if (u != null && !u.id.equals(d.owner)) {
            u.studied.remove(id);
            u.studied.add(0, id);
        }
        return List.of(full(d));
    }

    private Object createSet(Req r) {
        User u = r.me();
        if (r.p("title").trim().isEmpty()) return obj("status", 0, "message", "A set needs a title");
        Deck d = new Deck();
        d.id = String.valueOf(ids++);
        d.owner = u.id;
        info(d, r);
        List<String> front = r.all("front[]");
        Map<String, Object> cards = obj(), audios = obj();
        for (int i = 0; i < front.size(); i++) {
            Card c = addCard(d, front.get(i), at(r.all("back[]"), i), at(r.all("hint[]"), i), r.p("html").equals("1"), new String[]{
                    image(at(r.all("front_image_id[]"), i)), image(at(r.all("image_id[]"), i)), image(at(r.all("hint_image_id[]"), i))});
            cards.put(String.valueOf(i), c.id);
            audios.put(String.valueOf(i), audio(c));
        }
        sets.put(d.id, d);
        u.sets.add(0, d.id);
        return obj("status", 1, "set_id", d.id, "message", "The set was created", "url", url(d),
                "card_count", d.cards.size(), "cards", cards, "audio", audios);
    }

    private Object updateSet(Req r, Deck d) {
        if (r.p("type").equals("update-position")) {
            d.cards.sort(Comparator.comparingInt(c -> r.p("position[" + c.id + "]").matches("\\d+")
                    ? Integer.parseInt(r.p("position[" + c.id + "]")) : Integer.MAX_VALUE));
        } else {
            if (r.has("title") && r.p("title").trim().isEmpty()) return obj("status", 0, "message", "A set needs a title");
            info(d, r);
        }
        d.modified = now();
        return obj("status", 1, "message", "The set was updated");
    }

    private Object deleteSet(Deck d) {
        sets.remove(d.id);
        for (User u : users.values()) {
            u.sets.remove(d.id);
            u.studied.remove(d.id);
            u.favorites.remove(d.id);
        }
        return obj("status", 1, "message", "The set was deleted");
    }

    private Object addCard(Req r, Deck d) {
        Card c = addCard(d, r.p("front"), r.p("back"), r.p("hint"), r.p("html").equals("1"),
                new String[]{image(r.p("front_image_id")), image(r.p("image_id")), image(r.p("hint_image_id"))});
        return obj("status", 1, "card_id", c.id, "audio", audio(c));
    }

    /** An image id field left out keeps the image; "null" (or an unknown id) removes it. */
    private Object editCard(Req r, Deck d, String cardId) {
        Card c = d.cards.stream().filter(x -> x.id.equals(cardId)).findFirst()
                .orElseThrow(() -> fail(404, "not_found", "This card does not exist"));
        String[] keys = {"front_image_id", "image_id", "hint_image_id"};
        for (int i = 0; i < 3; i++) if (r.has(keys[i])) c.image[i] = image(r.p(keys[i]));
        write(d, c, r.p("front"), r.p("back"), r.p("hint"), r.p("html").equals("1"));
        return obj("status", 1, "message", "The card was updated", "audio", audio(c));
    }

    private Object deleteCards(Deck d, String cardIds) {
        List<String> gone = List.of(cardIds.split(","));
        d.cards.removeIf(c -> gone.contains(c.id));
        d.modified = now();
        return obj("status", 1, "message", "Deleted");
    }

    private Object upload(Req r) {
        r.me();
        List<Object> out = new ArrayList<>();
        for (byte[] data : r.parts("image_data[]")) {
            String id = String.valueOf(ids++);
            images.put(id, data);
            out.add(obj("id", id, "url", imageUrl(id)));
        }
        if (out.isEmpty()) throw fail(400, "invalid_request", "No image_data[] part was sent");
        return obj("images", out);
    }

    private Card addCard(Deck d, String front, String back, String hint, boolean html, String[] image) {
        Card c = new Card();
        c.id = String.valueOf(ids++);
        c.image = image;
        write(d, c, front, back, hint, html);
        d.cards.add(c);
        return c;
    }

    private void write(Deck d, Card c, String front, String back, String hint, boolean html) {
        c.front = front;
        c.back = back;
        c.hint = hint;
        c.html = html;
        c.audio = new String[]{speech(front), speech(back), speech(hint)};
        c.modified = d.modified = now();
    }

    private void info(Deck d, Req r) {
        if (r.has("title")) d.title = r.p("title").trim();
        if (r.has("subject[]")) d.subject = String.join(", ", r.all("subject[]"));
        if (r.has("description")) d.description = r.p("description");
        if (r.has("access")) d.access = r.p("access").equals("private") ? "private" : "public";
        if (r.has("lang_front")) d.langFront = r.p("lang_front");
        if (r.has("lang_back")) d.langBack = r.p("lang_back");
        if (r.has("lang_hint")) d.langHint = r.p("lang_hint");
    }

    private Deck own(Req r, String id) {
        User u = r.me();
        Deck d = seen(u, id);
        if (!d.owner.equals(u.id)) throw fail(403, "forbidden", "Only the owner can change this set");
        return d;
    }

    private Deck seen(User u, String id) {
        Deck d = sets.get(id);
        if (d == null) throw fail(404, "not_found", "This set does not exist");
        if (!visible(d, u)) throw fail(403, "forbidden", "This set is private");
        return d;
    }

    private static boolean visible(Deck d, User u) {
        return d.access.equals("public") || u != null && u.id.equals(d.owner);
    }

    private List<Object> summaries(User u, List<String> ids) {
        List<Object> out = new ArrayList<>();
        for (String id : ids) if (sets.containsKey(id) && visible(sets.get(id), u)) out.add(summary(sets.get(id)));
        return out;
    }

    private Map<String, Object> summary(Deck d) {
        boolean hasImage = d.cards.stream().anyMatch(c -> c.image[0] != null || c.image[1] != null || c.image[2] != null);
        return obj("set_id", d.id, "title", d.title, "subject", d.subject, "description", d.description, "url", url(d),
                "created", d.created, "last_modified", d.modified, "access", d.access, "lang_front", d.langFront,
                "lang_back", d.langBack, "lang_hint", d.langHint, "views", d.views, "card_count", d.cards.size(),
                "has_image", hasImage ? 1 : 0);
    }

    private Map<String, Object> full(Deck d) {
        List<Object> cards = new ArrayList<>();
        for (Card c : d.cards)
            cards.add(obj("card_id", c.id, "front", c.front, "back", c.back, "hint", c.hint, "has_html", c.html,
                    "image_front", imageUrl(c.image[0]), "image_url", imageUrl(c.image[1]), "image_hint", imageUrl(c.image[2]),
                    "audio_front", c.audio[0], "audio_back", c.audio[1], "audio_hint", c.audio[2], "last_modified", c.modified));
        Map<String, Object> m = summary(d);
        m.put("cards", cards);
        return m;
    }

    private static Map<String, Object> audio(Card c) {
        return obj("front", c.audio[0], "back", c.audio[1], "hint", c.audio[2]);
    }

    /** The URL of the speech for a text ("" for no text); every call gives a new name. */
    private String speech(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        String name = (ids++) + ".mp3";
        audio.add(name);
        return url() + "/audio/" + name;
    }

    private String image(String id) {
        return images.containsKey(id) ? id : null;
    }

    private String imageUrl(String id) {
        return id == null ? null : url() + "/images/" + id + ".jpg";
    }

    private static String url(Deck d) {
        String slug = d.title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return "https://www.studydeck.example/flashcards/" + (slug.isEmpty() ? "set" : slug) + "-" + d.id;
    }

    private Object auth(User u) {
        long now = System.currentTimeMillis();
        String access = UUID.randomUUID().toString().replace("-", ""), refresh = UUID.randomUUID().toString().replace("-", "");
        tokens.put(access, new Token(u.id, now + accessTtl, false));
        tokens.put(refresh, new Token(u.id, now + refreshTtl, true));
        return obj("access_token", access, "refresh_token", refresh, "user_id", u.id, "user_name", u.username,
                "token_type", "Bearer", "expires_in", accessTtl / 1000, "scope", "read read_write read_write_delete", "status", 1);
    }

    private User addUser(String name, String password, String email) {
        User u = new User(String.valueOf(ids++));
        u.username = name;
        u.password = password;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    private User byName(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    // helpers

    private static Raw page(String title, String text) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title><script>function gamePause() {}</script></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String at(List<String> list, int i) {
        return i < list.size() ? list.get(i) : "";
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        return f.format(new Date());
    }

    /** Twenty MPEG-1 Layer III frames (32 kbit/s, 44.1 kHz, mono) with empty side info: silence. */
    private static byte[] silence() {
        byte[] b = new byte[104 * 20];
        for (int i = 0; i < b.length; i += 104) {
            b[i] = (byte) 0xFF;
            b[i + 1] = (byte) 0xFB;
            b[i + 2] = 0x10;
            b[i + 3] = (byte) 0xC0;
        }
        return b;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> err(String error, String description) {
        return obj("error", error, "error_description", description);
    }

    static Fail fail(int code, String error, String description) {
        return new Fail(code, err(error, description));
    }

    static Fail multiFail(String error, String description) {
        return new Fail(400, obj("error", List.of(error), "error_description", List.of(description)));
    }

    /** JSON text of maps, collections, numbers, booleans and strings; null map entries are left out. */
    static String json(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                if (e.getValue() != null) j.add(json(e.getKey()) + ":" + json(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (Collection<?>) o) j.add(json(x));
            return j.toString();
        }
        if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char c : o.toString().toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }
}
