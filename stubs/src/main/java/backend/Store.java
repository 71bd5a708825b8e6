package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * In-memory data of the stand-in backend (see Backend): tables of records (plain JSON objects as
 * in seed.json, one id space for all of them), the relations between users and items, sessions
 * and the files it holds. Nothing is written to disk.
 */
class Store {

    /** Tables whose records are items of the stream, and the kind each is sent as. */
    static final String[][] STREAM = {
            {"recipes", "RECIPE"}, {"events", "EVENT"}, {"lessons", "LESSON"}, {"media", null},
            {"posts", "FEED"}, {"blog_posts", "BLOG_POST"}, {"urls", "URL"}};

    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    private final Map<String, JSONObject> byId = new HashMap<>();
    private final Map<JSONObject, String> tableOf = new HashMap<>();

    /** "a>b": a follows b. */
    final Set<String> follows = new LinkedHashSet<>();
    /** "a>b": a asked to follow b (b's profile is private). */
    final Set<String> requests = new LinkedHashSet<>();
    /** "uid>itemId" */
    final Set<String> likes = new LinkedHashSet<>();
    final Set<String> favourites = new LinkedHashSet<>();
    final Set<String> lessonsBought = new LinkedHashSet<>();
    /** "uid>eventId" -> paid tickets not yet generated. */
    final Map<String, Integer> credits = new HashMap<>();
    /** token -> uid */
    final Map<String, String> tokens = new HashMap<>();
    /** uid -> invoice data */
    final Map<String, JSONObject> invoices = new HashMap<>();
    /** uid -> notification settings ({"enable_all":1} or {name:0/1}) */
    final Map<String, JSONObject> notifySettings = new HashMap<>();
    final Set<String> fakedPayments = new HashSet<>();
    /** Files written by the app, by path ("/data/..."). */
    final Map<String, byte[]> files = new HashMap<>();
    /** Files the seed names, served as placeholders. */
    private final Set<String> seedFiles = new HashSet<>();
    private int nextId = 1000;

