/*
 * Represents a full user profile on top of UsersElement, either built in code with fixed defaults
 * or parsed from a server JSON object. The JSON constructor reads most fields with opt* calls, so
 * missing keys yield empty strings or zero rather than errors. The key "type" is read with
 * getString and is the only required field, and a nested "data" object supplies hashtags and blog
 * or chef details. getTypeString and isFacebookLinked interpret the stored type and Facebook id,
 * and Gender and Types hold the string codes those fields take.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserElement extends UsersElement implements Cloneable {

    /**
     * This key and the next three are read from the nested "data" object, not from the top level.
     */
    private static final String CHEF_AWARDS = "price_name";
    private static final String CHEF_NAME = "locale_name";
    private static final String BLOG_URL = "blog_url";
    private static final String BLOG_NAME = "blog_name";
    public static final String BIRTHDATE = "birthdate";
    public static final String PUBLIC_PROFILE = "public_profile";
    public static final String TYPE = "type";
    public static final String HASH_TAGS = "hashtags";
    public static final String TELEPHONE = "telephone";
    public static final String NATION = "nation";
    public static final String CITY = "city";
    public static final String BIO = "bio";
    public static final String GENDER = "gender";
    public static final String PASSWORD = "password";
    public static final String UNREAD_NOTIFICATIONS = "unread_notifications";
    public static final String FB_ID = "fb_id";
    public static final String COVER = "cover_original";
    public static final String LAST_RECIPES = "last_recipes";
    public static final String LAST_FUUDLERS = "last_fuudlers";
    public static final String LAST_EVENTS = "last_events";
    public static final String LOCATION = "location";
    public static final String EMAIL = "email";
    private static final String NODE_TOKEN = "node_token";

    public String bio;
    public String location;
    public String cover;
    public RecipesElement[] lastRecipes;
    public UsersElement[] lastFuudlers;
    public EventsElement[] lastEvents;
    public GregorianCalendar birthdate;
    public String gender;
    public String city;
    public String telephone;
    public String password;
    public String nation;
    public Integer unreadNotifications;
    public String fb_id;
    public String email;
    public String type;
    public String blogUrl;
    public String blogName;
    public String chefAwards;
    public String chefName;
    public String nodeToken;
    /**
     * Starts empty so it is non-null even when the JSON has no "data" object.
     */
    public List<String> hashTags = new ArrayList<String>();
    public Boolean publicProfile;
    public boolean fromCache;

    /**
     * Sets only the id. Every other field keeps its Java default, except hashTags, which is an
     * empty list.
     */
    public UserElement(String id) {
        super(id);
    }

    /**
     * The photo argument is stored as the cover. The superclass receives a calendar for the
     * current time and false, type is fixed to FUUDLER, and the profile is public.
     */
    public UserElement(String id, String firstName, String lastName, String nickName, String photo, String bio,
                       String location, int totalFuudlers, LatLng latLng, int totalRecipes, int totalEvents,
                       int totalFollowers, RecipesElement[] lastRecipes, EventsElement[] lastEvents,
                       UsersElement[] lastFuudlers) {
        super(id, firstName, lastName, nickName, latLng, new GregorianCalendar(), false, totalFuudlers,
                totalRecipes, totalEvents, totalFollowers);
        this.bio = bio;
        this.location = location;
        this.lastRecipes = lastRecipes;
        this.lastEvents = lastEvents;
        this.lastFuudlers = lastFuudlers;
        this.cover = photo;
        this.type = Types.FUUDLER;
        this.publicProfile = true;
    }

    public UserElement(JSONObject js) throws JSONException {
        super(js);
        this.bio = J.getString(js, UserElement.BIO);
        this.location = J.getString(js, UserElement.LOCATION);
        // The cover is always prefixed with API.BASE_URL, without the "http" check used for
        // UrlElement images.
        this.cover = API.BASE_URL + J.getString(js, UserElement.COVER);

        // isNull is true both for a missing key and for a JSON null, so in either case the array
        // field stays null rather than empty.
        if (!js.isNull(UserElement.LAST_RECIPES))
            this.lastRecipes = RecipesElement.getElements(js.getJSONArray(UserElement.LAST_RECIPES));

        if (!js.isNull(UserElement.LAST_EVENTS))
            this.lastEvents = EventsElement.getElements(js.getJSONArray(UserElement.LAST_EVENTS));

        if (!js.isNull(UserElement.LAST_FUUDLERS))
            this.lastFuudlers = UsersElement.getElements(js.getJSONArray(UserElement.LAST_FUUDLERS));

        // optString returns "" for a missing key. Both "" and "0000-00-00" leave birthdate null,
        // so only a real date is parsed.
        final String bdString = js.optString(UserElement.BIRTHDATE);
        if (!bdString.isEmpty() && !bdString.equals("0000-00-00"))
            this.birthdate = DateUtils.getGC(bdString);

        this.email = js.optString(UserElement.EMAIL);
        // Falls back to UNDEFINED when the key is absent.
        this.gender = js.optString(UserElement.GENDER, Gender.UNDEFINED);
        this.city = js.optString(UserElement.CITY);
        this.telephone = js.optString(UserElement.TELEPHONE);
        this.nation = js.optString(UserElement.NATION);
        // optInt yields 0 when the key is missing or not numeric, so this Integer is never null
        // after parsing.
        this.unreadNotifications = js.optInt(UserElement.UNREAD_NOTIFICATIONS);
        this.fb_id = js.optString(UserElement.FB_ID);

        // Without "data", hashTags keeps its empty list and the blog and chef fields stay null.
        final JSONObject data = js.optJSONObject("data");
        if (data != null) {
            // Copied into an ArrayList because Arrays.asList returns a fixed-size list that would
            // reject add or remove.
            this.hashTags = new ArrayList<>(Arrays.asList(J.getStringArray(data, UserElement.HASH_TAGS)));
            this.blogName = data.optString(UserElement.BLOG_NAME);
            this.blogUrl = data.optString(UserElement.BLOG_URL);
            this.chefName = data.optString(UserElement.CHEF_NAME);
            this.chefAwards = data.optString(UserElement.CHEF_AWARDS);
        }

        // Throws JSONException when "type" is missing, which aborts the whole constructor.
        this.type = js.getString(UserElement.TYPE);
        this.publicProfile = js.optString(UserElement.PUBLIC_PROFILE).equals("1"); // true if == "1", false otherwise.
        this.nodeToken = js.optString(NODE_TOKEN);
    }

    public boolean isFacebookLinked() {
        // Linked only when fb_id is non-null, non-empty and not "0". For example, "0" gives false
        // and "12345" gives true.
        return this.fb_id != null && !this.fb_id.isEmpty() && !this.fb_id.equals("0");
    }

    /**
     * Blogger and chef labels are fixed text, the fuudler label comes from string resources, and
     * any other code is returned unchanged. type must be non-null, because a switch on a null
     * String throws NullPointerException.
     */
    public String getTypeString() {
        final Context context = Base.getContext();
        switch (type) {
            case Types.BLOGGER:
                return "Blogger";
            case Types.CHEF:
                return "Chef";
            case Types.FUUDLER:
                return context.getString(R.string.fuudler);
            default:
                return type;
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public static class Gender {
        public static final String FEMALE = "FEMALE";
        public static final String MALE = "MALE";
        public static final String UNDEFINED = "UNDEFINED";
    }

    public static class Types {
        public static final String FUUDLER = "FUUDLER";
        public static final String CHEF = "CHEF";
        public static final String BLOGGER = "BLOGGER";
    }
}
