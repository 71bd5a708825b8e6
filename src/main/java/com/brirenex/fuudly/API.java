package com.brirenex.fuudly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.L;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.activitys.MessagesUserActivity;
import com.brirenex.fuudly.adapters.InterestsAdapter;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.ConversationElement;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.GetTicketsElement;
import com.brirenex.fuudly.objects.HomeElement;
import com.brirenex.fuudly.objects.InvoiceElement;
import com.brirenex.fuudly.objects.LessonElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.MessageElement;
import com.brirenex.fuudly.objects.NotifyElement;
import com.brirenex.fuudly.objects.PhotoVideoObject;
import com.brirenex.fuudly.objects.PrizeElement;
import com.brirenex.fuudly.objects.PrizeHistoryElement;
import com.brirenex.fuudly.objects.RecipeElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.objects.SearchDivider;
import com.brirenex.fuudly.objects.SearchElement;
import com.brirenex.fuudly.objects.TicketElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the app's server: every request is POST {@code BASE_URL/api/<action>} and is answered
 * with {"status":"ok","data":...}. Also keeps the session, the logged-in user, the following and
 * favourites caches and the cart.
 */
public class API {

    /**
     * No trailing slash: objects append paths that start with "/".
     */
    public static String BASE_URL = readBaseUrl();
    public static boolean DEMO_MODE_OBJECT = false;
    public static boolean DEMO_MODE_JSON = false;

    private static final String PREFS = "api", UID = "uid", TOKEN = "token", CART = "cart";
    private static final int USER_DATA = 0, FOLLOW = 1, FOLLOWER = 2, FAVOURITE = 3;

    private static UserElement userInfo;
    // Ids of the users the session user follows and of its favourite elements; changed on the
    // main thread only.
    private static final Set<String> following = new HashSet<>();
    private static final Set<String> favourites = new HashSet<>();
    private static final Map<String, Boolean> online = new ArrayMap<>();
    static Cart cart;

    private static final List<OnUserDataListener> userDataListeners = new ArrayList<>();
    private static final List<OnStreamUpdateListener> streamListeners = new ArrayList<>();
    private static final List<OnRecipeUpdate> recipeListeners = new ArrayList<>();
    private static final List<OnNotifyListener> notifyListeners = new ArrayList<>();

    public interface OnUserDataListener {
        void onUserData(UserElement user);

        void onFollowUpdates();

        void onFollowerUpdates();

        void onFavouriteUpdates();
    }

    public interface OnStreamUpdateListener {
        void onNeedInvalidateList();

        void onNeedReload();
    }

    public interface OnRecipeUpdate {
        void onRecipeUpdate(RecipesElement recipe);
    }

    public interface OnNotifyListener {
        void onNotify(NotifyElement notify);
    }

    /**
     * Category id to name.
     */
    public interface CategoryListener {
        void onCategories(ArrayMap<String, String> categories);
    }

    private static String readBaseUrl() {
        Context context = Base.getContext();
        return context != null ? context.getString(R.string.base_url) : null;
    }

    // ---------------------------------------------------------------- session

    private static SharedPreferences prefs() {
        return Base.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveLogin(String uid, String token) {
        prefs().edit().putString(UID, uid).putString(TOKEN, token).apply();
    }

    public static boolean isLogged() {
        return !getUserId().isEmpty() && !getToken().isEmpty();
    }

    /**
     * "" when nobody is logged in, so callers can compare ids without a null check.
     */
    public static String getUserId() {
        return prefs().getString(UID, "");
    }

    static String getToken() {
        return prefs().getString(TOKEN, "");
    }

    /**
     * Forgets the session and everything kept for its user, cart included.
     */
    public static void logOut() {
        prefs().edit().remove(UID).remove(TOKEN).remove(CART).apply();
        userInfo = null;
        cart = null;
        following.clear();
        favourites.clear();
        online.clear();
    }

    /**
     * After a login: reloads the user, the following and favourites caches, and sends the push
     * token.
     */
    public static void reportLogIn() {
        updateUserInfo();
        updateFollowing();
        updateFavourites();
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null)
            updateToken(token);
    }

    public static void updateToken(String token) {
        write("updateToken", Boolean.class).with("push_token", token).vai(NetUtils.Origin.WEB_NO_CACHE, null);
    }

    public static UserElement getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(UserElement user) {
        userInfo = user;
        notifyUserDataChanged();
    }

    /**
     * The cached profile comes first (marked fromCache), then the server's.
     */
    public static void updateUserInfo() {
        if (!isLogged())
            return;
        getUser(getUserId()).vai(new NetUtils.RequestListener<UserElement>() {
            @Override
            public void onComplete(UserElement user) {
                if (user == null)
                    return;
                user.fromCache = origin == NetUtils.Origin.CACHE;
                setUserInfo(user);
            }
        });
    }

    public static void notifyUserDataChanged() {
        notifyUsers(USER_DATA);
    }