    static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            if (in == null)
                throw new IllegalStateException("backend/seed.json is not on the class path");
            Store s = new Store();
            s.load(new JSONObject(new String(Backend.readAll(in), StandardCharsets.UTF_8)));
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend: bad seed", e);
        }
    }

    private void load(JSONObject seed) throws JSONException {
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String key = it.next();
            JSONArray a = seed.getJSONArray(key);
            switch (key) {
                case "follows":
                case "follow_requests":
                case "likes":
                case "favourites":
                case "lessons_bought":
                    Set<String> set = key.equals("follows") ? follows : key.equals("follow_requests") ? requests
                            : key.equals("likes") ? likes : key.equals("favourites") ? favourites : lessonsBought;
                    for (int i = 0; i < a.length(); i++)
                        set.add(a.getJSONArray(i).getString(0) + ">" + a.getJSONArray(i).getString(1));
                    break;
                default:
                    for (int i = 0; i < a.length(); i++)
                        add(key, a.getJSONObject(i));
            }
        }
        for (JSONObject u : t("users"))
            if (u.has("invoice"))
                invoices.put(u.getString("id"), (JSONObject) u.remove("invoice"));
        for (Object rec : byId.values().toArray())
            collectFiles(rec);
    }

    private void collectFiles(Object o) {
        if (o instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) o).keys(); it.hasNext(); )
                collectFiles(((JSONObject) o).opt(it.next()));
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++)
                collectFiles(((JSONArray) o).opt(i));
        } else if (o instanceof String && ((String) o).matches("/?data/.*")) {
            seedFiles.add(((String) o).startsWith("/") ? (String) o : "/" + o);
        }
    }

    // ---------------------------------------------------------------- records

    List<JSONObject> t(String table) {
        List<JSONObject> l = tables.get(table);
        if (l == null)
            tables.put(table, l = new ArrayList<>());
        return l;
    }

    JSONObject get(String id) {
        return id == null ? null : byId.get(id);
    }

    /** The record of that table with that id, or null. */
    JSONObject get(String table, String id) {
        JSONObject o = get(id);
        return o != null && table.equals(tableOf.get(o)) ? o : null;
    }

    String tableOf(JSONObject rec) {
        return tableOf.get(rec);
    }

    JSONObject add(String table, JSONObject rec) {
        try {
            if (!rec.has("id"))
                rec.put("id", newId());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        t(table).add(rec);
        byId.put(rec.optString("id"), rec);
        tableOf.put(rec, table);
        return rec;
    }

    void remove(JSONObject rec) {
        if (rec == null)
            return;
        String table = tableOf.remove(rec);
        if (table != null)
            t(table).remove(rec);
        byId.remove(rec.optString("id"));
    }

    String newId() {
        while (byId.containsKey(String.valueOf(nextId)))
            nextId++;
        return String.valueOf(nextId++);
    }

    /** The kind an item is sent as (RECIPE, EVENT, LESSON, PICTURE, VIDEO, FEED, ...), or null. */
    String kind(JSONObject rec) {
        String table = tableOf.get(rec);
        if (table == null)
            return null;
        if (table.equals("media"))
            return rec.optString("type", "PICTURE");
        if (table.equals("comments"))
            return "COMMENT";
        for (String[] s : STREAM)
            if (s[0].equals(table))
                return s[1];
        return null;
    }

    boolean isStream(JSONObject rec) {
        String table = tableOf.get(rec);
        for (String[] s : STREAM)
            if (s[0].equals(table))
                return true;
        return false;
    }

    List<JSONObject> streamItems() {
        List<JSONObject> l = new ArrayList<>();
        for (String[] s : STREAM)
            l.addAll(t(s[0]));
        return l;
    }

    /** The user who made a record ("user" or "author" field). */
    String owner(JSONObject rec) {
        return rec.has("author") ? rec.optString("author") : rec.optString("user");
    }

    // ---------------------------------------------------------------- relations

    static String pair(String a, String b) {
        return a + ">" + b;
    }

    boolean follows(String a, String b) {
        return follows.contains(pair(a, b));
    }

    int count(Set<String> rel, String id, boolean left) {
        int n = 0;
        for (String p : rel)
            if (left ? p.startsWith(id + ">") : p.endsWith(">" + id))
                n++;
        return n;
    }

    List<String> related(Set<String> rel, String id, boolean left) {
        List<String> l = new ArrayList<>();
        for (String p : rel) {
            int i = p.indexOf('>');
            if (left && p.substring(0, i).equals(id))
                l.add(p.substring(i + 1));
            else if (!left && p.substring(i + 1).equals(id))
                l.add(p.substring(0, i));
        }
        return l;
    }

    void forget(Set<String> rel, String id) {
        rel.removeIf(p -> p.startsWith(id + ">") || p.endsWith(">" + id));
    }

    // ---------------------------------------------------------------- files

    byte[] file(String path) {
        byte[] f = files.get(path);
        if (f != null || !seedFiles.contains(path))
            return f;
        if (path.endsWith(".mp4")) {
            try (InputStream in = Store.class.getResourceAsStream("/backend/video.mp4")) {
                return in == null ? null : Backend.readAll(in);
            } catch (IOException e) {
                return null;
            }
        }
        return Backend.png(path, 64, 64);
    }

    // ---------------------------------------------------------------- time

    static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    static String now() {
        return format(System.currentTimeMillis());
    }

    static String format(long ms) {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date(ms));
    }

    /** Milliseconds of a "yyyy-MM-dd[ HH:mm:ss]" date; 0 when empty or unreadable. */
    static long ms(String date) {
        if (date == null || date.isEmpty())
            return 0;
        try {
            return new SimpleDateFormat(date.length() > 10 ? FORMAT : "yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
