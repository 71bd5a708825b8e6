/*
 * Models a user, built from explicit values or from a server JSON object, and supplies three list
 * view holders that render it. newViewHolder picks a holder by the list's type code: request rows
 * with accept and refuse buttons, compact suggestion rows, or the default card with a follow
 * button. Each holder looks up its child views once in bindToView and fills them for each element
 * in bindElement. The request holder records the outcome of accept and refuse calls in a map kept
 * as a tag on the adapter's parent view, so every request holder of that list shares it and a
 * recycled row still shows its own user's result.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersElement extends GenericObject implements GenericObject.HolderInterface {
    /**
     * Keys of the server's JSON user object; the JSON constructor reads every one of them.
     */
    public final static String FOLLOWERS_COUNT = "count_followers";
    public final static String FOLLOWING_COUNT = "count_followings";
    public final static String EVENTS_COUNT = "count_events";
    public final static String LESSONS_COUNT = "count_lessons";
    public final static String RECEIPT_COUNT = "count_recipes";
    public final static String MEDIA_COUNT = "count_media";
    public final static String FUUDLER_STATUS = "level";
    public final static String FIRST_NAME = "first_name";
    public final static String LAST_NAME = "last_name";
    public final static String USERNAME = "username";
    public final static String ICON_URL = "picture";
    public final static String LAST_SEEN = "last_seen";
    public final static String IS_ONLINE = "isOnline";
    public final static String GPS = "gps";

    /**
     * Type codes for newViewHolder; any other value falls through to the default card holder.
     */
    public final static int REQUEST_USERS_TYPE = 1;
    public final static int SUGGESTION_USERS_TYPE = 2;

    /**
     * Boxed fields stay null when the element is built with the id-only constructor.
     */
    public String first_name;
    public String last_name;
    public String icon_url;
    public Integer level;
    public GregorianCalendar lastSeen;
    public Boolean isOnline;
    public Integer receiptCount;
    public Integer countMedia;
    public Integer countFollowers;
    public Integer countFollowing;
    public Integer lessonsCount;
    public Integer eventsCount;

    public String username;
    /**
     * Marked transient, so default Java serialization skips it; null when the JSON has no usable
     * gps value.
     */
    public transient LatLng gps;

    /**
     * Builds a user from known values; countFollowing, lessonsCount, eventsCount and username are
     * left null, and the int arguments are autoboxed.
     */
    public UsersElement(String id, String first_name, String last_name, String icon_url, LatLng gps, GregorianCalendar lastSeen, Boolean isOnline, int level, int receiptCount, int countMedia, int countFollowers) {
        super(id);
        this.first_name = first_name;
        this.last_name = last_name;
        this.icon_url = icon_url;
        this.level = level;
        this.gps = gps;
        this.lastSeen = lastSeen;
        this.isOnline = isOnline;
        this.receiptCount = receiptCount;
        this.countMedia = countMedia;
        this.countFollowers = countFollowers;
    }

    /**
     * Sets only the id, so every other field stays null until assigned.
     */
    public UsersElement(String id) {
        super(id);
    }

    /**
     * Parses a server user object; the parent constructor is given the same object first.
     */
    public UsersElement(JSONObject object) throws JSONException {
        super(object);
        first_name = J.getString(object, FIRST_NAME);
        last_name = J.getString(object, LAST_NAME);
        // optInt yields 0 when a count key is missing or not numeric, so the counts are never null
        // on this path.
        receiptCount = object.optInt(RECEIPT_COUNT);
        countMedia = object.optInt(MEDIA_COUNT);
        countFollowers = object.optInt(FOLLOWERS_COUNT);
        countFollowing = object.optInt(FOLLOWING_COUNT);
        lessonsCount = object.optInt(LESSONS_COUNT);
        eventsCount = object.optInt(EVENTS_COUNT);
        // optString yields an empty string rather than null when the key is missing.
        username = object.optString(USERNAME);

        icon_url = J.getString(object, ICON_URL);
        // Relative picture paths get API.BASE_URL prepended, e.g. "img/a.jpg" becomes BASE_URL +
        // "img/a.jpg"; values starting with http, https included, are kept, and an empty value
        // stays empty.
        if (!icon_url.isEmpty() && !icon_url.startsWith("http"))
            icon_url = API.BASE_URL + J.getString(object, ICON_URL);


        level = J.getInt(object, FUUDLER_STATUS);

        // isNull is true for both a missing key and a JSON null, leaving lastSeen null; otherwise
        // the value is read as epoch milliseconds, and a non-numeric value makes getLong throw a
        // JSONException out of the constructor.
        if (!object.isNull(LAST_SEEN)) {
            lastSeen = new GregorianCalendar();
            lastSeen.setTimeInMillis(object.getLong(LAST_SEEN));
        }
        isOnline = J.getBool(object, IS_ONLINE, false);

        // Expects "lat,lng", e.g. "45.46,9.19" gives LatLng(45.46, 9.19); any other number of
        // parts leaves gps null, and a non-numeric part makes Double.valueOf throw
        // NumberFormatException.
        if (object.has(GPS)) {
            String[] coord = object.optString(GPS).split(",");
            if (coord.length == 2) {
                gps = new LatLng(Double.valueOf(coord[0]), Double.valueOf(coord[1]));
            }
        }
    }

    /**
     * With setObject false the holder is created with no element, to be bound later by the
     * adapter.
     */
    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int type, GenericAdapterInterface genericAdapterInterface, ViewGroup parent, boolean attachToRoot, boolean setObject) {

        switch (type) {
            case REQUEST_USERS_TYPE:
                return new RequestUsersElementViewHolder(setObject ? this : null, genericAdapterInterface, parent, attachToRoot);
            case SUGGESTION_USERS_TYPE:
                return new MenuUsersElementViewHolder(setObject ? this : null, genericAdapterInterface, parent, attachToRoot);
            default:
                return new UsersElementViewHolder(setObject ? this : null, genericAdapterInterface, parent, attachToRoot);
        }
    }

    /**
     * May return null when no coordinates were parsed or given.
     */
    public LatLng getPosition() {
        return gps;
    }

    /**
     * Maps level codes to display labels.
     */
    public static class Levels {
        public final static int NEW_FUUDLER = 1;
        public final static int FUUDLER = 2;
        public final static int ADVANCED_FUUDLER = 3;


        /**
         * Reads string resources through Base.getContext(); unknown codes fall back to an
         * untranslated label, e.g. 4 gives "Level 4".
         */
        public static String getNameString(int level) {
            final Context context = Base.getContext();
            switch (level) {
                case NEW_FUUDLER:
                    return context.getString(R.string.new_fuudler);
                case FUUDLER:
                    return context.getString(R.string.fuudler);
                case ADVANCED_FUUDLER:
                    return context.getString(R.string.advance_fuudler);
                default:
                    return "Level " + level;
            }
        }
    }

    /**
     * Converts entries in order into a same-length array; an empty array gives an empty result,
     * and an entry that is not an object throws JSONException.
     */
    public static UsersElement[] getElements(JSONArray jsonArray) throws JSONException {
        UsersElement[] elements = new UsersElement[jsonArray.length()];
        for (int i = 0; i < jsonArray.length(); i++) elements[i] = new UsersElement(jsonArray.getJSONObject(i));
        return elements;
    }

    /**
     * Default card holder with counts, level label and a follow button.
     */
    public static class UsersElementViewHolder extends ObjectViewHolder<UsersElementViewHolder> {
        TextView fuudlerStatus;
        TextView name;
        TextView recipesCount;
        TextView photoVideoCount;
        ImageView follow;
        View cardRoot;
        ImageView photo;
        View actionsLayout;

        UsersElement element;

        public UsersElementViewHolder() {
            super();
        }

        public UsersElementViewHolder(GenericObject elementList, GenericAdapterInterface genericAdapterInterface, ViewGroup root, boolean attachToRoot) {
            super(elementList, genericAdapterInterface, root, attachToRoot);
        }

        public UsersElementViewHolder(View v) {
            super(v);
        }

        /**
         * Runs once per inflated row; the listeners read bindedElement at click time, so after
         * recycling they act on whichever user is bound then.
         */
        public void bindToView(View view) {
            super.bindToView(view);
            fuudlerStatus = (TextView) view.findViewById(R.id.fuudlerStatus);
            name = (TextView) view.findViewById(R.id.name);
            recipesCount = (TextView) view.findViewById(R.id.recipesCount);
            photoVideoCount = (TextView) view.findViewById(R.id.photoVideoCount);
            follow = (ImageView) view.findViewById(R.id.follow);
            cardRoot = view.findViewById(R.id.root);
            photo = (ImageView) view.findViewById(R.id.photo);
            actionsLayout = view.findViewById(R.id.actionsLayout);

            follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes no listener, so nothing in this holder reacts to the reply or
                    // refreshes the icon.
                    API.follow((UsersElement) bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE, null);
                }
            });

            cardRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the profile of the currently bound user.
                    UserActivity.startActivity(root.getContext(), (UsersElement) bindedElement);
                }
            });

        }

        @Override
        public void setRootClick(View.OnClickListener rootClick) {
            super.setRootClick(rootClick);
        }

        /**
         * Delegates unchanged; the ObjectViewHolder type parameter makes the result typed as this
         * holder.
         */
        public UsersElementViewHolder generateView(ViewGroup root) {
            return super.generateView(root);
        }

        @Override
        public UsersElementViewHolder generateView(ViewGroup root, boolean attachToRoot) {
            return super.generateView(root, attachToRoot);
        }

        /**
         * Fills every view from the element; the cast assumes only UsersElement instances are
         * bound here.
         */
        @Override
        public void bindElement(GenericObject e) {
            super.bindElement(e);
            UsersElement userElement = (UsersElement) e;
            name.setText(userElement.first_name + " " + userElement.last_name);
            // level is unboxed for getNameString, so it has to be set, as both non-id-only
            // constructors do.
            fuudlerStatus.setText(UsersElement.Levels.getNameString(userElement.level));
            // Concatenating with "" turns the boxed count into text; a null count would show as
            // "null".
            recipesCount.setText("" + userElement.receiptCount);
            photoVideoCount.setText("" + userElement.countMedia);
            setImageUrl(photo, userElement.icon_url);
            // Picks the follow icon from the current following state each time the row is bound.
            boolean isAlready = API.isFollowing(userElement);
            if (isAlready) {
                follow.setImageResource(R.drawable.accetta_richiesta);
            } else follow.setImageResource(R.drawable.segui);
            // Hide the follow actions on the current user's own entry
            if (!API.getUserId().equals(userElement.id)) {
                actionsLayout.setVisibility(View.VISIBLE);
            } else actionsLayout.setVisibility(View.GONE);

        }

        /**
         * Inflated layout for the default card.
         */
        @Override
        public int getLayout() {
            return R.layout.user_item;
        }
    }

    /**
     * Row for a pending follow request, with accept and refuse buttons replaced by a status text
     * once the call succeeds.
     */
    public static class RequestUsersElementViewHolder extends ObjectViewHolder<RequestUsersElementViewHolder> {
        TextView fuudlerStatus;
        TextView name;
        TextView recipesCount;
        TextView photoVideoCount;
        Button acceptRequest;
        Button refuseRequest;
        TextView textAccepted;
        View cardRoot;
        ImageView photo;

        UsersElement element;
        /**
         * Outcome per user, shared with the other holders through the parent view's tag and filled
         * by the click callbacks.
         */
        Map<GenericObject,TempData> tempData;

        public RequestUsersElementViewHolder() {
            super();
        }

        public RequestUsersElementViewHolder(GenericObject elementList, GenericAdapterInterface genericAdapterInterface, ViewGroup root, boolean attachToRoot) {
            super(elementList, genericAdapterInterface, root, attachToRoot);
        }

        /**
         * The first holder of a list creates the map and stores it on the parent view; later
         * holders find and reuse it, so outcomes survive recycling. It must run before
         * bindElement, which reads the map.
         */
        @Override
        protected void handleAdapter(GenericAdapterInterface genericAdapterInterface) {
            super.handleAdapter(genericAdapterInterface);
            tempData = (Map<GenericObject,TempData>) genericAdapterInterface.getViewParent().getTag(R.id.acceptedRequest);
            if(tempData == null) {
                tempData = new ArrayMap<>();
                genericAdapterInterface.getViewParent().setTag(R.id.acceptedRequest,tempData);
            }
        }

        public RequestUsersElementViewHolder(View v) {
            super(v);
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            fuudlerStatus = (TextView) view.findViewById(R.id.fuudlerStatus);
            name = (TextView) view.findViewById(R.id.name);
            recipesCount = (TextView) view.findViewById(R.id.recipesCount);
            photoVideoCount = (TextView) view.findViewById(R.id.photoVideoCount);
            cardRoot = view.findViewById(R.id.root);
            photo = (ImageView) view.findViewById(R.id.photo);
            acceptRequest = (Button) view.findViewById(R.id.acceptRequest);
            refuseRequest = (Button)view.findViewById(R.id.refuseRequest);
            textAccepted = (TextView)view.findViewById(R.id.textAccepted);

            acceptRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final GenericObject user = bindedElement;
                    // Only a true reply records an outcome; false or null leaves the buttons in
                    // place so the tap can be repeated.
                    API.acceptRequest((UsersElement) user).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean o) {
                            if(o!=null && o){
                                TempData data = new TempData();
                                data.ended = true;
                                data.requestAccepted = true;
                                // Stored under the user tapped, even if the holder was recycled to
                                // another user before the reply arrived.
                                tempData.put(user,data);
                                // Rebinds all visible rows, so the row of the recorded user swaps
                                // its buttons for the status text.
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });

            refuseRequest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final GenericObject user = bindedElement;
                    // Mirrors accept: a true reply from deleteRequest is stored with
                    // requestAccepted false, which bindElement shows as the refused label.
                    API.deleteRequest((UsersElement) user).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean o) {
                            if(o!=null && o){
                                TempData data = new TempData();
                                data.ended = true;
                                data.requestAccepted = false;
                                tempData.put(user,data);
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });

            cardRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivity.startActivity(root.getContext(), (UsersElement) bindedElement);
                }
            });

        }

        @Override
        public void setRootClick(View.OnClickListener rootClick) {
            super.setRootClick(rootClick);
        }

        public RequestUsersElementViewHolder generateView(ViewGroup root) {
            return super.generateView(root);
        }

        @Override
        public RequestUsersElementViewHolder generateView(ViewGroup root, boolean attachToRoot) {
            return super.generateView(root, attachToRoot);
        }

        /**
         * Fills the shared user fields, then chooses buttons or status from the shared outcome
         * map.
         */
        @Override
        public void bindElement(GenericObject e) {
            super.bindElement(e);
            UsersElement userElement = (UsersElement) e;
            name.setText(userElement.first_name + " " + userElement.last_name);
            fuudlerStatus.setText(UsersElement.Levels.getNameString(userElement.level));
            recipesCount.setText("" + userElement.receiptCount);
            photoVideoCount.setText("" + userElement.countMedia);
            setImageUrl(photo, userElement.icon_url);
            // E.g. after a successful accept for this user, data has ended true and
            // requestAccepted true, so the status text is shown and both buttons are hidden; with
            // no entry both buttons return.
            TempData data = tempData.get(e);
            if(data!=null && data.ended) {
                // The status labels are fixed strings rather than string resources.
                if(data.requestAccepted)
                    textAccepted.setText("Accettata");
                else textAccepted.setText("Rifiutata");
                textAccepted.setVisibility(View.VISIBLE);
                // Both buttons are hidden together, so a finished request cannot be answered again
                // from this row.
                acceptRequest.setVisibility(View.GONE);
                refuseRequest.setVisibility(View.GONE);
            } else {
                textAccepted.setVisibility(View.GONE);
                acceptRequest.setVisibility(View.VISIBLE);
                refuseRequest.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Inflated layout for request rows.
         */
        @Override
        public int getLayout() {
            return R.layout.user_item_request;
        }

        /**
         * ended marks a call that returned true; requestAccepted then chooses between the two
         * labels.
         */
        private static class TempData {
            boolean requestAccepted = false;
            boolean ended = false;
        }
    }

    /**
     * Compact suggestion row showing only name and photo.
     */
    public static class MenuUsersElementViewHolder extends ObjectViewHolder<MenuUsersElementViewHolder> {
        TextView name;
        View cardRoot;
        ImageView photo;

        UsersElement element;

        public MenuUsersElementViewHolder() {
            super();
        }

        public MenuUsersElementViewHolder(GenericObject elementList, GenericAdapterInterface genericAdapterInterface, ViewGroup root, boolean attachToRoot) {
            super(elementList, genericAdapterInterface, root, attachToRoot);
        }

        public MenuUsersElementViewHolder(View v) {
            super(v);
        }

        /**
         * Only looks up views; this holder sets no click listener of its own, so any root click
         * comes from setRootClick.
         */
        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            name = (TextView) view.findViewById(R.id.name);
            cardRoot = view.findViewById(R.id.root);
            photo = (ImageView) view.findViewById(R.id.photo);


        }

        @Override
        public void setRootClick(View.OnClickListener rootClick) {
            super.setRootClick(rootClick);
        }

        public MenuUsersElementViewHolder generateView(ViewGroup root) {
            return super.generateView(root);
        }

        @Override
        public MenuUsersElementViewHolder generateView(ViewGroup root, boolean attachToRoot) {
            return super.generateView(root, attachToRoot);
        }

        /**
         * Sets only name and picture; counts and level are not shown in this layout.
         */
        @Override
        public void bindElement(GenericObject e) {
            super.bindElement(e);
            UsersElement userElement = (UsersElement) e;
            name.setText(userElement.first_name + " " + userElement.last_name);
            setImageUrl(photo, userElement.icon_url);
        }

        /**
         * Inflated layout for suggestion rows.
         */
        @Override
        public int getLayout() {
            return R.layout.suggestion_user_item;
        }
    }

}
