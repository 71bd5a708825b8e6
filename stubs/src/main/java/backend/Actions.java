package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Wire.o;
import static backend.Wire.put;

/**
 * The API actions of the stand-in backend (see Backend): each reads the request's form
 * parameters, changes or reads the Store and answers the data of the envelope.
 */
class Actions {

    // Parameter names the app's API client sends (see com.brirenex.fuudly.API).
    static final String UID = "uid", TOKEN = "token";
    static final String START = "start", COUNT = "count";

    private final Store s;
    private final Map<String, Action> actions = new HashMap<>();

    interface Action {
        Object run(Call c) throws Exception;
    }

    /** An answer of status "error" with this message. */
    static class ApiError extends RuntimeException {
        ApiError(String message) {
            super(message);
        }
    }

    Actions(Store s) {
        this.s = s;
        session();
        users();
        stream();
        recipes();
        messages();
        notifications();
        shop();
        prizes();
    }

    private void on(String name, Action a) {
        actions.put(name, a);
    }

    /** Same action under other names. */
    private void alias(String name, String... others) {
        for (String o : others)
            actions.put(o, actions.get(name));
    }

    JSONObject run(String action, Backend.Req r) {
        Action a = actions.get(action);
        try {
            if (a == null)
                throw new ApiError("Azione sconosciuta: " + action);
            Call c = new Call(r);
            Object data = a.run(c);
            JSONObject out = o("status", "ok");
            put(out, "data", data);
            for (Iterator<String> it = r.extras.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, r.extras.get(k));
            }
            return out;
        } catch (ApiError e) {
            return o("status", "error", "message", e.getMessage());
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            return o("status", "error", "message", "Errore del server: " + e);
        } catch (Exception e) {
            return o("status", "error", "message", String.valueOf(e));
        }
    }

    // ---------------------------------------------------------------- one call

    class Call {
        final Backend.Req r;
        /** The logged-in user, or null. */
        final JSONObject user;
        final String me;
        final Wire w;

        Call(Backend.Req r) {
            this.r = r;
            String uid = r.get(UID), token = r.get(TOKEN);
            JSONObject u = uid != null && token != null && uid.equals(s.tokens.get(token)) ? s.get("users", uid) : null;
            user = u;
            me = u == null ? null : uid;
            if (u != null)
                Wire.put(u, "last_seen", System.currentTimeMillis());
            w = new Wire(s, me);
        }

        /** The first of these parameters that is given and not empty, else null. */
        String p(String... names) {
            for (String n : names) {
                String v = r.get(n);
                if (v != null && !v.isEmpty() && !v.equals("null"))
                    return v;
            }
            return null;
        }

        String need(String... names) {
            String v = p(names);
            if (v == null)
                throw new ApiError("Parametro mancante: " + names[0]);
            return v;
        }

        boolean flag(String... names) {
            String v = p(names);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        int num(int def, String... names) {
            try {
                String v = p(names);
                return v == null ? def : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The logged-in user; an error when nobody is. */
        JSONObject user() {
            if (user == null)
                throw new ApiError("Sessione scaduta, effettua di nuovo l'accesso");
            return user;
        }

        String me() {
            return user().optString("id");
        }

        /** The values of a repeated key sent as k[], k[1], k[2], ... (or k[0], k[1], ...). */
        List<String> list(String key) {
            TreeMap<Integer, String> m = new TreeMap<>();
            Pattern pat = Pattern.compile(Pattern.quote(key) + "\\[(\\d*)\\]");
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                Matcher mt = pat.matcher(e.getKey());
                if (mt.matches())
                    m.put(mt.group(1).isEmpty() ? 0 : Integer.parseInt(mt.group(1)), e.getValue());
            }
            if (m.isEmpty() && r.get(key) != null && r.get(key).startsWith("[")) {
                JSONArray a = array(r.get(key));
                for (int i = 0; i < a.length(); i++)
                    m.put(i, a.optString(i));
            }
            return new ArrayList<>(m.values());
        }

        /** A JSON array sent as the key's value; null when the key is not sent. */
        JSONArray objects(String key) {
            return r.get(key) == null ? null : array(r.get(key));
        }

        /** The page of a list asked by start/count (everything when not given). */
        <T> List<T> page(List<T> all) {
            int start = Math.max(0, num(0, START)), count = num(Integer.MAX_VALUE, COUNT);
            if (start >= all.size())
                return new ArrayList<>();
            return new ArrayList<>(all.subList(start, (int) Math.min(all.size(), (long) start + count)));
        }

        JSONArray items(List<JSONObject> recs) {
            return w.list(page(recs), w::item);
        }

        JSONArray users(List<JSONObject> recs) {
            return w.list(page(recs), w::user);
        }

        /** The uploaded file, whatever its field name. */
        byte[] file() {
            return r.files.isEmpty() ? null : r.files.values().iterator().next();
        }

        String fileName() {
            return r.fileNames.isEmpty() ? "" : r.fileNames.values().iterator().next();
        }

        String base() {
            return "http://" + (r.host == null ? "localhost" : r.host);
        }
    }

    static JSONArray array(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new ApiError("JSON non valido");
        }
    }

    private List<JSONObject> usersById(List<String> ids) {
        List<JSONObject> l = new ArrayList<>();
        for (String id : ids)
            if (s.get("users", id) != null)
                l.add(s.get("users", id));
        return l;
    }

    private JSONObject userArg(Call c) {
        String id = c.p("id", "user_id", "target_uid", "target");
        JSONObject u = id == null ? c.user() : s.get("users", id);
        if (u == null)
            throw new ApiError("Utente inesistente");
        return u;
    }

    /** A stream item or comment named by the request. */
    private JSONObject itemArg(Call c) {
        JSONObject rec = s.get(c.need("id", "item_id", "element_id", "object_id"));
        if (rec == null || (!s.isStream(rec) && !"comments".equals(s.tableOf(rec))))
            throw new ApiError("Contenuto inesistente");
        return rec;
    }

    private JSONObject rec(Call c, String table, String what) {
        JSONObject rec = s.get(table, c.need("id", "item_id"));
        if (rec == null)
            throw new ApiError(what + " inesistente");
        return rec;
    }

    /** The logged-in user's notification that the call names; another user's is not found. */
    private JSONObject ownNotification(Call c) {
        JSONObject n = rec(c, "notifications", "Notifica");
        if (!c.me().equals(n.optString("user")))
            throw new ApiError("Notifica inesistente");
        return n;
    }

    private void notify(String to, String from, String type, JSONObject item, String alert) {
        if (to == null || to.equals(from) || s.get("users", to) == null)
            return;
        JSONObject n = o("user", to, "type", type, "user_id", from, "alert", alert, "read", 0, "date", Store.now());
        if (item != null) {
            String kind = s.kind(item);
            if ("COMMENT".equals(kind)) {
                JSONObject parent = s.get(item.optString("item"));
                put(n, "parent_id", item.optString("item"));
                put(n, "parent_type", parent == null ? null : s.kind(parent));
            }
            put(n, "item_type", kind);
            put(n, "item_id", item.optString("id"));
            put(n, "target_uid", s.owner(item));
        }
        s.add("notifications", n);
    }

    private static String name(JSONObject u) {
        return u.optString("first_name") + " " + u.optString("last_name");
    }

    private static final Pattern MENTION = Pattern.compile("@\\[(\\w+):([^\\]]*)\\]");

    /**
     * Text as the app sends it, mentions written "@[uid:First Last]", made plain ("@First Last");
     * the mentioned users are told.
     */
    private String mentions(Call c, String text, JSONObject item) {
        if (text == null)
            return "";
        Matcher m = MENTION.matcher(text);
        StringBuffer b = new StringBuffer();
        List<String> told = new ArrayList<>();
        while (m.find()) {
            m.appendReplacement(b, Matcher.quoteReplacement("@" + m.group(2)));
            told.add(m.group(1));
        }
        m.appendTail(b);
        for (String uid : told)
            if (item != null)
                notify(uid, c.me, "MENTION", item, name(c.user()) + " ti ha menzionato");
        return b.toString();
    }

    // ================================================================ session and profile

    private JSONObject login(JSONObject u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u.optString("id"));
        put(u, "last_seen", System.currentTimeMillis());
        JSONObject out = o("uid", u.optString("id"), "token", token);
        put(out, "user", new Wire(s, u.optString("id")).profile(u));
        return out;
    }

    private JSONObject byEmail(String email) {
        for (JSONObject u : s.t("users"))
            if (u.optString("email").equalsIgnoreCase(email))
                return u;
        return null;
    }

    private void points(String uid, String action, int points, String from, String prize) {
        JSONObject u = s.get("users", uid);
        if (u == null)
            return;
        put(u, "points", u.optInt("points") + points);
        JSONObject h = o("user", uid, "action", action, "points", points, "date", Store.now());
        put(h, "from", from);
        put(h, "prize", prize);
        s.add("prize_history", h);
    }

    private void session() {
        on("login", c -> {
            JSONObject u = byEmail(c.need("email"));
            if (u == null || !u.optString("password").equals(c.p("password")))
                throw new ApiError("E-mail o password errati");
            return login(u);
        });
        on("signup", c -> {
            String email = c.need("email").trim(), password = c.need("password");
            String first = c.need("first_name", "name"), last = c.need("last_name", "surname");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new ApiError("Indirizzo e-mail non valido");
            if (byEmail(email) != null)
                throw new ApiError("Esiste già un utente con questa e-mail");
            if (password.length() < 4)
                throw new ApiError("La password deve avere almeno 4 caratteri");
            String base = (first + last).toLowerCase(Locale.ITALIAN).replaceAll("[^a-z0-9]", "");
            String username = base.isEmpty() ? "fuudler" : base;
            for (int i = 2; taken(username); i++)
                username = base + i;
            JSONObject u = s.add("users", o("email", email, "password", password, "first_name", first,
                    "last_name", last, "username", username, "level", 1, "type", "FUUDLER", "gender", "UNDEFINED",
                    "public_profile", 1, "hashtags", new JSONArray(), "points", 0, "date", Store.now()));
            put(u, "referral", username.toUpperCase(Locale.ITALIAN) + u.optString("id"));
            points(u.optString("id"), "BONUS", 100, null, null);
            for (JSONObject inv : new ArrayList<>(s.t("invites")))
                if (inv.optString("email").equalsIgnoreCase(email)) {
                    points(inv.optString("user"), "INVITE", 150, u.optString("id"), null);
                    s.remove(inv);
                }
            return login(u);
        });
        on("getUserByUid", c -> c.w.profile(userArg(c)));
        on("editProfile", c -> {
            JSONObject u = c.user();
            Map<String, Object> v = new LinkedHashMap<>();
            for (String k : new String[]{"first_name", "last_name", "bio", "location", "city", "nation", "telephone",
                    "birthdate", "blog_name", "blog_url", "locale_name", "price_name"})
                if (c.r.get(k) != null)
                    v.put(k, c.r.get(k));
            String email = c.p("email");
            if (email != null && !email.equalsIgnoreCase(u.optString("email"))) {
                if (byEmail(email) != null)
                    throw new ApiError("Esiste già un utente con questa e-mail");
                v.put("email", email);
            }
            String gender = c.p("gender");
            if (gender != null && gender.matches("FEMALE|MALE|UNDEFINED"))
                v.put("gender", gender);
            String type = c.p("type");
            if (type != null && type.matches("FUUDLER|CHEF|BLOGGER"))
                v.put("type", type);
            if (c.p("public_profile") != null)
                v.put("public_profile", c.flag("public_profile") ? 1 : 0);
            if (c.p("password") != null)
                v.put("password", c.p("password"));
            for (Map.Entry<String, Object> e : v.entrySet())
                u.put(e.getKey(), e.getValue());
            u.put("hashtags", tags(c));
            if (u.optInt("public_profile", 1) == 1)
                for (String from : s.related(s.requests, u.optString("id"), false)) {
                    s.requests.remove(Store.pair(from, u.optString("id")));
                    s.follows.add(Store.pair(from, u.optString("id")));
                }
            return true;
        });
        on("uploadProfileImage", c -> {
            JSONObject u = c.user();
            byte[] f = c.file();
            if (f == null || f.length == 0)
                throw new ApiError("Nessuna immagine ricevuta");
            boolean cover = c.flag("cover");
            String path = "/data/users/" + u.optString("id") + "/" + (cover ? "cover" : "picture") + ".jpg";
            s.files.put(path, f);
            u.put(cover ? "cover" : "picture", path);
            return true;
        });
        on("deleteAccount", c -> {
            String me = c.me();
            for (String table : new String[]{"recipes", "events", "lessons", "media", "posts", "blog_posts", "urls",
                    "comments", "notifications", "prize_history", "tickets", "orders", "messages"})
                for (JSONObject rec : new ArrayList<>(s.t(table)))
                    if (me.equals(s.owner(rec)) || me.equals(rec.optString("uid")))
                        s.remove(rec);
            for (JSONObject conv : new ArrayList<>(s.t("conversations")))
                if (conv.optJSONArray("users").toString().contains("\"" + me + "\""))
                    s.remove(conv);
            for (java.util.Set<String> rel : java.util.Arrays.asList(s.follows, s.requests, s.likes, s.favourites, s.lessonsBought))
                s.forget(rel, me);
            s.credits.keySet().removeIf(k -> k.startsWith(me + ">"));
            s.tokens.values().removeIf(me::equals);
            s.invoices.remove(me);
            s.notifySettings.remove(me);
            s.remove(c.user());
            return true;
        });
        on("updateToken", c -> {
            c.user().put("node_token", c.need("push_token", "node_token", "device_token"));
            return true;
        });
        on("welcomeNotify", c -> {
            s.add("notifications", o("user", c.me(), "type", "", "alert", "Benvenuto su Fuudly, " + c.user().optString("first_name") + "!",
                    "read", 0, "date", Store.now()));
            return true;
        });
        on("getSuggestedInterests", c -> {
            JSONArray a = new JSONArray();
            for (JSONObject i : s.t("interests"))
                a.put(Wire.interest(i));
            return a;
        });
    }

    /** The hashtags[] sent, without "#"; none sent means none. */
    private static JSONArray tags(Call c) {
        JSONArray tags = new JSONArray();
        for (String t : c.list("hashtags"))
            if (!t.trim().replace("#", "").isEmpty())
                tags.put(t.trim().replace("#", ""));
        return tags;
    }

    private boolean taken(String username) {
        for (JSONObject u : s.t("users"))
            if (u.optString("username").equals(username))
                return true;
        return false;
    }

    // ================================================================ people

    private List<JSONObject> byFollowers(List<JSONObject> users) {
        List<JSONObject> l = new ArrayList<>(users);
        Collections.sort(l, (a, b) -> s.count(s.follows, b.optString("id"), false) - s.count(s.follows, a.optString("id"), false));
        return l;
    }

    private void users() {
        on("follow", c -> {
            String me = c.me();
            JSONObject u = userArg(c);
            String id = u.optString("id");
            if (id.equals(me))
                throw new ApiError("Non puoi seguire te stesso");
            if (s.follows.remove(Store.pair(me, id)) || s.requests.remove(Store.pair(me, id)))
                return false;
            if (u.optInt("public_profile", 1) == 1) {
                s.follows.add(Store.pair(me, id));
                notify(id, me, "FOLLOW", null, name(c.user()) + " ha iniziato a seguirti");
                return true;
            }
            s.requests.add(Store.pair(me, id));
            notify(id, me, "REQUEST", null, name(c.user()) + " vorrebbe seguirti");
            return false;
        });
        on("getUserFollowers", c -> {
            JSONObject u = userArg(c);
            return c.w.canSee(u) ? c.users(usersById(s.related(s.follows, u.optString("id"), false))) : new JSONArray();
        });
        on("getUserFollowing", c -> {
            JSONObject u = userArg(c);
            return c.w.canSee(u) ? c.users(usersById(s.related(s.follows, u.optString("id"), true))) : new JSONArray();
        });
        on("getSuggestedUsers", c -> {
            String me = c.me();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject u : s.t("users")) {
                String id = u.optString("id");
                if (!id.equals(me) && !s.follows(me, id) && !s.requests.contains(Store.pair(me, id)))
                    l.add(u);
            }
            return c.users(byFollowers(l));
        });
        on("getUsers", c -> {
            String type = c.p("type");
            if (type == null)
                return c.users(byFollowers(s.t("users")));
            return actions.get(type.equals("suggested") ? "getSuggestedUsers" : type.equals("followers")
                    ? "getUserFollowers" : type.equals("following") ? "getUserFollowing" : "unknown").run(c);
        });
        on("getFollowRequests", c -> {
            List<JSONObject> l = usersById(s.related(s.requests, c.me(), false));
            return c.w.list(c.page(l), c.w::profile);
        });
        on("acceptRequest", c -> {
            String from = userArg(c).optString("id");
            if (!s.requests.remove(Store.pair(from, c.me())))
                throw new ApiError("Richiesta inesistente");
            s.follows.add(Store.pair(from, c.me()));
            notify(from, c.me(), "FOLLOW", null, name(c.user()) + " ha accettato la tua richiesta");
            return true;
        });
        on("deleteRequest", c -> {
            if (!s.requests.remove(Store.pair(userArg(c).optString("id"), c.me())))
                throw new ApiError("Richiesta inesistente");
            return true;
        });
        on("searchUsers", c -> {
            String q = c.p("query", "q", "text", "name");
            String ql = q == null ? "" : q.trim().toLowerCase(Locale.ITALIAN).replace("@", "");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject u : s.t("users"))
                if ((name(u) + " " + u.optString("username")).toLowerCase(Locale.ITALIAN).contains(ql) && !u.optString("id").equals(c.me))
                    l.add(u);
            return c.users(byFollowers(l));
        });
        on("getLikeUsers", c -> c.users(usersById(s.related(s.likes, itemArg(c).optString("id"), false))));
        on("getParticipants", c -> {
            JSONObject e = itemArg(c);
            return c.users(usersById(c.w.participants(e)));
        });
        on("getVisualBook", c -> {
            JSONObject u = userArg(c);
            String id = u.optString("id");
            List<JSONObject> l = new ArrayList<>();
            if (c.w.canSee(u))
                for (JSONObject r : Wire.newest(s.streamItems()))
                    if (id.equals(s.owner(r)) && (("recipes".equals(s.tableOf(r)) && r.optInt("published") == 1) || "media".equals(s.tableOf(r))))
                        l.add(r);
            JSONObject out = o("items", c.w.list(l, c.w::item));
            if (!l.isEmpty())
                put(out, "cover", c.w.item(l.get(0)));
            return out;
        });
    }

    // ================================================================ stream

    /** What me may see: drafts and private profiles' items only for their owner and followers. */
    private boolean visible(Call c, JSONObject rec) {
        if ("recipes".equals(s.tableOf(rec)) && rec.optInt("published") != 1 && !s.owner(rec).equals(c.me))
            return false;
        JSONObject owner = s.get("users", s.owner(rec));
        return owner != null && c.w.canSee(owner);
    }

    private List<JSONObject> visible(Call c, List<JSONObject> recs) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : recs)
            if (visible(c, r))
                l.add(r);
        return l;
    }

    private static int likes(Store s, JSONObject r) {
        return s.count(s.likes, r.optString("id"), false);
    }

    private List<JSONObject> ordered(List<JSONObject> l, String order, Comparator<JSONObject> byPrice) {
        List<JSONObject> out = Wire.newest(l);
        if ("popularity".equals(order))
            Collections.sort(out, (a, b) -> likes(s, b) - likes(s, a));
        else if (byPrice != null && ("expensive".equals(order) || "cost".equals(order)))
            Collections.sort(out, byPrice.reversed());
        else if (byPrice != null && "inexpensive".equals(order))
            Collections.sort(out, byPrice);
        return out;
    }

    private void stream() {
        on("getUserStream", c -> {
            String id = c.p("user_id", "id", "target_uid"), itemId = c.p("item_id");
            List<JSONObject> l = new ArrayList<>();
            if (itemId != null) {
                JSONObject r = s.get(itemId);
                if (r == null || !s.isStream(r) || !visible(c, r))
                    throw new ApiError("Contenuto non disponibile");
                l.add(r);
            } else if (id != null) {
                JSONObject u = s.get("users", id);
                if (u == null)
                    throw new ApiError("Utente inesistente");
                for (JSONObject r : s.streamItems())
                    if (id.equals(s.owner(r)) && visible(c, r) && (!"recipes".equals(s.tableOf(r)) || r.optInt("published") == 1))
                        l.add(r);
            } else {
                String me = c.me();
                for (JSONObject r : s.streamItems()) {
                    String owner = s.owner(r);
                    boolean mine = owner.equals(me) || s.follows(me, owner);
                    boolean published = !"recipes".equals(s.tableOf(r)) || r.optInt("published") == 1;
                    if (published && mine && visible(c, r))
                        l.add(r);
                }
            }
            return c.items(Wire.newest(l));
        });
        alias("getUserStream", "getMyFeeds");
        on("home", c -> {
            JSONObject h = o("id", "0");
            put(h, "recipes", c.w.list(first(visible(c, published(s.t("recipes"))), 6), c.w::item));
            put(h, "events", c.w.list(first(coming(s.t("events"), true), 6), c.w::item));
            put(h, "lessons", c.w.list(first(Wire.newest(s.t("lessons")), 6), c.w::item));
            put(h, "media", c.w.list(first(visible(c, Wire.newest(s.t("media"))), 6), c.w::item));
            return h;
        });
        on("getRecipes", c -> {
            String cat = c.p("category", "category_id"), level = c.p("difficulty", "level");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject r : visible(c, published(s.t("recipes"))))
                if ((cat == null || cat.equals(r.optString("category"))) && (level == null || level.equals(r.optString("level"))))
                    l.add(r);
            String order = c.p("order", "order_by");
            List<JSONObject> out = ordered(l, order, Comparator.comparingInt(r -> r.optInt("cost")));
            if ("time".equals(order))
                Collections.sort(out, Comparator.comparingInt(r -> r.optInt("preparation_time") + r.optInt("cooking_time")));
            return c.items(out);
        });
        on("getRecipe", c -> {
            JSONObject r = rec(c, "recipes", "Ricetta");
            if (!visible(c, r))
                throw new ApiError("Ricetta non disponibile");
            return c.w.item(r);
        });
        on("getRecipeBySlug", c -> c.w.item(bySlug(c, "recipes", "Ricetta")));
        on("getRecipeCategories", c -> {
            // The app numbers categories by their place in this list (NewRecipeActivity keeps the
            // spinner position + 1), so they go out as 1, 2, ...; recipes hold that number.
            JSONArray a = new JSONArray();
            for (JSONObject cat : s.t("categories"))
                a.put(o("id", String.valueOf(a.length() + 1), "name", cat.optString("name")));
            return a;
        });
        on("getEvents", c -> {
            boolean coming = c.r.get("coming") == null || c.flag("coming");
            return c.items(ordered(coming(s.t("events"), coming), c.p("order", "order_by"),
                    Comparator.comparingDouble(e -> e.optDouble("price"))));
        });
        on("getEvent", c -> {
            JSONObject e = s.get(c.need("id", "item_id"));
            if (e == null || !("events".equals(s.tableOf(e)) || "lessons".equals(s.tableOf(e))))
                throw new ApiError("Evento inesistente");
            return c.w.item(e);
        });
        on("getEventBySlug", c -> {
            String slug = c.need("slug");
            for (String t : new String[]{"events", "lessons"})
                for (JSONObject e : s.t(t))
                    if (slug.equals(e.optString("slug")) || slug.equals(e.optString("id")))
                        return c.w.item(e);
            throw new ApiError("Evento inesistente");
        });
        on("getLessons", c -> c.items(ordered(s.t("lessons"), c.p("order", "order_by"),
                Comparator.comparingDouble(e -> e.optDouble("price")))));
        on("media", c -> c.items(visible(c, Wire.newest(s.t("media")))));
        on("likeObject", c -> {
            JSONObject r = itemArg(c);
            String me = c.me(), key = Store.pair(me, r.optString("id"));
            if (s.likes.remove(key))
                return false;
            s.likes.add(key);
            notify(s.owner(r), me, "LIKE", r, name(c.user()) + " ha messo mi piace a un tuo contenuto");
            return true;
        });
        on("favourite", c -> {
            JSONObject r = itemArg(c);
            String key = Store.pair(c.me(), r.optString("id"));
            if (s.favourites.remove(key))
                return false;
            s.favourites.add(key);
            return true;
        });
        on("getFavourites", c -> {
            List<JSONObject> l = new ArrayList<>();
            for (String id : s.related(s.favourites, c.me(), true))
                if (s.get(id) != null && s.isStream(s.get(id)))
                    l.add(0, s.get(id));
            return c.items(l);
        });
        on("getPurchases", c -> {
            String me = c.me();
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject e : s.t("events"))
                if (c.w.purchased(e))
                    l.add(e);
            for (JSONObject e : s.t("lessons"))
                if (c.w.purchased(e))
                    l.add(e);
            return c.items(Wire.newest(l));
        });
        on("getComments", c -> {
            List<JSONObject> l = c.w.comments(itemArg(c).optString("id"));
            Collections.reverse(l);
            return c.w.list(c.page(l), c.w::comment);
        });
        on("addComment", c -> {
            JSONObject r = itemArg(c);
            JSONObject cm = s.add("comments", o("item", r.optString("id"), "user", c.me(), "date", Store.now()));
            String text = mentions(c, c.need("text", "comment", "message"), cm);
            cm.put("text", text);
            notify(s.owner(r), c.me, "COMMENT", cm, name(c.user()) + " ha commentato un tuo contenuto");
            return true;
        });
        on("updateComment", c -> {
            JSONObject cm = rec(c, "comments", "Commento");
            if (!c.me().equals(cm.optString("user")))
                throw new ApiError("Puoi modificare solo i tuoi commenti");
            cm.put("text", mentions(c, c.need("text", "comment", "message"), null));
            return true;
        });
        on("deleteComment", c -> {
            JSONObject cm = rec(c, "comments", "Commento");
            JSONObject item = s.get(cm.optString("item"));
            if (!c.me().equals(cm.optString("user")) && (item == null || !c.me.equals(s.owner(item))))
                throw new ApiError("Non puoi eliminare questo commento");
            s.remove(cm);
            s.forget(s.likes, cm.optString("id"));
            return true;
        });
        on("deleteStreamElement", c -> {
            JSONObject r = itemArg(c);
            if (!c.me().equals(s.owner(r)))
                throw new ApiError("Puoi eliminare solo i tuoi contenuti");
            removeItem(r);
            return true;
        });
        on("getVideo", c -> {
            JSONObject m = rec(c, "media", "Video");
            if (!m.has("video"))
                throw new ApiError("Nessun video");
            return m.optString("video");
        });
        on("writeStatus", c -> {
            String me = c.me();
            String text = c.p("text", "status", "message");
            byte[] file = c.file();
            String shared = c.p("share_element", "element", "element_id", "share_id");
            JSONObject rec;
            if (file != null && file.length > 0) {
                boolean video = c.flag("video", "is_video") || "VIDEO".equalsIgnoreCase(c.p("type"))
                        || c.fileName().matches("(?i).*\\.(mp4|3gp|mov|webm|mkv)");
                rec = s.add("media", o("user", me, "type", video ? "VIDEO" : "PICTURE", "title", c.p("title"),
                        "date", Store.now()));
                String id = rec.optString("id");
                if (video) {
                    String path = "/data/media/" + id + "/video.mp4";
                    s.files.put(path, file);
                    rec.put("video", path);
                    rec.put("thumbnail", "/data/media/" + id + "/thumb.png");
                    s.files.put("/data/media/" + id + "/thumb.png", Backend.png(path, 64, 64));
                } else {
                    String path = "/data/media/" + id + ".jpg";
                    s.files.put(path, file);
                    rec.put("filename", path);
                }
            } else if (shared != null) {
                JSONObject el = s.get(shared);
                if (el == null || !s.isStream(el))
                    throw new ApiError("Contenuto inesistente");
                if ("posts".equals(s.tableOf(el)) && el.has("element"))
                    el = s.get(el.optString("element"));
                rec = s.add("posts", o("user", me, "element", el.optString("id"), "date", Store.now()));
                notify(s.owner(el), me, "SHARE", el, name(c.user()) + " ha condiviso un tuo contenuto");
            } else {
                if (text == null || text.trim().isEmpty())
                    throw new ApiError("Scrivi qualcosa");
                rec = s.add("posts", o("user", me, "date", Store.now()));
            }
            put(rec, "text", mentions(c, text, rec));
            String place = c.p("place_name", "place"), address = c.p("address"), city = c.p("city");
            if (place != null || address != null || city != null)
                rec.put("location", o("place_name", place, "address", address, "city", city));
            String gps = c.p("gps");
            if (gps == null && c.p("lat", "latitude") != null && c.p("lng", "longitude") != null)
                gps = c.p("lat", "latitude") + "," + c.p("lng", "longitude");
            put(rec, "gps", gps);
            return true;
        });
        on("suggestElement", c -> {
            JSONObject r = itemArg(c);
            List<String> to = c.list("users");
            if (to.isEmpty())
                to = c.list("uids");
            if (to.isEmpty())
                throw new ApiError("Scegli almeno un fuudler");
            for (String uid : to)
                notify(uid, c.me(), "SHARE", r, name(c.user()) + " ti ha suggerito \"" + title(r) + "\"");
            return true;
        });
        on("searchTips", c -> {
            String q = c.need("query", "q", "text").trim().toLowerCase(Locale.ITALIAN);
            List<JSONObject> users = new ArrayList<>();
            for (JSONObject u : s.t("users"))
                if ((name(u) + " " + u.optString("username")).toLowerCase(Locale.ITALIAN).contains(q))
                    users.add(u);
            List<JSONObject> recipes = new ArrayList<>();
            java.util.Set<String> tags = new java.util.LinkedHashSet<>(), ingredients = new java.util.LinkedHashSet<>();
            for (JSONObject r : visible(c, published(s.t("recipes")))) {
                if (r.optString("title").toLowerCase(Locale.ITALIAN).contains(q))
                    recipes.add(r);
                for (String t : strings(r.optJSONArray("hashtags")))
                    if (t.toLowerCase(Locale.ITALIAN).contains(q.replace("#", "")))
                        tags.add(t);
                JSONArray in = r.optJSONArray("ingredients");
                for (int i = 0; in != null && i < in.length(); i++)
                    if (in.optJSONObject(i).optString("name").toLowerCase(Locale.ITALIAN).contains(q))
                        ingredients.add(in.optJSONObject(i).optString("name"));
            }
            JSONArray t = new JSONArray(), in = new JSONArray();
            for (String x : tags)
                t.put(o("name", x));
            for (String x : ingredients)
                in.put(o("name", x));
            return o("id", "0", "users", c.w.list(first(users, 5), c.w::user), "recipes", c.w.list(first(recipes, 5), c.w::item),
                    "hashtags", t, "ingredients", in);
        });
        on("search", c -> search(c));
    }

    private Object search(Call c) {
        String q = c.p("query", "q", "text");
        String ql = q == null ? "" : q.trim().toLowerCase(Locale.ITALIAN).replace("#", "");
        String kind = c.p("kind", "type");
        if (kind == null)
            kind = "";
        double[] here = here(c);
        if (kind.equals("users_nearme")) {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject u : s.t("users"))
                if (!u.optString("gps").isEmpty() && !u.optString("id").equals(c.me))
                    l.add(u);
            return c.users(nearest(l, here));
        }
        List<JSONObject> l = new ArrayList<>();
        if (kind.equals("media_nearme")) {
            for (JSONObject m : visible(c, s.t("media")))
                if (!m.optString("gps").isEmpty())
                    l.add(m);
            return c.items(nearest(l, here));
        }
        if (kind.startsWith("media_of:") || kind.startsWith("recipes_of:")) {
            String username = kind.substring(kind.indexOf(':') + 1);
            String table = kind.startsWith("media") ? "media" : "recipes";
            for (JSONObject r : visible(c, Wire.newest(s.t(table)))) {
                JSONObject u = s.get("users", s.owner(r));
                if (u != null && u.optString("username").equals(username) && (!table.equals("recipes") || r.optInt("published") == 1))
                    l.add(r);
            }
            return c.items(l);
        }
        if (kind.equals("popular_hashtags")) {
            Map<String, Integer> counts = new HashMap<>();
            for (JSONObject r : visible(c, s.streamItems()))
                for (String t : tags(c, r))
                    counts.merge(t, 1, Integer::sum);
            List<String> top = new ArrayList<>(counts.keySet());
            Collections.sort(top, (a, b) -> counts.get(b) - counts.get(a));
            top = first(top, 5);
            for (JSONObject r : visible(c, Wire.newest(s.streamItems())))
                for (String t : tags(c, r))
                    if (top.contains(t) && !l.contains(r))
                        l.add(r);
            return c.items(l);
        }
        if (kind.equals("recipes_ilike")) {
            List<String> mine = c.user == null ? new ArrayList<>() : strings(c.user.optJSONArray("hashtags"));
            for (JSONObject r : visible(c, published(s.t("recipes")))) {
                boolean liked = c.me != null && (s.likes.contains(Store.pair(c.me, r.optString("id"))) || s.favourites.contains(Store.pair(c.me, r.optString("id"))));
                if (c.me != null && c.me.equals(s.owner(r)) || liked)
                    continue;
                for (String t : strings(r.optJSONArray("hashtags")))
                    if (mine.contains(t) && !l.contains(r))
                        l.add(r);
                if (s.follows(c.me == null ? "" : c.me, s.owner(r)) && !l.contains(r))
                    l.add(r);
            }
            if (l.isEmpty())
                l.addAll(ordered(visible(c, published(s.t("recipes"))), "popularity", null));
            return c.items(l);
        }
        if (kind.equals("hashtag")) {
            for (JSONObject r : visible(c, Wire.newest(s.streamItems())))
                if (tags(c, r).contains(ql))
                    l.add(r);
            return c.items(l);
        }
        if (kind.equals("ingredient")) {
            for (JSONObject r : visible(c, published(s.t("recipes")))) {
                JSONArray in = r.optJSONArray("ingredients");
                for (int i = 0; in != null && i < in.length(); i++)
                    if (in.optJSONObject(i).optString("name").toLowerCase(Locale.ITALIAN).contains(ql) && !l.contains(r))
                        l.add(r);
            }
            return c.items(l);
        }
        if (kind.equals("users")) {
            List<JSONObject> u = new ArrayList<>();
            for (JSONObject x : s.t("users"))
                if ((name(x) + " " + x.optString("username")).toLowerCase(Locale.ITALIAN).contains(ql))
                    u.add(x);
            return c.users(u);
        }
        // free text: people, then titles, texts, tags and ingredients
        List<Object> all = new ArrayList<>();
        for (JSONObject u : s.t("users"))
            if (!ql.isEmpty() && (name(u) + " " + u.optString("username")).toLowerCase(Locale.ITALIAN).contains(ql))
                all.add(u);
        if (!all.isEmpty())
            all.add(0, o("object_type", "Divider", "name", "Fuudlers"));
        for (JSONObject r : visible(c, Wire.newest(s.streamItems()))) {
            if ("recipes".equals(s.tableOf(r)) && r.optInt("published") != 1)
                continue;
            String text = (title(r) + " " + r.optString("content") + " " + r.optString("text") + " "
                    + r.optString("description") + " " + r.optString("place") + " " + tags(c, r) + " "
                    + r.optJSONArray("ingredients")).toLowerCase(Locale.ITALIAN);
            if (text.contains(ql))
                l.add(r);
        }
        if (!l.isEmpty())
            all.add(o("object_type", "Divider", "name", "Contenuti"));
        all.addAll(l);
        JSONArray a = new JSONArray();
        for (Object x : c.page(all)) {
            JSONObject j = x instanceof JSONObject && "Divider".equals(((JSONObject) x).optString("object_type")) ? (JSONObject) x
                    : s.tableOf((JSONObject) x).equals("users") ? c.w.user((JSONObject) x) : c.w.item((JSONObject) x);
            if (j != null)
                a.put(j);
        }
        return a;
    }

    /** The hashtags of a recipe, or those written in a text. */
    private List<String> tags(Call c, JSONObject r) {
        List<String> l = new ArrayList<>();
        for (String t : strings(r.optJSONArray("hashtags")))
            l.add(t.toLowerCase(Locale.ITALIAN));
        Matcher m = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS).matcher(r.optString("text"));
        while (m.find())
            l.add(m.group(1).toLowerCase(Locale.ITALIAN));
        return l;
    }

    private double[] here(Call c) {
        try {
            String gps = c.p("gps");
            if (gps == null && c.p("lat", "latitude") != null)
                gps = c.p("lat", "latitude") + "," + c.p("lng", "longitude");
            if (gps == null && c.user != null)
                gps = c.user.optString("gps");
            String[] p = gps == null ? new String[0] : gps.split(",");
            return p.length == 2 ? new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private List<JSONObject> nearest(List<JSONObject> l, double[] here) {
        if (here == null)
            return l;
        List<JSONObject> out = new ArrayList<>(l);
        Collections.sort(out, Comparator.comparingDouble(r -> {
            String[] p = r.optString("gps").split(",");
            double dx = Double.parseDouble(p[0]) - here[0], dy = Double.parseDouble(p[1]) - here[1];
            return dx * dx + dy * dy;
        }));
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            l.add(a.optString(i));
        return l;
    }

    static <T> List<T> first(List<T> l, int n) {
        return new ArrayList<>(l.subList(0, Math.min(n, l.size())));
    }

    private static String title(JSONObject r) {
        return r.optString("title", r.optString("text"));
    }

    private List<JSONObject> published(List<JSONObject> recipes) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject r : Wire.newest(recipes))
            if (r.optInt("published") == 1)
                l.add(r);
        return l;
    }

    /** Events still to end (coming) or already ended, the coming ones soonest first. */
    private List<JSONObject> coming(List<JSONObject> events, boolean coming) {
        long now = System.currentTimeMillis();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject e : events)
            if ((Store.ms(e.optString("end")) >= now) == coming)
                l.add(e);
        Collections.sort(l, Comparator.comparingLong(e -> (coming ? 1 : -1) * Store.ms(e.optString("start"))));
        return l;
    }

    private JSONObject bySlug(Call c, String table, String what) {
        String slug = c.need("slug");
        for (JSONObject r : s.t(table))
            if ((slug.equals(r.optString("slug")) || slug.equals(r.optString("id"))) && visible(c, r))
                return r;
        throw new ApiError(what + " inesistente");
    }

    private void removeItem(JSONObject r) {
        String id = r.optString("id");
        for (JSONObject cm : s.t("comments").toArray(new JSONObject[0]))
            if (id.equals(cm.optString("item"))) {
                s.remove(cm);
                s.forget(s.likes, cm.optString("id"));
            }
        for (JSONObject p : s.t("posts").toArray(new JSONObject[0]))
            if (id.equals(p.optString("element")))
                p.remove("element");
        s.forget(s.likes, id);
        s.forget(s.favourites, id);
        s.remove(r);
    }

    // ================================================================ recipes

    private JSONObject ownRecipe(Call c) {
        JSONObject r = rec(c, "recipes", "Ricetta");
        if (!c.me().equals(r.optString("author")))
            throw new ApiError("Puoi modificare solo le tue ricette");
        return r;
    }

    private void recipes() {
        on("addRecipe", c -> {
            String title = c.need("title", "name");
            JSONObject r = s.add("recipes", o("author", c.me(), "title", title, "published", 0, "date", Store.now(),
                    "hashtags", new JSONArray(), "steps", new JSONArray(), "ingredients", new JSONArray()));
            r.put("slug", title.toLowerCase(Locale.ITALIAN).replaceAll("[^a-z0-9]+", "-") + "-" + r.optString("id"));
            return c.w.item(r);
        });
        on("editRecipe", c -> {
            JSONObject r = ownRecipe(c);
            // the whole recipe is sent: what is left out is cleared
            if (c.p("title") != null)
                r.put("title", c.p("title"));
            for (String k : new String[]{"content", "category", "recipe_url"})
                if (c.p(k) != null)
                    r.put(k, c.p(k));
                else
                    r.remove(k);
            for (String k : new String[]{"people", "cost", "level", "cooking_time", "preparation_time"})
                r.put(k, c.num(0, k));
            r.put("hashtags", tags(c));
            JSONArray ingredients = c.objects("ingredients");
            if (ingredients != null) {
                JSONArray out = new JSONArray();
                for (int i = 0; i < ingredients.length(); i++) {
                    JSONObject g = ingredients.getJSONObject(i);
                    if (g.optString("name").trim().isEmpty())
                        continue;
                    out.put(o("name", g.optString("name").trim(), "quantity", g.optDouble("quantity", 0), "type", g.optInt("type")));
                }
                r.put("ingredients", out);
            }
            JSONArray steps = c.objects("steps");
            if (steps != null) {
                JSONArray old = r.optJSONArray("steps"), out = new JSONArray();
                for (int i = 0; i < steps.length(); i++) {
                    JSONObject st = steps.getJSONObject(i);
                    JSONObject step = o("content", st.optString("content"));
                    // step i keeps the picture of step i (the app names step pictures by position,
                    // and its new steps carry ids of its own)
                    if (old != null && i < old.length())
                        put(step, "picture", old.optJSONObject(i).optString("picture"));
                    out.put(step);
                }
                r.put("steps", out);
            }
            return true;
        });
        on("uploadRecipeImage", c -> {
            JSONObject r = ownRecipe(c);
            String name = c.need("name", "image_name");
            if (!name.matches("cover|step_\\d+"))
                throw new ApiError("Nome immagine non valido");
            byte[] f = c.file();
            if (f == null || f.length == 0)
                throw new ApiError("Nessuna immagine ricevuta");
            String path = "/data/recipes/" + r.optString("id") + "/" + name + ".jpg";
            s.files.put(path, f);
            if (name.equals("cover")) {
                r.put("cover", path);
            } else {
                int i = Integer.parseInt(name.substring(5));
                JSONArray steps = r.optJSONArray("steps");
                while (steps.length() <= i)
                    steps.put(o("content", ""));
                steps.getJSONObject(i).put("picture", path);
            }
            return true;
        });
        on("deleteRecipeImage", c -> {
            JSONObject r = ownRecipe(c);
            String name = c.need("name", "image_name");
            s.files.remove("/data/recipes/" + r.optString("id") + "/" + name + ".jpg");
            if (name.equals("cover")) {
                r.remove("cover");
            } else if (name.matches("step_\\d+")) {
                int i = Integer.parseInt(name.substring(5));
                JSONArray steps = r.optJSONArray("steps");
                if (steps != null && i < steps.length())
                    steps.getJSONObject(i).remove("picture");
            }
            return true;
        });
        on("publishRecipe", c -> {
            JSONObject r = ownRecipe(c);
            List<String> missing = new ArrayList<>();
            if (r.optString("title").trim().isEmpty())
                missing.add("titolo");
            if (r.optString("category").isEmpty())
                missing.add("categoria");
            if (r.optString("cover").isEmpty())
                missing.add("copertina");
            if (r.optJSONArray("ingredients") == null || r.optJSONArray("ingredients").length() == 0)
                missing.add("ingredienti");
            if ((r.optJSONArray("steps") == null || r.optJSONArray("steps").length() == 0) && r.optString("recipe_url").isEmpty())
                missing.add("preparazione");
            if (!missing.isEmpty())
                throw new ApiError("Ricetta incompleta: " + String.join(", ", missing));
            r.put("published", 1);
            r.put("date", Store.now());
            for (String follower : s.related(s.follows, c.me, false))
                notify(follower, c.me, "RECIPE", r, name(c.user()) + " ha pubblicato una nuova ricetta");
            return true;
        });
        on("deleteRecipe", c -> {
            JSONObject r = ownRecipe(c);
            for (String k : new ArrayList<>(s.files.keySet()))
                if (k.startsWith("/data/recipes/" + r.optString("id") + "/"))
                    s.files.remove(k);
            removeItem(r);
            return true;
        });
    }

    // ================================================================ messages

    private JSONObject conversation(Call c, String cid) {
        JSONObject conv = s.get("conversations", cid);
        if (conv == null || !strings(conv.optJSONArray("users")).contains(c.me()))
            throw new ApiError("Conversazione inesistente");
        return conv;
    }

    private String other(JSONObject conv, String me) {
        for (String u : strings(conv.optJSONArray("users")))
            if (!u.equals(me))
                return u;
        return null;
    }

    private void messages() {
        on("getConversations", c -> {
            String me = c.me(), cid = c.p("cid", "conversation_id");
            if (c.p("user_id") != null)
                return new JSONArray().put(actions.get("getConversationWithUser").run(c));
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject conv : s.t("conversations"))
                if (strings(conv.optJSONArray("users")).contains(me) && (cid == null || cid.equals(conv.optString("id")))
                        && (cid != null || !strings(conv.optJSONArray("hidden")).contains(me)))
                    l.add(conv);
            JSONArray a = c.w.list(l, c.w::conversation);
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < a.length(); i++)
                sorted.add(a.getJSONObject(i));
            Collections.sort(sorted, (x, y) -> Long.compare(Store.ms(y.optString("last_update")), Store.ms(x.optString("last_update"))));
            return new JSONArray(c.page(sorted));
        });
        on("getConversationWithUser", c -> {
            String me = c.me(), other = userArg(c).optString("id");
            if (other.equals(me))
                throw new ApiError("Non puoi scrivere a te stesso");
            for (JSONObject conv : s.t("conversations")) {
                List<String> us = strings(conv.optJSONArray("users"));
                if (us.contains(me) && us.contains(other)) {
                    conv.remove("hidden");
                    return c.w.conversation(conv);
                }
            }
            return c.w.conversation(s.add("conversations", o("users", new JSONArray().put(me).put(other), "date", Store.now())));
        });
        on("getMessages", c -> {
            JSONObject conv = conversation(c, c.need("cid", "conversation_id"));
            String mid = c.p("mid", "message_id", "last_id");
            boolean older = c.flag("older", "old");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject m : s.t("messages"))
                if (conv.optString("id").equals(m.optString("cid")))
                    l.add(m);
            int at = -1;
            for (int i = 0; mid != null && i < l.size(); i++)
                if (l.get(i).optString("id").equals(mid))
                    at = i;
            if (at >= 0)
                l = older ? new ArrayList<>(l.subList(0, at)) : new ArrayList<>(l.subList(at, l.size()));
            Collections.reverse(l);
            JSONArray a = new JSONArray();
            for (JSONObject m : first(l, c.num(20, COUNT)))
                a.put(Wire.message(m));
            return a;
        });
        on("sendMessage", c -> {
            JSONObject conv = conversation(c, c.need("cid", "conversation_id"));
            String text = c.need("text", "message");
            JSONObject m = s.add("messages", o("cid", conv.optString("id"), "uid", c.me(), "text", text, "date", Store.now()));
            conv.remove("hidden");
            String to = other(conv, c.me);
            JSONObject n = o("user", to, "type", "", "notification_type", "MESSAGE", "user_id", c.me,
                    "alert", name(c.user()) + ": " + text, "text", text, "cid", conv.optString("id"),
                    "mid", m.optString("id"), "read", 0, "date", Store.now());
            if (to != null && s.get("users", to) != null)
                s.add("notifications", n);
            return true;
        });
        on("deleteConversation", c -> {
            JSONObject conv = conversation(c, c.need("cid", "conversation_id", "id"));
            JSONArray hidden = conv.optJSONArray("hidden");
            if (hidden == null)
                conv.put("hidden", hidden = new JSONArray());
            hidden.put(c.me());
            return true;
        });
    }

    // ================================================================ notifications

    private void notifications() {
        on("getNotifications", c -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject n : Wire.newest(s.t("notifications")))
                if (c.me().equals(n.optString("user")) && enabled(c.me, n))
                    l.add(n);
            return c.w.list(c.page(l), c.w::notification);
        });
        on("notificationRead", c -> {
            ownNotification(c).put("read", 1);
            return true;
        });
        on("deleteNotification", c -> {
            s.remove(ownNotification(c));
            return true;
        });
        on("getNotificationPreferences", c -> {
            JSONArray list = new JSONArray();
            JSONObject all = o("enable_all", 1);
            for (JSONObject k : s.t("notification_kinds")) {
                list.put(o("title", k.optString("title"), "name", k.optString("name")));
                all.put(k.optString("name"), 1);
            }
            // Nothing saved, or "all" saved, is every category on.
            JSONObject values = s.notifySettings.get(c.me());
            return o("list", list, "values", values == null || values.optInt("enable_all") == 1 ? all : values);
        });
        on("setNotificationPreferences", c -> {
            JSONObject values = new JSONObject();
            Pattern p = Pattern.compile("values\\[(\\w+)\\]");
            for (Map.Entry<String, String> e : c.r.params.entrySet()) {
                Matcher m = p.matcher(e.getKey());
                if (m.matches())
                    values.put(m.group(1), "1".equals(e.getValue()) ? 1 : 0);
            }
            if (values.optInt("enable_all") == 1)
                values = o("enable_all", 1);
            s.notifySettings.put(c.me(), values);
            return true;
        });
    }

    private static final Map<String, String> KIND_OF = new HashMap<>();

    static {
        KIND_OF.put("LIKE", "like");
        KIND_OF.put("COMMENT", "comment");
        KIND_OF.put("FOLLOW", "follow");
        KIND_OF.put("REQUEST", "follow");
        KIND_OF.put("MENTION", "mention");
        KIND_OF.put("SHARE", "share");
        KIND_OF.put("SUGGEST", "share");
        KIND_OF.put("RECIPE", "events");
        KIND_OF.put("MESSAGE", "message");
    }

    /** Whether the user's settings let this notification through. */
    private boolean enabled(String uid, JSONObject n) {
        JSONObject v = s.notifySettings.get(uid);
        if (v == null || v.optInt("enable_all") == 1)
            return true;
        String kind = KIND_OF.get(n.optString("notification_type").isEmpty() ? n.optString("type") : n.optString("notification_type"));
        return kind == null || v.optInt(kind, 1) == 1;
    }

    // ================================================================ shop

    private JSONObject tickets(Call c, JSONObject e) {
        String me = c.me(), id = e.optString("id");
        JSONArray list = new JSONArray();
        for (JSONObject t : s.t("tickets"))
            if (id.equals(t.optString("event")) && me.equals(t.optString("user")))
                list.put(Wire.ticket(t));
        int left = s.credits.getOrDefault(Store.pair(me, id), 0);
        if (e.optDouble("price") == 0)
            left = Math.max(0, Math.min(e.optInt("max_tickets") - c.w.sold(e), 1 - list.length()));
        return o("id", id, "object_type", "TICKETS", "tickets_left", left, "tickets", list, "event", c.w.item(e));
    }

    private void shop() {
        on("purchaseFreeLesson", c -> {
            JSONObject l = rec(c, "lessons", "Lezione");
            if (l.optDouble("price") > 0)
                throw new ApiError("Questa lezione è a pagamento");
            s.lessonsBought.add(Store.pair(c.me(), l.optString("id")));
            return true;
        });
        on("getLessonVideo", c -> {
            JSONObject l = rec(c, "lessons", "Lezione");
            if (!s.lessonsBought.contains(Store.pair(c.me(), l.optString("id"))) && !c.me.equals(l.optString("author")))
                throw new ApiError("Lezione non acquistata");
            return l.optString("video");
        });
        on("getGeneratedTickets", c -> tickets(c, rec(c, "events", "Evento")));
        on("generateTicket", c -> {
            JSONObject e = rec(c, "events", "Evento");
            String me = c.me(), key = Store.pair(me, e.optString("id"));
            String first = c.need("first_name", "name"), last = c.need("last_name", "surname");
            if (Store.ms(e.optString("end")) < System.currentTimeMillis())
                throw new ApiError("L'evento è terminato");
            if (e.optDouble("price") > 0) {
                int credit = s.credits.getOrDefault(key, 0);
                if (credit <= 0)
                    throw new ApiError("Nessun biglietto da generare: acquistalo prima");
                if (credit == 1)
                    s.credits.remove(key);
                else
                    s.credits.put(key, credit - 1);
            } else if (tickets(c, e).optInt("tickets_left") <= 0) {
                throw new ApiError("Hai già il tuo biglietto o i biglietti sono esauriti");
            }
            String code = "TK" + e.optString("id") + "-" + s.newId();
            JSONObject t = s.add("tickets", o("id", code, "event", e.optString("id"), "user", me, "first_name", first,
                    "last_name", last, "date", Store.now()));
            return Wire.ticket(t);
        });
        on("sendTicketEmail", c -> {
            JSONObject t = rec(c, "tickets", "Biglietto");
            if (!c.me().equals(t.optString("user")))
                throw new ApiError("Biglietto inesistente");
            s.add("emails", o("to", c.user().optString("email"), "subject", "Il tuo biglietto " + t.optString("id"),
                    "body", c.base() + "/ticket/" + t.optString("id"), "date", Store.now()));
            return true;
        });
        on("createOrder", c -> {
            List<String> ids = c.list("id");
            List<String> qty = c.list("quantity");
            if (ids.isEmpty())
                throw new ApiError("Il carrello è vuoto");
            JSONArray items = new JSONArray();
            double total = 0;
            for (int i = 0; i < ids.size(); i++) {
                JSONObject e = s.get(ids.get(i));
                if (e == null || !("events".equals(s.tableOf(e)) || "lessons".equals(s.tableOf(e))))
                    throw new ApiError("Articolo inesistente: " + ids.get(i));
                int q = "lessons".equals(s.tableOf(e)) ? 1 : Math.max(1, i < qty.size() ? parse(qty.get(i)) : 1);
                if ("events".equals(s.tableOf(e)) && q > e.optInt("max_tickets") - c.w.sold(e))
                    throw new ApiError("Biglietti non disponibili per " + e.optString("title"));
                items.put(o("id", e.optString("id"), "quantity", q, "price", e.optDouble("price")));
                total += q * e.optDouble("price");
            }
            JSONObject order = s.add("orders", o("user", c.me(), "items", items, "total", total, "paid", 0, "date", Store.now()));
            return order.optString("id");
        });
        on("verifyPaypalPayment", c -> {
            JSONObject order = s.get("orders", c.need("order_id", "order", "id"));
            if (order == null || !c.me().equals(order.optString("user")))
                throw new ApiError("Ordine inesistente");
            String payment = c.need("payment", "confirmation", "payment_json");
            String paymentId;
            try {
                JSONObject pay = new JSONObject(payment);
                JSONObject resp = pay.optJSONObject("response");
                paymentId = resp != null ? resp.optString("id") : pay.optString("id");
            } catch (JSONException e) {
                paymentId = payment;
            }
            if (order.optInt("paid") == 1)
                return true;
            if (!s.fakedPayments.contains(paymentId))
                throw new ApiError("Pagamento non verificato");
            order.put("paid", 1);
            order.put("payment_id", paymentId);
            JSONArray items = order.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                JSONObject e = s.get(it.optString("id"));
                if (e == null)
                    continue;
                String key = Store.pair(c.me, e.optString("id"));
                if ("lessons".equals(s.tableOf(e)))
                    s.lessonsBought.add(key);
                else
                    s.credits.merge(key, it.optInt("quantity", 1), Integer::sum);
            }
            return true;
        });
        on("getGestPayUrl", c -> {
            JSONObject order = s.get("orders", c.need("order_id"));
            if (order == null || !c.me().equals(order.optString("user")))
                throw new ApiError("Ordine inesistente");
            return o("url", c.base() + "/gestpay/pay?order_id=" + order.optString("id"),
                    "success_url", c.base() + "/gestpay/success", "failure_url", c.base() + "/gestpay/failure");
        });
        on("getInvoiceCustomer", c -> {
            JSONObject i = s.invoices.get(c.me());
            return i == null ? null : Wire.invoice(c.me, i);
        });
        on("saveInvoiceCustomer", c -> {
            JSONObject i = new JSONObject();
            for (String k : new String[]{"customer_type", "nation", "title", "address", "city", "address_zone",
                    "address_code", "document_type", "document_code", "email", "first_name", "last_name"})
                put(i, k, c.p(k));
            if (!i.optString("customer_type").matches("PERSON|COMPANY"))
                throw new ApiError("Tipo di cliente non valido");
            for (String k : new String[]{"address", "city", "address_code", "email"})
                if (!i.has(k))
                    throw new ApiError("Tutti i campi sono obbligatori");
            s.invoices.put(c.me(), i);
            return true;
        });
    }

    private static int parse(String s) {
        try {
            return (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    // ================================================================ prizes

    private void prizes() {
        on("getAvailablePrizes", c -> {
            c.r.extras.put("user_points", c.user().optInt("points"));
            JSONArray a = new JSONArray();
            for (JSONObject p : s.t("prizes"))
                a.put(Wire.prize(p));
            return a;
        });
        on("requestPrize", c -> {
            JSONObject u = c.user();
            JSONObject p = rec(c, "prizes", "Premio");
            if (u.optInt("points") < p.optInt("points"))
                throw new ApiError("Punti insufficienti");
            if (p.optString("type").equals("GADGET")) {
                for (String k : new String[]{"fullname", "address", "city", "address_code", "nation"})
                    if (c.p(k) == null)
                        throw new ApiError("Indirizzo di spedizione incompleto");
            }
            points(u.optString("id"), "PRIZE", -p.optInt("points"), null, p.optString("title"));
            if (p.optString("type").equals("LESSON") && p.has("lesson"))
                s.lessonsBought.add(Store.pair(u.optString("id"), p.optString("lesson")));
            JSONObject req = s.add("prize_requests", o("user", u.optString("id"), "prize", p.optString("id"), "date", Store.now()));
            for (String k : new String[]{"fullname", "address", "city", "address_zone", "address_code", "nation"})
                put(req, k, c.p(k));
            s.add("emails", o("to", u.optString("email"), "subject", "Hai richiesto " + p.optString("title"), "date", Store.now()));
            return true;
        });
        on("getUserPointList", c -> {
            String me = c.me();
            c.r.extras.put("total_points", c.user().optInt("points"));
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject h : Wire.newest(s.t("prize_history")))
                if (me.equals(h.optString("user")))
                    l.add(h);
            return c.w.list(c.page(l), c.w::history);
        });
        on("getReferralUrl", c -> "/invite/" + c.user().optString("referral", c.me()));
        on("inviteFriendByEmail", c -> {
            String email = c.need("email").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                throw new ApiError("Indirizzo e-mail non valido");
            if (byEmail(email) != null)
                throw new ApiError("Questa persona è già su Fuudly");
            s.add("invites", o("user", c.me(), "email", email, "date", Store.now()));
            s.add("emails", o("to", email, "subject", name(c.user()) + " ti invita su Fuudly",
                    "body", c.base() + "/invite/" + c.user().optString("referral", c.me), "date", Store.now()));
            return true;
        });
    }
}