    public static void addUserDataListener(OnUserDataListener listener) {
        if (!userDataListeners.contains(listener))
            userDataListeners.add(listener);
    }

    public static void removeUserDataListener(OnUserDataListener listener) {
        userDataListeners.remove(listener);
    }

    private static void notifyUsers(final int what) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (OnUserDataListener l : new ArrayList<>(userDataListeners)) {
                    switch (what) {
                        case USER_DATA:
                            l.onUserData(userInfo);
                            break;
                        case FOLLOW:
                            l.onFollowUpdates();
                            break;
                        case FOLLOWER:
                            l.onFollowerUpdates();
                            break;
                        case FAVOURITE:
                            l.onFavouriteUpdates();
                            break;
                    }
                }
            }
        });
    }

    public static void addOnStreamUpdateListener(OnStreamUpdateListener listener) {
        if (!streamListeners.contains(listener))
            streamListeners.add(listener);
    }

    public static void removeOnStreamUpdateListener(OnStreamUpdateListener listener) {
        streamListeners.remove(listener);
    }

    public static void reloadLists() {
        notifyStream(true);
    }

    public static void invalidateLists() {
        notifyStream(false);
    }

    private static void notifyStream(final boolean reload) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (OnStreamUpdateListener l : new ArrayList<>(streamListeners)) {
                    if (reload)
                        l.onNeedReload();
                    else
                        l.onNeedInvalidateList();
                }
            }
        });
    }

    public static void addRecipeUpdateListener(OnRecipeUpdate listener) {
        if (!recipeListeners.contains(listener))
            recipeListeners.add(listener);
    }

    public static void removeRecipeUpdateListener(OnRecipeUpdate listener) {
        recipeListeners.remove(listener);
    }

    public static void notifyRecipeChanges(final RecipeElement recipe) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (OnRecipeUpdate l : new ArrayList<>(recipeListeners))
                    l.onRecipeUpdate(recipe);
            }
        });
    }

    public static void addNotifyListener(OnNotifyListener listener) {
        if (!notifyListeners.contains(listener))
            notifyListeners.add(listener);
    }

    public static void removeNotifyListener(OnNotifyListener listener) {
        notifyListeners.remove(listener);
    }

    /**
     * A notification that arrived while a screen is open.
     */
    public static void notifyNotify(final NotifyElement notify) {
        onMain(new Runnable() {
            @Override
            public void run() {
                for (OnNotifyListener l : new ArrayList<>(notifyListeners))
                    l.onNotify(notify);
            }
        });
    }

    public static boolean isFollowing(UsersElement user) {
        return user != null && following.contains(user.id);
    }

    public static boolean isFavourite(StreamElement element) {
        return element != null && favourites.contains(element.id);
    }

    public static void updateFollowing() {
        if (!isLogged())
            return;
        getUserFollowing(getUserId()).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<UsersElement[]>() {
            @Override
            public void onComplete(UsersElement[] users) {
                if (users == null)
                    return;
                following.clear();
                for (UsersElement u : users)
                    following.add(u.id);
                notifyUsers(FOLLOW);
            }
        });
    }

    public static void updateFavourites() {
        if (!isLogged())
            return;
        getFavourites().vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<StreamElement[]>() {
            @Override
            public void onComplete(StreamElement[] elements) {
                if (elements == null)
                    return;
                favourites.clear();
                for (StreamElement e : elements)
                    favourites.add(e.id);
                notifyUsers(FAVOURITE);
            }
        });
    }

    /**
     * As last reported by the conversation list.
     */
    public static boolean isOnline(String uid) {
        return Boolean.TRUE.equals(online.get(uid));
    }

    public static void removeFromImageCache(String url) {
        ImageLoader iml = ImageLoader.getInstance();
        if (url == null || !iml.isInited())
            return;
        MemoryCacheUtils.removeFromCache(url, iml.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, iml.getDiskCache());
    }

    /**
     * The listener hears only non-null results: the cached categories, then the server's.
     */
    @SuppressWarnings("unchecked")
    public static void getRecipeCategories(final CategoryListener listener) {
        Do<ArrayMap<String, String>> request = (Do) read("getRecipeCategories", ArrayMap.class);
        request.vai(new NetUtils.RequestListener<ArrayMap<String, String>>() {
            @Override
            public void onComplete(ArrayMap<String, String> categories) {
                if (categories != null)
                    listener.onCategories(categories);
            }
        });
    }

    /**
     * Asks the server for the conversation with the user (made if there is none) and opens it.
     */
    public static void openChatWithUser(UsersElement user, final Activity activity) {
        getConversations().put("user_id", user.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<ConversationElement[]>() {
            @Override
            public void onComplete(ConversationElement[] conversations) {
                if (conversations == null || conversations.length == 0 || activity.isFinishing())
                    return;
                Intent i = new Intent(activity, MessagesUserActivity.class);
                i.putExtra(MessagesUserActivity.CONVERSATION_ELEMENT, conversations[0]);
                activity.startActivity(i);
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper())
            r.run();
        else
            new Handler(Looper.getMainLooper()).post(r);
    }

    // ---------------------------------------------------------------- users

    /**
     * data {"uid","token"}: the session is saved and reportLogIn follows on the main thread.
     */
    public static Do<Boolean> login(String email, String password) {
        return session("login").with("email", email).with("password", password);
    }

    public static Do<Boolean> signup(String email, String password, String firstName, String lastName) {
        return session("signup").with("email", email).with("password", password)
                .with("first_name", firstName).with("last_name", lastName);
    }

    private static Do<Boolean> session(String action) {
        return new Do<Boolean>(action, Boolean.class, false) {
            @Override
            protected Boolean proc(JSONObject response) {
                JSONObject data = response == null ? null : response.optJSONObject("data");
                if (data == null)
                    return null;
                saveLogin(data.optString(UID), data.optString(TOKEN));
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reportLogIn();
                    }
                });
                return true;
            }
        };
    }

    public static Do<UserElement> getUser(String uid) {
        return read("getUserByUid", UserElement.class).with("user_id", uid);
    }

    public static Do<UsersElement[]> getSuggestedUsers() {
        return users("suggested");
    }

    public static Do<UsersElement[]> getUserFollowers(String uid) {
        return users("followers").with("user_id", uid);
    }

    public static Do<UsersElement[]> getUserFollowing(String uid) {
        return users("following").with("user_id", uid);
    }

    private static Do<UsersElement[]> users(String type) {
        return read("getUsers", UsersElement[].class).with("type", type);
    }

    public static Do<UsersElement[]> searchUsers(String query) {
        return read("searchUsers", UsersElement[].class).with("query", query.trim());
    }

    /**
     * data true when the session user now follows the user.
     */
    public static Do<Boolean> follow(final UsersElement user) {
        return new Do<Boolean>("follow", Boolean.class, false) {
            @Override
            protected void done(final Boolean follows) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (follows)
                            following.add(user.id);
                        else
                            following.remove(user.id);
                        notifyUsers(FOLLOW);
                    }
                });
            }
        }.with("user_id", user.id);
    }

    public static Do<UserElement[]> getFollowRequests() {
        return read("getFollowRequests", UserElement[].class);
    }

    public static Do<Boolean> acceptRequest(UsersElement user) {
        return new Do<Boolean>("acceptRequest", Boolean.class, false) {
            @Override
            protected void done(Boolean accepted) {
                if (accepted)
                    notifyUsers(FOLLOWER);
            }
        }.with("user_id", user.id);
    }

    public static Do<Boolean> deleteRequest(UsersElement user) {
        return write("deleteRequest", Boolean.class).with("user_id", user.id);
    }

    public static Do<Boolean> editProfile(UserElement user) {
        return editProfile(user, null, null);
    }

    /**
     * The sizes, when given, are those of the photo and cover just uploaded.
     */
    public static Do<Boolean> editProfile(UserElement user, PhotoVideoObject.Size photoSize, PhotoVideoObject.Size coverSize) {
        Do<Boolean> request = write("editProfile", Boolean.class)
                .with("first_name", user.first_name).with("last_name", user.last_name)
                .with("bio", user.bio).with("gender", user.gender).with("type", user.type)
                .with("city", user.city).with("nation", user.nation)
                .with("email", user.email).with("telephone", user.telephone)
                .with("blog_name", user.blogName).with("blog_url", user.blogUrl)
                .with("locale_name", user.chefName).with("price_name", user.chefAwards);
        if (user.birthdate != null)
            request.with("birthdate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(user.birthdate.getTime()));
        if (user.publicProfile != null)
            request.with("public_profile", user.publicProfile ? "1" : "0");
        if (user.password != null && !user.password.isEmpty())
            request.with("password", user.password);
        if (user.hashTags != null)
            for (String tag : user.hashTags)
                request.put("hashtags[]", tag);
        if (photoSize != null)
            request.with("photo_width", photoSize.width).with("photo_height", photoSize.height);
        if (coverSize != null)
            request.with("cover_width", coverSize.width).with("cover_height", coverSize.height);
        return request;
    }

    public static Do<Boolean> uploadProfileImage(PhotoVideoObject photo) {
        return uploadProfileImage(photo, false);
    }

    public static Do<Boolean> uploadProfileImage(PhotoVideoObject photo, boolean cover) {
        return write("uploadProfileImage", Boolean.class).with("cover", cover ? "1" : "0").upload(photo, cover ? "cover" : "photo");
    }

    public static Do<Boolean> deleteAccount() {
        return write("deleteAccount", Boolean.class);
    }

    public static Do<Boolean> welcomeNotify() {
        return write("welcomeNotify", Boolean.class);
    }

    public static Do<String> getReferralUrl() {
        return read("getReferralUrl", String.class);
    }

    public static Do<Boolean> inviteFriendByEmail(String email) {
        return write("inviteFriendByEmail", Boolean.class).with("email", email);
    }

    public static Do<InterestsAdapter.InterestsElement[]> getDefaultInterests() {
        return read("getSuggestedInterests", InterestsAdapter.InterestsElement[].class);
    }

    /**
     * JSONObject {"cover": stream item, "items": [stream items]}.
     */
    public static Do<JSONObject> getVisualBook(UsersElement user) {
        return read("getVisualBook", JSONObject.class).with("user_id", user.id);
    }

    // ---------------------------------------------------------------- stream

    public static Do<HomeElement> getHomeElement() {
        return read("home", HomeElement.class);
    }

    /**
     * Without arguments the session user's feed; else the user's items, or just the item given.
     */
    public static Do<StreamElement[]> getUserStream(String uid, String itemId) {
        if (uid == null && itemId == null)
            return read("getMyFeeds", StreamElement[].class);
        return read("getUserStream", StreamElement[].class).with("user_id", uid).with("item_id", itemId);
    }

    /**
     * kind: null (free query), users_nearme, media_nearme, popular_hashtags, recipes_ilike,
     * hashtag, ingredient, media_of:username, recipes_of:username.
     */
    public static Do<GenericObject[]> search(String query, String kind) {
        return read("search", GenericObject[].class).with("query", query).with("kind", kind);
    }

    public static Do<SearchElement> searchTips(String query) {
        return read("searchTips", SearchElement.class).with("query", query);
    }

    /**
     * data true when the element is now liked; the element's liked follows.
     */
    public static Do<Boolean> likeObject(final GenericObject object) {
        return new Do<Boolean>("likeObject", Boolean.class, false) {
            @Override
            protected void done(final Boolean liked) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (object instanceof StreamElement)
                            ((StreamElement) object).liked = liked;
                        else if (object instanceof CommentElement)
                            ((CommentElement) object).liked = liked;
                    }
                });
            }
        }.with("id", object.id);
    }

    /**
     * The session user's own post or media.
     */
    public static Do<Boolean> deleteStreamElement(StreamElement element) {
        return write("deleteStreamElement", Boolean.class).with("id", element.id);
    }

    public static Do<UsersElement[]> getLikeUsers(GenericObject object) {
        return read("getLikeUsers", UsersElement[].class).with("id", object.id);
    }

    /**
     * data true when the element is now a favourite.
     */
    public static Do<Boolean> favourite(final StreamElement element) {
        return new Do<Boolean>("favourite", Boolean.class, false) {
            @Override
            protected void done(final Boolean isFavourite) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (isFavourite)
                            favourites.add(element.id);
                        else
                            favourites.remove(element.id);
                        notifyUsers(FAVOURITE);
                    }
                });
            }
        }.with("id", element.id);
    }

    public static Do<StreamElement[]> getFavourites() {
        return read("getFavourites", StreamElement[].class);
    }

    /**
     * The lessons and events the session user bought.
     */
    public static Do<StreamElement[]> getPurchases() {
        return read("getPurchases", StreamElement[].class);
    }

    /**
     * Newest first.
     */
    public static Do<CommentElement[]> getComments(StreamElement element) {
        return read("getComments", CommentElement[].class).with("id", element.id);
    }

    public static Do<Boolean> addComment(StreamElement element, String text) {
        return write("addComment", Boolean.class).with("id", element.id).with("text", text);
    }

    public static Do<Boolean> updateComment(CommentElement comment, String text) {
        return write("updateComment", Boolean.class).with("id", comment.id).with("text", text);
    }

    public static Do<Boolean> deleteComment(CommentElement comment) {
        return write("deleteComment", Boolean.class).with("id", comment.id);
    }

    public static Do<String> getVideo(MediaElement media) {
        return read("getVideo", String.class).with("id", media.id);
    }

    /**
     * A post: text with mentions, and optionally a photo or video, a place and a shared element.
     */
    public static Do<Boolean> writeStatus(String text, PhotoVideoObject media, StreamElement.Location location, LatLng gps, StreamElement shared) {
        Do<Boolean> request = write("writeStatus", Boolean.class).with("text", text);
        if (media != null)
            request.with("type", media.isPhoto ? "PICTURE" : "VIDEO").upload(media, "media");
        if (location != null)
            request.with("place_name", location.placeName).with("address", location.address).with("city", location.city);
        if (gps != null)
            request.with("gps", gps.latitude + "," + gps.longitude);
        if (shared != null)
            request.with("share_id", shared.id);
        return request;
    }

    public static Do<Boolean> suggestElement(StreamElement element, List<UsersElement> users) {
        Do<Boolean> request = write("suggestElement", Boolean.class).with("id", element.id);
        for (UsersElement u : users)
            request.put("users[]", u.id);
        return request;
    }

    // ---------------------------------------------------------------- recipes

    public static Do<RecipesElement[]> getRecipes(String order, String category, String level) {
        return read("getRecipes", RecipesElement[].class).with("order", order).with("category", category).with("level", level);
    }

    public static Do<RecipeElement> getRecipe(String id) {
        return read("getRecipe", RecipeElement.class).with("id", id);
    }

    public static Do<RecipeElement> getRecipeBySlug(String slug) {
        return read("getRecipeBySlug", RecipeElement.class).with("slug", slug);
    }

    /**
     * data: the new recipe, with its id.
     */
    public static Do<RecipeElement> addRecipe(String name) {
        return write("addRecipe", RecipeElement.class).with("title", name);
    }

    /**
     * Sends the whole recipe; coverWidth and coverHeight are those of the uploaded cover, 0 when
     * none.
     */
    public static Do<Boolean> editRecipe(RecipeElement recipe, int coverWidth, int coverHeight) {
        Do<Boolean> request = write("editRecipe", Boolean.class).with("id", recipe.id)
                .with("title", recipe.name).with("content", recipe.description).with("recipe_url", recipe.recipeUrl)
                .with("people", recipe.peopleNumber).with("cost", recipe.price).with("level", recipe.level)
                .with("cooking_time", recipe.cookingTime).with("preparation_time", recipe.preparationTime)
                .with("category", recipe.category);
        if (recipe.tags != null)
            for (String tag : recipe.tags)
                request.put("hashtags[]", tag);
        JSONArray ingredients = new JSONArray(), steps = new JSONArray();
        try {
            for (RecipeElement.Ingredient i : recipe.ingredients) {
                JSONObject o = new JSONObject().putOpt("id", i.id).putOpt("name", i.name).putOpt("type", i.type);
                if (i.quantity != null && !i.quantity.isNaN())
                    o.put("quantity", i.quantity);
                ingredients.put(o);
            }
            for (RecipeElement.Step s : recipe.steps)
                steps.put(new JSONObject().putOpt("id", s.id).putOpt("content", s.description));
        } catch (JSONException e) {
            L.e("editRecipe: " + e.getMessage());
        }
        request.with("ingredients", ingredients).with("steps", steps);
        if (coverWidth > 0 && coverHeight > 0)
            request.with("cover_width", coverWidth).with("cover_height", coverHeight);
        return request;
    }

    /**
     * name: "cover" or "step_" + the step's position.
     */
    public static Do<Boolean> uploadRecipeImage(RecipeElement recipe, PhotoVideoObject image, String name) {
        return write("uploadRecipeImage", Boolean.class).with("id", recipe.id).with("name", name).upload(image, name);
    }

    public static Do<Boolean> deleteRecipeImage(String recipeId, String name) {
        return write("deleteRecipeImage", Boolean.class).with("id", recipeId).with("name", name);
    }

    public static Do<Boolean> publishRecipe(RecipeElement recipe) {
        return write("publishRecipe", Boolean.class).with("id", recipe.id);
    }

    public static Do<Boolean> deleteRecipe(RecipeElement recipe) {
        return write("deleteRecipe", Boolean.class).with("id", recipe.id);
    }

    // ---------------------------------------------------------------- events and lessons

    public static Do<EventsElement[]> getEvents(String order, boolean coming) {
        return read("getEvents", EventsElement[].class).with("order", order).with("coming", coming ? "1" : "0");
    }

    /**
     * An event or a lesson (EventElement or LessonElement, by its type).
     */
    public static Do<StreamElement> getEvent(String id) {
        return read("getEvent", StreamElement.class).with("id", id);
    }

    public static Do<StreamElement> getEventBySlug(String slug) {
        return read("getEventBySlug", StreamElement.class).with("slug", slug);
    }

    public static Do<LessonsElement[]> getLessons(String order) {
        return read("getLessons", LessonsElement[].class).with("order", order);
    }

    public static Do<UsersElement[]> getParticipants(StreamElement element) {
        return read("getParticipants", UsersElement[].class).with("id", element.id);
    }

    public static Do<Boolean> purchaseFreeLesson(final LessonElement lesson) {
        return new Do<Boolean>("purchaseFreeLesson", Boolean.class, false) {
            @Override
            protected void done(final Boolean purchased) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (purchased)
                            lesson.purchased = true;
                    }
                });
            }
        }.with("id", lesson.id);
    }

    public static Do<String> getLessonVideo(LessonElement lesson) {
        return read("getLessonVideo", String.class).with("id", lesson.id);
    }

    public static Do<GetTicketsElement> getGeneratedTickets(String eventId) {
        return read("getGeneratedTickets", GetTicketsElement.class).with("id", eventId);
    }

    public static Do<TicketElement> generateTicket(String eventId, String firstName, String lastName) {
        return write("generateTicket", TicketElement.class).with("id", eventId)
                .with("first_name", firstName).with("last_name", lastName);
    }

    public static Do<Boolean> sendTicketEmail(String ticketId) {
        return write("sendTicketEmail", Boolean.class).with("id", ticketId);
    }

    // ---------------------------------------------------------------- messages and notifications

    /**
     * Callers may add "cid" (that conversation only) or "user_id" (the one with that user).
     */
    public static Do<ConversationElement[]> getConversations() {
        return new Do<ConversationElement[]>("getConversations", ConversationElement[].class, true) {
            @Override
            protected void done(final ConversationElement[] conversations) {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        for (ConversationElement c : conversations)
                            if (c.user != null)
                                online.put(c.user.id, c.user.isOnline);
                    }
                });
            }
        };
    }

    /**
     * Newest first. Without messageId the newest page; with it, the messages older than it
     * (older), or it and the newer ones.
     */
    public static Do<MessageElement[]> getMessages(String cid, String messageId, boolean older) {
        return read("getMessages", MessageElement[].class).with("cid", cid).with("mid", messageId).with("older", older ? "1" : "0");
    }

    public static Do<Boolean> sendMessage(String cid, String text) {
        return write("sendMessage", Boolean.class).with("cid", cid).with("text", text);
    }

    public static Do<Boolean> deleteConversation(String cid) {
        return write("deleteConversation", Boolean.class).with("cid", cid);
    }

    public static Do<NotifyElement[]> getNotifications() {
        return read("getNotifications", NotifyElement[].class);
    }

    public static Do<Boolean> notificationRead(String id) {
        return write("notificationRead", Boolean.class).with("id", id);
    }

    public static Do<Boolean> deleteNotification(String id) {
        return write("deleteNotification", Boolean.class).with("id", id);
    }

    /**
     * JSONObject {"list":[{"title","name"}], "values":{name: 0|1}}, values absent when all are on.
     */
    public static Do<JSONObject> getNotificationPreferences() {
        return read("getNotificationPreferences", JSONObject.class);
    }

    /**
     * Callers put "values[enable_all]" or "values[<name>]".
     */
    public static Do<Boolean> setNotificationPreferences() {
        return write("setNotificationPreferences", Boolean.class);
    }

    // ---------------------------------------------------------------- prizes

    /**
     * The response also holds "user_points" next to data.
     */
    public static Do<PrizeElement[]> getAvailablePrizes() {
        return read("getAvailablePrizes", PrizeElement[].class);
    }

    /**
     * Gadgets: callers put the address fields.
     */
    public static Do<Boolean> requestPrize(String prizeId) {
        return write("requestPrize", Boolean.class).with("id", prizeId);
    }

    /**
     * The response also holds "total_points" next to data.
     */
    public static Do<PrizeHistoryElement[]> getUserPointList() {
        return read("getUserPointList", PrizeHistoryElement[].class);
    }

    // ---------------------------------------------------------------- purchases

    /**
     * No data: the user has no invoice data yet.
     */
    public static Do<InvoiceElement> getInvoiceCustomer() {
        return read("getInvoiceCustomer", InvoiceElement.class);
    }

    public static Do<Boolean> saveInvoiceCustomer(InvoiceElement invoice) {
        return write("saveInvoiceCustomer", Boolean.class)
                .with("customer_type", invoice.customer_type).with("title", invoice.title)
                .with("first_name", invoice.first_name).with("last_name", invoice.last_name)
                .with("email", invoice.email).with("address", invoice.address).with("city", invoice.city)
                .with("address_zone", invoice.address_zone).with("address_code", invoice.address_code)
                .with("nation", invoice.nation).with("document_type", invoice.document_type)
                .with("document_code", invoice.document_code);
    }

    /**
     * data: the order id.
     */
    public static Do<String> createOrder(Cart cart) {
        Do<String> request = write("createOrder", String.class);
        for (StreamElement e : cart.getElements()) {
            request.put("id[]", e.id);
            request.put("quantity[]", "" + cart.quantity(e));
        }
        return request;
    }

    /**
     * The listener hears whether the server accepted the payment; then the cart is emptied.
     */
    public static void verifyPaypalPayment(String confirmation, String orderId, final NetUtils.RequestListener<Boolean> listener) {
        write("verifyPaypalPayment", Boolean.class).with("order_id", orderId).with("confirmation", confirmation)
                .vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean paid) {
                        if (listener != null) {
                            listener.setOrigin(origin);
                            listener.onComplete(paid);
                        }
                        if (paid != null && paid) {
                            cart = null;
                            prefs().edit().remove(CART).apply();
                        }
                    }
                });
    }

    /**
     * JSONObject {"url": the payment page, "success_url": where the page goes once paid}.
     */
    public static Do<JSONObject> getGestPayUrl(String orderId) {
        return write("getGestPayUrl", JSONObject.class).with("order_id", orderId);
    }

    public static Cart getCart() {
        if (cart == null)
            cart = Cart.load();
        return cart;
    }

    /**
     * Events and lessons to buy, with their quantities, kept on the device.
     */
    public static class Cart {

        private final ArrayList<StreamElement> elements = new ArrayList<>();
        private boolean loaded = false;
        // Cart rows write quantities straight into this map, so every change is saved.
        private final Map<GenericObject, Integer> quantitys = new ArrayMap<GenericObject, Integer>() {
            @Override
            public Integer put(GenericObject key, Integer value) {
                Integer old = super.put(key, value);
                save();
                return old;
            }
        };

        /**
         * One more of the element.
         */
        public void addToCart(StreamElement element) {
            int i = elements.indexOf(element);
            if (i < 0) {
                elements.add(element);
                quantitys.put(element, 1);
            } else {
                quantitys.put(elements.get(i), quantity(elements.get(i)) + 1);
            }
        }

        /**
         * count -1 removes the element whatever its quantity.
         */
        public void removeFromCart(StreamElement element, int count) {
            int i = elements.indexOf(element);
            if (i < 0)
                return;
            StreamElement e = elements.get(i);
            int left = quantity(e) - count;
            if (count < 0 || left <= 0) {
                elements.remove(i);
                quantitys.remove(e);
                save();
            } else {
                quantitys.put(e, left);
            }
        }

        public List<StreamElement> getElements() {
            return elements;
        }

        public Map<GenericObject, Integer> getQuantitys() {
            return quantitys;
        }

        public float getTotal() {
            float total = 0;
            for (StreamElement e : elements) {
                Float price = e instanceof EventsElement ? ((EventsElement) e).price : null;
                if (price != null && price > 0)
                    total += price * quantity(e);
            }
            return total;
        }

        int quantity(StreamElement element) {
            Integer q = quantitys.get(element);
            return q == null ? 1 : q;
        }

        /**
         * A JSON array of {"quantity", "element": the serialized element in Base64}.
         */
        private void save() {
            if (!loaded)
                return;
            JSONArray array = new JSONArray();
            try {
                for (StreamElement e : elements) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ObjectOutputStream out = new ObjectOutputStream(bytes);
                    out.writeObject(e);
                    out.close();
                    array.put(new JSONObject().put("quantity", quantity(e))
                            .put("element", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)));
                }
                prefs().edit().putString(CART, array.toString()).apply();
            } catch (Exception ex) {
                L.e("cart not saved: " + ex);
            }
        }

        static Cart load() {
            Cart c = new Cart();
            try {
                JSONArray array = new JSONArray(prefs().getString(CART, "[]"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(o.getString("element"), Base64.NO_WRAP)));
                    StreamElement e = (StreamElement) in.readObject();
                    in.close();
                    c.elements.add(e);
                    c.quantitys.put(e, o.optInt("quantity", 1));
                }
            } catch (Exception ex) {
                L.e("cart not loaded: " + ex);
            }
            c.loaded = true;
            return c;
        }
    }

    // ---------------------------------------------------------------- requests

    private static <T> Do<T> read(String action, Class<T> type) {
        return new Do<>(action, type, true);
    }

    private static <T> Do<T> write(String action, Class<T> type) {
        return new Do<>(action, type, false);
    }

    /**
     * A request to the server; type tells how data is parsed (see parse).
     */
    public static class Do<T> extends BaseDo<T> {

        private final Class<T> type;
        private final boolean cache;
        private PhotoVideoObject media;
        private String mediaName;

        Do(String action, Class<T> type, boolean cache) {
            super(action);
            this.type = type;
            this.cache = cache;
        }

        /**
         * Paging: start is the offset of the first item, count how many.
         */
        public Do<T> limit(String start, String count) {
            put("start", start);
            put("count", count);
            return this;
        }

        /**
         * Puts value as text; a null value puts nothing.
         */
        Do<T> with(String key, Object value) {
            if (value != null)
                put(key, value.toString());
            return this;
        }

        /**
         * Sent as multipart, file field "file" named name.jpg (photo) or name.mp4 (video).
         */
        Do<T> upload(PhotoVideoObject media, String name) {
            this.media = media;
            this.mediaName = name + (media.isPhoto ? ".jpg" : ".mp4");
            return this;
        }

        @Override
        protected void extraParam() {
            if (isLogged()) {
                put(UID, getUserId());
                put(TOKEN, getToken());
            }
        }

        @Override
        protected URI getUri(String action) {
            return URI.create(BASE_URL + "/api/" + action);
        }

        @Override
        protected boolean toCache(String action, ArrayMap<String, String> params) {
            return cache;
        }

        @Override
        protected boolean secure() {
            return false;
        }

        /**
         * Demo modes answer without the server: object mode from APISampleData, JSON mode from the
         * raw resource json_<action in snake case> through the MANUAL origin. Neither answers the
         * cache pass, so a listener hears them once.
         */
        @Override
        @SuppressWarnings("unchecked")
        public T dai(NetUtils.Origin origin) throws Exception {
            if (DEMO_MODE_OBJECT) {
                Object sample = APISampleData.getSampleElement(getAction(), getParams());
                if (sample != null)
                    return origin == NetUtils.Origin.CACHE ? null : (T) sample;
            }
            if (DEMO_MODE_JSON && demoJSON(getAction()) != 0) {
                if (origin == NetUtils.Origin.CACHE)
                    return null;
                origin = NetUtils.Origin.MANUAL;
            }
            return super.dai(origin);
        }

        @Override
        protected JSONObject manualJSON(String action, ArrayMap<String, String> params) throws Exception {
            int raw = demoJSON(action);
            return raw == 0 ? null : new JSONObject(Utils.getRawString(raw, Base.getContext()));
        }

        @Override
        protected JSONObject getJson(URI uri, NetUtils.Origin origin) throws Exception {
            if (media != null && origin != NetUtils.Origin.MANUAL)
                putFile(mediaName, "file", media.getInputStream());
            return super.getJson(uri, origin);
        }

        /**
         * The envelope when its status is "ok", else null; extras stay in getResponse().
         */
        @Override
        protected JSONObject handleResponse(JSONObject response) {
            if (response == null)
                return null;
            if ("ok".equals(response.optString("status")))
                return response;
            L.e("API " + getAction() + ": " + response.optString("message"));
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected T proc(JSONObject response) {
            if (response == null)
                return null;
            try {
                T result = (T) parse(type, response.opt("data"));
                if (result != null)
                    done(result);
                return result;
            } catch (Exception e) {
                L.e("API " + getAction() + ": " + e);
                return null;
            }
        }

        /**
         * Runs on the request's thread after a successful parse.
         */
        protected void done(T result) {
        }
    }

    static int demoJSON(String action) {
        Context context = Base.getContext();
        String name = "json_" + action.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.US);
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    /**
     * Boolean: data true/false, absent means true. String: text, a path starting with "/" gets
     * BASE_URL. JSONObject: as is. ArrayMap: categories [{"id","name"}]. StreamElement: one
     * element by its type. GenericObject[]: search results. Arrays: the class's getElements or
     * getArray, else its JSON constructor per item; null items are dropped. Other classes: their
     * JSON constructor.
     */
    static Object parse(Class<?> type, Object data) throws Exception {
        boolean absent = data == null || data == JSONObject.NULL;
        if (type == Boolean.class)
            return absent || "true".equals(data.toString()) || "1".equals(data.toString());
        if (absent)
            return null;
        if (type == String.class)
            return data.toString().startsWith("/") ? BASE_URL + data : data.toString();
        if (type == JSONObject.class)
            return data;
        if (type == ArrayMap.class) {
            ArrayMap<String, String> categories = new ArrayMap<>();
            JSONArray array = (JSONArray) data;
            for (int i = 0; i < array.length(); i++)
                categories.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i).getString("name"));
            return categories;
        }
        if (type == StreamElement.class)
            return StreamElement.instantiateElement((JSONObject) data, true);
        if (type == GenericObject[].class)
            return parseResults((JSONArray) data);
        if (type.isArray())
            return parseArray(type.getComponentType(), (JSONArray) data);
        return type.getConstructor(JSONObject.class).newInstance(data);
    }

    private static Object parseArray(Class<?> item, JSONArray array) throws Exception {
        Object parsed = null;
        for (String name : new String[]{"getElements", "getArray"}) {
            try {
                parsed = item.getDeclaredMethod(name, JSONArray.class).invoke(null, array);
                break;
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        if (parsed == null) {
            parsed = Array.newInstance(item, array.length());
            for (int i = 0; i < array.length(); i++) {
                try {
                    Array.set(parsed, i, item.getConstructor(JSONObject.class).newInstance(array.getJSONObject(i)));
                } catch (Exception e) {
                    L.e("API: item " + i + " skipped: " + e);
                }
            }
        }
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < Array.getLength(parsed); i++)
            if (Array.get(parsed, i) != null)
                items.add(Array.get(parsed, i));
        Object result = Array.newInstance(parsed.getClass().getComponentType(), items.size());
        for (int i = 0; i < items.size(); i++)
            Array.set(result, i, items.get(i));
        return result;
    }

    /**
     * Items by object_type: "Divider" a heading {"name"}, "User" a user, else a stream item.
     */
    private static GenericObject[] parseResults(JSONArray array) throws JSONException {
        List<GenericObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            String kind = o.optString(GenericObject.TYPE);
            GenericObject item = null;
            try {
                if ("Divider".equals(kind))
                    item = new SearchDivider(o.optString("name"));
                else if ("User".equals(kind))
                    item = new UsersElement(o);
                else
                    item = StreamElement.instantiateElement(o);
            } catch (JSONException e) {
                L.e("API: result " + i + " skipped: " + e);
            }
            if (item != null)
                items.add(item);
        }
        return items.toArray(new GenericObject[0]);
    }
}
