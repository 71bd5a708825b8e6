/*
 * Models a social post parsed from server JSON (text with placeholders, an optional author,
 * timestamp, place and GPS, and an optional embedded stream element) and renders it through
 * PostViewHolder. Binding goes from newViewHolder to the holder's bindElement. That method fills
 * the text views and hosts the embedded element's own view holder inside elementContainer. Those
 * nested holders are pooled in a list stored as a tag on the adapter's parent view, so post
 * holders under that parent share them. bindElement releases its current nested holder before it
 * claims or builds another.
 */
package com.brirenex.fuudly.objects;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.MapActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.utils.MenuStreamElement;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class PostElement extends StreamElement {

    public static final String POST = "text";
    public static final String SHARED_PLACEHOLDERS = "sharedPlaceholders";
    public static final String PLACEHOLDERS = "placeholders";
    public static final String ELEMENT = "element";
    public static final String USER_ELEMENT = "user";
    public static final String DATE = "numeric_timestamp";
    public static final String LOCATION = "location";
    public static final String GPS = "gps";

    public String post;
    public StreamElement element;
    public Placeholder[] placeholders = new Placeholder[]{};
    public UsersElement usersElement;
    public GregorianCalendar date;
    public Location location;
    public Gps gps;

    public PostElement(String id, String post, String[] urls, GregorianCalendar date, StreamElement element, UsersElement usersElement) {
        super(id);
        this.post = post;
        this.element = element;
        this.usersElement = usersElement;
        this.date = date;
    }

    /**
     * Builds a post from stream JSON; keys that are absent or JSON null leave their fields at
     * their defaults.
     */
    public PostElement(JSONObject json) throws JSONException{
        super(json);
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // leaves location null.
        if (!json.isNull(LOCATION)){
            location = new Location(json.optJSONObject(LOCATION));
        }
        String gpsString = json.optString(GPS);
        // optString yields an empty string for a missing key, which keeps gps null; the location
        // click handler below checks that null.
        if (!gpsString.isEmpty()){
            gps = new Gps(gpsString);
        }
        this.post = J.getString(json, POST);
        JSONArray array = null;
        // When the post wraps another element, the post's placeholders are injected into that
        // element's JSON before it is instantiated, so the embedded element can resolve them.
        // json.get throws if the placeholders key is absent, so such a post must carry that key.
        if (!json.isNull(ELEMENT)) {
            JSONObject jsonResume = json.getJSONObject(ELEMENT);
            jsonResume.put(PLACEHOLDERS, json.get(PLACEHOLDERS));
            this.element = StreamElement.instantiateElement(jsonResume);
            // The post text then uses the separate shared placeholder list; without a nested
            // element, the plain placeholders list belongs to the post itself.
            array = json.optJSONArray(SHARED_PLACEHOLDERS);
        } else {
            array = json.optJSONArray(PLACEHOLDERS);
        }
        // If neither array is present, placeholders keeps the empty array from its initializer
        // instead of becoming null.
        if (array != null) {
            this.placeholders = Placeholder.getElements(array);
        }
        if (!json.isNull(DATE)) {
            this.date = new GregorianCalendar();
            // The value is read as milliseconds since the epoch, matching setTimeInMillis.
            this.date.setTimeInMillis(json.getLong(DATE));
        }
        if (!json.isNull(USER_ELEMENT)) {
            this.usersElement = new UsersElement(json.getJSONObject(USER_ELEMENT));
        }
    }

    @Override
    public String getTitle() {
        return post;
    }

    /**
     * Parses each entry independently; an entry that throws is logged and its slot stays null, so
     * the result keeps the input's length and indices.
     */
    public static PostElement[] getElements(JSONArray array){
        PostElement[] elements = new PostElement[array.length()];
        for (int i = 0; i < array.length() ; i++) {
            try {
                elements[i] = new PostElement(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    /**
     * A pooled nested view holder. isUsable marks it as free for any post holder to claim; it
     * starts false because the holder that creates it uses it at once.
     */
    public static class SubStreamViewHolder{
        boolean isUsable = false;
        StreamElement.StreamViewHolder subElementHolder;
    }

    public static class PostViewHolder extends StreamElement.StreamViewHolder<PostViewHolder>{

        public TextView message;
        public FrameLayout elementContainer;
        /**
         * handleAdapter replaces this list with the one shared through the parent view's tag.
         */
        public ArrayList<SubStreamViewHolder> subElementsHolder = new ArrayList<>();
        public ImageView userPhoto;
        public TextView userName;
        public TextView postDate;
        public TextView location;
        public ImageView menuIcon;
        /**
         * The pooled entry currently shown in elementContainer, or null when the bound post has no
         * nested element.
         */
        public SubStreamViewHolder elementHolder;


        public PostViewHolder() {
        }

        public PostViewHolder(View root) {
            super(root);
        }

        public PostViewHolder(GenericObject bindedElement, GenericAdapterInterface adapter, ViewGroup parent, boolean bindFullLayout) {
            super(bindedElement, adapter, parent, bindFullLayout);
        }

        @Override
        protected void handleAdapter(GenericAdapterInterface adapter) {
            super.handleAdapter(adapter);
            // The pool lives on the adapter's parent view, so every PostViewHolder under the same
            // parent draws from one list; the first holder to arrive creates and stores it.
            subElementsHolder = (ArrayList<SubStreamViewHolder>) adapter.getViewParent().getTag(R.id.sub_element_holders);
            if (subElementsHolder ==  null){
                subElementsHolder = new ArrayList<>();
                adapter.getViewParent().setTag(R.id.sub_element_holders, subElementsHolder);
            }
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            message = (TextView) view.findViewById(R.id.text);
            elementContainer = (FrameLayout)view.findViewById(R.id.element_container);
            userPhoto = (ImageView) view.findViewById(R.id.author_image);
            userName = (TextView) view.findViewById(R.id.author_text);
            postDate = (TextView) view.findViewById(R.id.date);
            location = (TextView) view.findViewById(R.id.location);
            menuIcon = (ImageView) view.findViewById(R.id.menuBtn);
            // LinkMovementMethod makes link spans in the placeholder-rendered text respond to
            // taps.
            this.message.setMovementMethod(LinkMovementMethod.getInstance());
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // bindedElement is read at click time, so the menu targets the post bound most
                    // recently.
                    MenuStreamElement.show(v, (StreamElement)bindedElement);
                }
            });
        }

        @Override
        public void bindElement(StreamElement iBindedElement) {
            super.bindElement(iBindedElement);
            final PostElement postElement = (PostElement) iBindedElement;

            // Empty text hides the message view instead of leaving a blank gap; post must be
            // non-null because isEmpty is called on it.
            if (postElement.post.isEmpty()){
                message.setVisibility(View.GONE);
            }
            else{
                message.setVisibility(View.VISIBLE);
                message.setText(Placeholder.getSpannable(postElement.post, postElement.placeholders));
            }
            // A post without a user (the JSON constructor allows it) shows no author.
            setImageUrl(userPhoto, postElement.usersElement != null ? postElement.usersElement.icon_url : null);
            userName.setText(postElement.usersElement != null ? postElement.usersElement.first_name + " "  + postElement.usersElement.last_name : null);
            // A post without a date clears the view, so text left by a previously bound post does
            // not remain.
            if (postElement.date != null) {
                String relative = DateUtils.getPastRelativeTimeSpanString(postElement.date.getTimeInMillis());
                this.postDate.setText(relative);
            }
            else{
                this.postDate.setText(null);
            }
            // A location with an empty place name counts as none: placeName "" clears the view,
            // while "Park" shows as "• Park".
            if (postElement.location != null && !postElement.location.placeName.isEmpty()){
                this.location.setText("• " + postElement.location.placeName);
            }
            else{
                this.location.setText(null);
            }
            // The listener is replaced on every bind and captures this post; a tap opens the map
            // only if the post has GPS data and otherwise does nothing.
            this.location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (postElement.gps != null){
                        MapActivity.startActivity(root.getContext(), postElement);
                    }
                }
            });
            userName.setOnClickListener(userClick);
            userPhoto.setOnClickListener(userClick);
            // The nested holder from the previous bind is released first: it is marked free, its
            // data is cleared and its view is detached. This lets it be reclaimed below or by
            // another post holder; without this step the container would hold two views.
            if (elementHolder != null){
                elementHolder.isUsable = true;
                elementHolder.subElementHolder.clearBindedData();
                elementContainer.removeView(elementHolder.subElementHolder.root);
                elementHolder = null;
            }
            if (postElement.element != null){
                // reuse a free sub holder already built for the same element type
                if (subElementsHolder != null) {
                    for (SubStreamViewHolder holder : subElementsHolder) {
                        // Matching uses the exact runtime class of the element the pooled holder
                        // last bound, so a holder is reused only for an element of the same
                        // concrete type.
                        if (holder.isUsable && ((StreamElement)holder.subElementHolder.bindedElement).getClass() == postElement.element.getClass()) {
                            holder.isUsable = false;
                            elementHolder = holder;
                            this.elementContainer.addView(elementHolder.subElementHolder.root);
                            break;
                        }
                    }
                }
                // When no free match exists, a new holder is built for the nested element without
                // an adapter and its view is inflated straight into elementContainer. It is then
                // added to the shared pool so later binds can reuse it.
                if (elementHolder == null){
                    this.elementHolder = new SubStreamViewHolder();
                    elementHolder.subElementHolder = (StreamElement.StreamViewHolder) postElement.element.newViewHolder(0, null, elementContainer, false, false);
                    elementHolder.subElementHolder.setHasExternalLayout(false);
                    elementHolder.subElementHolder.generateView(this.elementContainer, true);
                    if (subElementsHolder != null) {
                        subElementsHolder.add(elementHolder);
                    }
                }
                elementHolder.subElementHolder.bindElement(postElement.element);
            }
            // The menu appears only in an external layout and only when the author's id equals
            // API.getUserId(); a missing author or id hides it.
            if (hasExternaLayout() && postElement.usersElement != null && postElement.usersElement.id != null && postElement.usersElement.id.equals(API.getUserId())){
                menuIcon.setVisibility(View.VISIBLE);
            }else{
                menuIcon.setVisibility(View.GONE);
            }
        }

        /**
         * One listener serves both name and photo. It reads bindedElement when tapped, so it
         * follows rebinding without being recreated.
         */
        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserActivity.startActivity(root.getContext(), ((PostElement)bindedElement).usersElement);
            }
        };

        @Override
        public int getLayout() {
            return R.layout.post_layout;
        }
    }

    /**
     * The holder receives this element only when bindFullLayout is true; hasExternalLayout is
     * passed as the holder constructor's last argument.
     */
    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int objectPosition, GenericAdapterInterface adapter, ViewGroup parent, boolean hasExternalLayout, boolean bindFullLayout) {
        return new PostViewHolder(bindFullLayout ? this : null, adapter, parent, hasExternalLayout);
    }
}
