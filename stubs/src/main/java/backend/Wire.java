package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSON writers of the stand-in backend (see Backend): turn the store's records into the shapes
 * the app's object parsers read, as seen by one user. Flags go out as 1/"1", absent values are
 * left out rather than sent as null, pictures as paths starting with "/data/".
 */
class Wire {

    private static final long ONLINE_MS = 5 * 60 * 1000;

    private final Store s;
    /** The user the answer is for; null when nobody is logged in. */
    final String me;

    Wire(Store s, String me) {
        this.s = s;
        this.me = me;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2)
            put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** Puts a value, leaving out null and empty strings. */
    static void put(JSONObject o, String k, Object v) {
        if (v == null || (v instanceof String && ((String) v).isEmpty()))
            return;
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copy(JSONObject from, JSONObject to, String... keys) {
        for (String k : keys)
            put(to, k, from.opt(k));
    }

    JSONArray list(List<JSONObject> recs, Mapper m) {
        JSONArray a = new JSONArray();
        for (JSONObject r : recs) {
            JSONObject j = m.map(r);
            if (j != null)
                a.put(j);
        }
        return a;
    }

    interface Mapper {
        JSONObject map(JSONObject rec);
    }

    // ---------------------------------------------------------------- users

    boolean online(JSONObject u) {
        return System.currentTimeMillis() - u.optLong("last_seen") < ONLINE_MS;
    }

    /** A user as lists show it (UsersElement), with "type" so UserElement can read it too. */
    JSONObject user(JSONObject u) {
        if (u == null)
            return null;
        String id = u.optString("id");
        JSONObject o = o("id", id, "object_type", "User", "first_name", u.optString("first_name"),
                "last_name", u.optString("last_name"), "username", u.optString("username"),
                "picture", u.optString("picture"), "level", u.optInt("level", 1),
                "type", u.optString("type", "FUUDLER"));
        int recipes = 0;
        for (JSONObject r : s.t("recipes"))
            if (id.equals(r.optString("author")) && r.optInt("published") == 1)
                recipes++;
        put(o, "count_recipes", recipes);
        put(o, "count_media", countBy("media", id));
        put(o, "count_followers", s.count(s.follows, id, false));
        put(o, "count_followings", s.count(s.follows, id, true));
        put(o, "count_lessons", countBy("lessons", id));
        put(o, "count_events", countBy("events", id));
        if (u.has("last_seen"))
            put(o, "last_seen", u.optLong("last_seen"));
        put(o, "isOnline", online(u) ? 1 : 0);
        put(o, "gps", u.optString("gps"));
        return o;
    }

    private int countBy(String table, String uid) {
        int n = 0;
        for (JSONObject r : s.t(table))
            if (uid.equals(s.owner(r)))
                n++;
        return n;
    }

    /** The full profile (UserElement); private data only for the user themself. */
    JSONObject profile(JSONObject u) {
        JSONObject o = user(u);
        if (o == null)
            return null;
        String id = u.optString("id");
        boolean self = id.equals(me);
        copy(u, o, "bio", "location", "birthdate", "city", "nation");
        put(o, "cover_original", u.optString("cover"));
        put(o, "gender", u.optString("gender", "UNDEFINED"));
        put(o, "fb_id", "0");
        put(o, "public_profile", u.optInt("public_profile", 1) == 1 ? "1" : "0");
        JSONArray tags = u.optJSONArray("hashtags");
        put(o, "data", o("hashtags", tags == null ? new JSONArray() : tags, "blog_name", u.optString("blog_name"),
                "blog_url", u.optString("blog_url"), "locale_name", u.optString("locale_name"),
                "price_name", u.optString("price_name")));
        if (self) {
            copy(u, o, "email", "telephone", "node_token");
            int unread = 0;
            for (JSONObject n : s.t("notifications"))
                if (id.equals(n.optString("user")) && n.optInt("read") == 0)
                    unread++;
            put(o, "unread_notifications", unread);
        }
        if (canSee(u)) {
            List<JSONObject> recipes = new ArrayList<>();
            for (JSONObject r : newest(s.t("recipes")))
                if (id.equals(r.optString("author")) && r.optInt("published") == 1 && recipes.size() < 3)
                    recipes.add(r);
            put(o, "last_recipes", list(recipes, this::item));
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject e : newest(s.t("events")))
                if (id.equals(e.optString("author")) && events.size() < 3)
                    events.add(e);
            put(o, "last_events", list(events, this::item));
            JSONArray fuudlers = new JSONArray();
            List<String> following = s.related(s.follows, id, true);
            for (int i = following.size() - 1; i >= 0 && fuudlers.length() < 3; i--)
                if (s.get("users", following.get(i)) != null)
                    fuudlers.put(user(s.get("users", following.get(i))));
            put(o, "last_fuudlers", fuudlers);
        }
        return o;
    }

