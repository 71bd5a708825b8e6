/*
 * Parses a server notification from JSON into public fields and maps it to the Android Intent of
 * the screen it should open. The JSON constructor reads top-level keys with optString, so missing
 * keys give empty strings. A nested sender object can override the picture and user name, and
 * relative picture paths get API.BASE_URL in front. getIntent dispatches on type, falling back to
 * notificationType; its stream cases go through getStreamIntent on itemType, and comment items go
 * on to getSubIntent on parentType. getElements builds an array of these from a JSON array.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;
import android.content.Intent;

import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.activitys.FollowRequestActivity;
import com.brirenex.fuudly.activitys.MessagesUserActivity;
import com.brirenex.fuudly.activitys.SingleElementViewActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.fragments.ElementViewerFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyElement extends Element {

    /**
     * JSON keys read by the JSON constructor; TITLE is the "alert" key and USER_NAME is
     * "user_title", while USER_TITLE is the name key inside the nested sender object.
     */
    public static final String MESSAGE = "message";
    public static final String IMAGE = "picture";
    public static final String TYPE = "type";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_title";
    public static final String READ = "read";
    public static final String ITEM_ID = "item_id";
    public static final String ITEM_TYPE = "item_type";
    public static final String URL = "url";
    public static final String TITLE = "alert";
    public static final String TIME = "timestamp";
    public static final String PARENT_TYPE = "parent_type";
    public static final String PARENT_ID = "parent_id";
    public static final String SENDER = "sender";
    public static final String USER_TITLE = "title";
    public static final String NOTIFICATION_TYPE = "notification_type";
    public static final String TARGET_UID = "target_uid";
    public static final String TEXT = "text";
    public static final String CID = "cid";
    public static final String MID = "mid";

    public String message;
    public String imageURL;
    public String type;
    public String userId;
    public String userName;
    public String itemId;
    public String itemType;
    public String parentId;
    public String parentType;
    public String title;
    public String notificationType;
    public String cid;
    public String mid;
    public Boolean read;
    public String targetUid;
    public String url;
    public String text;
    public GregorianCalendar time;

    /**
     * Sets only the id and leaves every other field null.
     */
    public NotifyElement(String id) {
        super(id);
    }

    public NotifyElement(JSONObject object) throws JSONException {
        super(object);
        this.message = object.optString(MESSAGE);
        this.imageURL = object.optString(IMAGE);
        this.type = object.optString(TYPE);
        this.userName = object.optString(USER_NAME);
        // Unlike the other strings, userId falls back to null rather than an empty string when the
        // key is missing.
        this.userId = object.optString(USER_ID, null);
        // A missing read value gives 0 and so false; only 1 counts as read.
        this.read = object.optInt(READ) == 1;
        this.itemId = object.optString(ITEM_ID);
        this.itemType = object.optString(ITEM_TYPE);
        this.notificationType = object.optString(NOTIFICATION_TYPE);
        this.targetUid = object.optString(TARGET_UID);
        this.url = object.optString(URL);
        this.parentId = object.optString(PARENT_ID);
        this.parentType = object.optString(PARENT_TYPE);
        this.title = object.optString(TITLE);
        this.text = object.optString(TEXT);
        this.cid = object.optString(CID);
        this.mid = object.optString(MID);

        // When a sender object is present, its picture and title replace the top-level image and
        // user name, even when those sender keys are absent and yield empty strings.
        JSONObject o = object.optJSONObject(SENDER);
        if (o != null) {
            this.imageURL = o.optString(IMAGE);
            this.userName = o.optString(USER_TITLE);
        }

        // imageURL cannot be null here because optString returns empty strings, so a relative path
        // such as "/u/1.jpg" becomes API.BASE_URL followed by that path.
        if(!this.imageURL.startsWith("http"))
            this.imageURL = API.BASE_URL + this.imageURL;

        // isNull is true for a missing key as well as an explicit JSON null; in both cases time
        // stays null.
        if (!object.isNull(TIME))
            time = DateUtils.getGC(object.optString(TIME));
    }


    /**
     * Only two type values have constants; getIntent compares the other types as string literals.
     */
    public static class Types {

        public static final String FOLLOW = "FOLLOW";
        public static final String LIKE = "LIKE";

    }

    /**
     * Entries that are not objects or that fail to parse are logged and skipped, so the returned
     * array can be shorter than the input.
     */
    public static NotifyElement[] getElements(JSONArray array) {
        List<NotifyElement> elements = new ArrayList<>();

        for (int i = 0; i < array.length(); i++) {
            try {
                NotifyElement qElement = new NotifyElement(array.getJSONObject(i));
                elements.add(qElement);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements.toArray(new NotifyElement[0]);
    }

    public String toString() {
        return title;
    }

    /**
     * Every matched type case returns, so notificationType is checked only when type matches none
     * of them; null means no case applies.
     */
    public Intent getIntent(Context context) {

        switch (type) {

            case Types.FOLLOW:
                // A follow notification opens FollowRequestActivity when API.getUserInfo() is
                // non-null and its publicProfile is false; otherwise it opens the UserActivity for
                // userId.
                if(new UsersElement(userId) != null)
                    if(API.getUserInfo()!= null && !API.getUserInfo().publicProfile)
                        return new Intent(context, FollowRequestActivity.class);
                return UserActivity.getStartIntent(context, new UsersElement(userId));

            // LIKE, COMMENT, MENTION and SHARE all resolve through the item type.
            case Types.LIKE:
                return getStreamIntent(context);

            case "COMMENT":
                return getStreamIntent(context);

            case "MENTION":
                return getStreamIntent(context);

            case "SHARE":
                return getStreamIntent(context);

            case "REQUEST":
                // Refreshes following data as a side effect before opening the profile for userId.
                API.updateFollowing();
                return UserActivity.getStartIntent(context, new UsersElement(userId));

            case "RECIPE":
                // Only the id is set, and the viewer intent is built from this element without the
                // context.
                RecipeElement s = new RecipeElement();
                s.id = itemId;
                return ElementViewerFragment.getIntent(s);
        }

        switch (notificationType) {
            case "MESSAGE":
                // Message notifications open MessagesUserActivity, with cid passed as the "cid"
                // extra.
                Intent i = new Intent(context, MessagesUserActivity.class);
                i.putExtra("cid", cid);

                return i;
        }

        return null;
    }

    /**
     * FEED and PICTURE open the single element view for itemId with targetUid; RECIPE, LESSON and
     * EVENT open the viewer for a new element carrying only itemId; COMMENT defers to the parent
     * of the comment; any other itemType gives null.
     */
    private Intent getStreamIntent(Context context) {

        switch (itemType) {
            case "FEED":
                return SingleElementViewActivity.getStartIntent(context, itemId, targetUid);
            case "PICTURE":
                return SingleElementViewActivity.getStartIntent(context, itemId, targetUid);

            case "COMMENT":
                return getSubIntent(context);

            case "RECIPE":
                RecipeElement e = new RecipeElement();
                e.id = itemId;
                return ElementViewerFragment.getIntent(e);

            case "LESSON":
                LessonsElement lesson = new LessonsElement();
                lesson.id = itemId;
                return ElementViewerFragment.getIntent(lesson);

            case "EVENT":
                EventsElement event = new EventsElement();
                event.id = itemId;
                return ElementViewerFragment.getIntent(event);
        }

        return null;
    }

    /**
     * A FEED parent pairs parentId with userId rather than targetUid; LESSON and RECIPE parents
     * also get objectType set to parentType; any other parentType gives null.
     */
    private Intent getSubIntent(Context context) {

        switch (parentType) {
            case "FEED":
                return SingleElementViewActivity.getStartIntent(context, parentId, userId);
            case "LESSON":
                LessonsElement lesson = new LessonsElement();
                lesson.id = parentId;
                lesson.objectType = parentType;

                return ElementViewerFragment.getIntent(lesson);
            case "RECIPE":
                RecipeElement e = new RecipeElement();
                e.id = parentId;
                e.objectType = parentType;


                return ElementViewerFragment.getIntent(e);
        }
        return null;
    }


}