    /** Whether me may see what u posts: u is public, me, or followed by me. */
    boolean canSee(JSONObject u) {
        String id = u.optString("id");
        return u.optInt("public_profile", 1) == 1 || id.equals(me) || (me != null && s.follows(me, id));
    }

    // ---------------------------------------------------------------- stream items

    /** Any item of the stream, in the shape its kind is read in; null when it can't be. */
    JSONObject item(JSONObject rec) {
        String kind = s.kind(rec);
        if (kind == null)
            return null;
        JSONObject o = o("id", rec.optString("id"), "object_type", kind, "item_type", kind, "type", kind);
        JSONObject author = s.get("users", s.owner(rec));
        if (author == null)
            return null;
        switch (kind) {
            case "RECIPE":
                recipe(rec, o);
                break;
            case "EVENT":
            case "LESSON":
                event(rec, o, kind);
                break;
            case "PICTURE":
            case "VIDEO":
                media(rec, o);
                break;
            case "FEED":
                if (!post(rec, o))
                    return null;
                break;
            case "BLOG_POST":
                copy(rec, o, "title", "url");
                put(o, "cover_square", rec.optString("cover"));
                put(o, "author", user(author));
                break;
            case "URL":
                copy(rec, o, "title", "description", "site_name", "url", "image");
                put(o, "user", user(author));
                break;
            default:
                return null;
        }
        String id = rec.optString("id");
        put(o, "count_likes", likes(id));
        put(o, "count_share", shares(id));
        List<JSONObject> comments = comments(id);
        put(o, "count_comments", comments.size());
        put(o, "liked", me != null && s.likes.contains(Store.pair(me, id)) ? 1 : 0);
        List<JSONObject> last = comments.subList(Math.max(0, comments.size() - 2), comments.size());
        put(o, "last_comments", list(last, this::comment));
        return o;
    }

    int likes(String id) {
        return s.count(s.likes, id, false);
    }

    int shares(String id) {
        int n = 0;
        for (JSONObject p : s.t("posts"))
            if (id.equals(p.optString("element")))
                n++;
        return n + s.get(id).optInt("shares");
    }

    /** The comments of an item, oldest first. */
    List<JSONObject> comments(String id) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : s.t("comments"))
            if (id.equals(c.optString("item")) && s.get("users", c.optString("user")) != null)
                l.add(c);
        return l;
    }

    private void recipe(JSONObject r, JSONObject o) {
        copy(r, o, "title", "content", "url", "recipe_url", "category");
        put(o, "cover_square", r.optString("cover"));
        put(o, "author", user(s.get("users", r.optString("author"))));
        put(o, "people", r.optInt("people"));
        put(o, "cost", r.optInt("cost"));
        put(o, "cooking_time", r.optInt("cooking_time"));
        put(o, "preparation_time", r.optInt("preparation_time"));
        put(o, "published", r.optInt("published"));
        put(o, "level", r.optInt("level"));
        put(o, "date", Store.ms(r.optString("date")));
        JSONArray tags = new JSONArray();
        JSONArray t = r.optJSONArray("hashtags");
        for (int i = 0; t != null && i < t.length(); i++)
            tags.put(o("name", t.optString(i)));
        put(o, "hashtags", tags);
        JSONArray steps = new JSONArray();
        JSONArray st = r.optJSONArray("steps");
        for (int i = 0; st != null && i < st.length(); i++) {
            JSONObject step = st.optJSONObject(i);
            steps.put(o("id", String.valueOf(i), "content", step.optString("content"), "picture", step.optString("picture")));
        }
        put(o, "steps", steps);
        JSONArray ingredients = new JSONArray();
        JSONArray in = r.optJSONArray("ingredients");
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject g = in.optJSONObject(i);
            ingredients.put(o("id", String.valueOf(i), "name", g.optString("name"),
                    "quantity", g.optDouble("quantity", 0), "type", g.optInt("type")));
        }
        put(o, "ingredients", ingredients);
    }

    /** Whether me has bought or booked the event or lesson. */
    boolean purchased(JSONObject e) {
        String id = e.optString("id");
        if (me == null)
            return false;
        if ("lessons".equals(s.tableOf(e)))
            return s.lessonsBought.contains(Store.pair(me, id));
        if (s.credits.containsKey(Store.pair(me, id)))
            return true;
        for (JSONObject t : s.t("tickets"))
            if (id.equals(t.optString("event")) && me.equals(t.optString("user")))
                return true;
        return false;
    }

    /** Participants: tickets generated or still due for an event, buyers of a lesson. */
    List<String> participants(JSONObject e) {
        String id = e.optString("id");
        List<String> users = new ArrayList<>();
        if ("lessons".equals(s.tableOf(e))) {
            users.addAll(s.related(s.lessonsBought, id, false));
        } else {
            for (JSONObject t : s.t("tickets"))
                if (id.equals(t.optString("event")) && !users.contains(t.optString("user")))
                    users.add(t.optString("user"));
            for (String k : s.credits.keySet())
                if (k.endsWith(">" + id) && !users.contains(k.substring(0, k.indexOf('>'))))
                    users.add(k.substring(0, k.indexOf('>')));
        }
        return users;
    }

    /** Tickets sold or generated for an event. */
    int sold(JSONObject e) {
        String id = e.optString("id");
        int n = 0;
        for (JSONObject t : s.t("tickets"))
            if (id.equals(t.optString("event")))
                n++;
        for (java.util.Map.Entry<String, Integer> c : s.credits.entrySet())
            if (c.getKey().endsWith(">" + id))
                n += c.getValue();
        return n;
    }

    private void event(JSONObject e, JSONObject o, String kind) {
        copy(e, o, "title", "place", "content", "url");
        put(o, "price", e.optDouble("price", 0));
        put(o, "count_participants", participants(e).size());
        put(o, "cover", e.optString("cover"));
        put(o, "timestamp_start", e.optString("start"));
        put(o, "timestamp_end", e.optString("end"));
        put(o, "purchased", purchased(e) ? "1" : "0");
        boolean over = Store.ms(e.optString("end")) != 0 && Store.ms(e.optString("end")) < System.currentTimeMillis();
        put(o, "is_over", over ? 1 : 0);
        if (kind.equals("EVENT")) {
            int max = e.optInt("max_tickets");
            put(o, "max_tickets", max);
            put(o, "available_tickets", Math.max(0, max - sold(e)));
            put(o, "is_buyable", e.optInt("is_buyable", 1) == 1 && !over ? 1 : 0);
        }
        put(o, "user", user(s.get("users", e.optString("author"))));
    }

    private void media(JSONObject m, JSONObject o) {
        if ("VIDEO".equals(m.optString("type")))
            put(o, "picture_url", m.optString("thumbnail"));
        else
            put(o, "filename", m.optString("filename"));
        put(o, "user", user(s.get("users", m.optString("user"))));
        put(o, "location", m.optJSONObject("location"));
        copy(m, o, "gps", "title");
        put(o, "editable_text", m.optString("text"));
        put(o, "placeholders", placeholders(m.optString("text")));
        put(o, "item_id", m.optString("id"));
        put(o, "numeric_timestamp", Store.ms(m.optString("date")));
    }

    private boolean post(JSONObject p, JSONObject o) {
        String text = p.optString("text");
        put(o, "text", text.isEmpty() ? " " : text);
        if (p.has("element")) {
            JSONObject shared = s.get(p.optString("element"));
            JSONObject el = shared == null || !s.isStream(shared) || "posts".equals(s.tableOf(shared)) ? null : item(shared);
            if (el == null)
                return false;
            put(o, "element", el);
            put(o, "placeholders", el.has("placeholders") ? el.opt("placeholders") : new JSONArray());
            put(o, "sharedPlaceholders", placeholders(text));
        } else {
            put(o, "placeholders", placeholders(text));
        }
        put(o, "user", user(s.get("users", p.optString("user"))));
        put(o, "location", p.optJSONObject("location"));
        put(o, "gps", p.optString("gps"));
        put(o, "numeric_timestamp", Store.ms(p.optString("date")));
        return true;
    }

    JSONObject comment(JSONObject c) {
        JSONObject u = s.get("users", c.optString("user"));
        if (u == null)
            return null;
        return o("id", c.optString("id"), "object_type", "COMMENT", "text", c.optString("text"), "user", user(u),
                "liked", me != null && s.likes.contains(Store.pair(me, c.optString("id"))) ? 1 : 0,
                "count_likes", likes(c.optString("id")),
                "placeholders", placeholders(c.optString("text")), "timestamp", c.optString("date"));
    }

    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);

    /** Mentions (@Name Surname, @username) and hashtags of a text, in the order they appear. */
    JSONArray placeholders(String text) {
        List<Object[]> found = new ArrayList<>();
        for (JSONObject u : s.t("users")) {
            String full = "@" + u.optString("first_name") + " " + u.optString("last_name");
            String nick = "@" + u.optString("username");
            for (String name : new String[]{full, nick}) {
                int i = text.indexOf(name);
                if (name.length() > 1 && i >= 0) {
                    found.add(new Object[]{i, o("id", u.optString("id"), "pattern", "mention", "name", name,
                            "start_index", i, "length", name.length())});
                    break;
                }
            }
        }
        Matcher m = HASHTAG.matcher(text);
        while (m.find())
            found.add(new Object[]{m.start(), o("id", m.group(1), "pattern", "hashtag", "name", m.group(),
                    "start_index", m.start(), "length", m.group().length())});
        Collections.sort(found, (a, b) -> (Integer) a[0] - (Integer) b[0]);
        JSONArray a = new JSONArray();
        for (Object[] f : found)
            a.put(f[1]);
        return a;
    }

    /** Newest first, by the record's "date". */
    static List<JSONObject> newest(List<JSONObject> l) {
        List<JSONObject> c = new ArrayList<>(l);
        // Dates count seconds: of two items written in the same second, the later one comes first.
        Collections.reverse(c);
        Collections.sort(c, (a, b) -> Long.compare(Store.ms(b.optString("date")), Store.ms(a.optString("date"))));
        return c;
    }

    // ---------------------------------------------------------------- other objects

    JSONObject conversation(JSONObject c) {
        JSONArray users = c.optJSONArray("users");
        String other = null;
        for (int i = 0; users != null && i < users.length(); i++)
            if (!users.optString(i).equals(me))
                other = users.optString(i);
        JSONObject u = s.get("users", other);
        if (u == null)
            return null;
        int count = 0;
        String last = c.optString("date");
        for (JSONObject m : s.t("messages"))
            if (c.optString("id").equals(m.optString("cid"))) {
                count++;
                last = m.optString("date");
            }
        return o("id", c.optString("id"), "object_type", "CONVERSATION", "count_messages", count,
                "last_update", last, "user", profile(u));
    }

    static JSONObject message(JSONObject m) {
        return o("id", m.optString("id"), "object_type", "MESSAGE", "text", m.optString("text"),
                "uid", m.optString("uid"), "cid", m.optString("cid"), "timestamp", m.optString("date"));
    }

    JSONObject notification(JSONObject n) {
        JSONObject o = o("id", n.optString("id"), "read", n.optInt("read"));
        copy(n, o, "type", "item_type", "item_id", "target_uid", "user_id", "alert", "message", "text",
                "notification_type", "parent_type", "parent_id", "cid", "mid", "url");
        put(o, "timestamp", n.optString("date"));
        JSONObject from = s.get("users", n.optString("user_id"));
        if (from != null) {
            put(o, "sender", o("picture", from.optString("picture"),
                    "title", from.optString("first_name") + " " + from.optString("last_name")));
            put(o, "user_title", from.optString("first_name") + " " + from.optString("last_name"));
            put(o, "picture", from.optString("picture"));
        }
        return o;
    }

    static JSONObject ticket(JSONObject t) {
        return o("id", t.optString("id"), "object_type", "TICKET", "first_name", t.optString("first_name"),
                "last_name", t.optString("last_name"), "timestamp", t.optString("date"));
    }

    static JSONObject prize(JSONObject p) {
        return o("id", p.optString("id"), "object_type", "PRIZE", "title", p.optString("title"),
                "points", p.optInt("points"), "type", p.optString("type"), "cover_cropped", p.optString("cover"));
    }

    JSONObject history(JSONObject h) {
        JSONObject o = o("id", h.optString("id"), "object_type", "POINTS", "action", h.optString("action"),
                "points", h.optInt("points"), "timestamp", h.optString("date"));
        if (h.has("from") && s.get("users", h.optString("from")) != null)
            put(o, "user", profile(s.get("users", h.optString("from"))));
        return o;
    }

    static JSONObject invoice(String uid, JSONObject i) {
        JSONObject o = o("id", uid, "object_type", "INVOICE");
        copy(i, o, "customer_type", "nation", "title", "address", "city", "address_zone", "address_code",
                "document_type", "document_code", "email", "first_name", "last_name");
        return o;
    }

    static JSONObject interest(JSONObject i) {
        return o("id", i.optString("id"), "name", i.optString("name"), "picture", i.optString("picture"));
    }
}
