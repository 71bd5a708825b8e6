/*
 * Models a photo or video post from the feed and the card that shows it. setFromJSON turns a
 * server object into an element: it settles whether the item is a video, picks the image address,
 * and reads the author, place, GPS, text placeholders, item id and time. MediaViewHolder connects
 * its views once in bindToView and fills them in bindElement. The photo click either asks API for
 * a video link and opens the player, or opens the image viewer. The menu icon appears only on the
 * signed-in user's own posts in an external layout.
 */
package com.brirenex.fuudly.objects;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.ImageUtils;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.MapActivity;
import com.brirenex.fuudly.activitys.PlayerActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.utils.MenuStreamElement;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaElement extends StreamElement {
    public static final String LOCATION = "location";
    public static final String USER = "user";
    public static final String TITLE = "title";
    /**
     * This value is read as milliseconds since the epoch, not as a date string.
     */
    public static final String DATE = "numeric_timestamp";
    public static final String PHOTO = "filename";
    public static final String PICTURE_URL = "picture_url";

    public static final String GPS = "gps";
    public static final String DESCRIPTION = "editable_text";
    public static final String MEDIA_TYPE = "type";
    public static final String PLACEHOLDERS = "placeholders";

    public UsersElement usersElement;
    public String title;
    public Location location;
    public Gps gps;
    public String photo, description, media_id, pictureUrl;
    /**
     * Null means undecided: setFromJSON then derives it from the "type" field.
     */
    public Boolean isVideo = null;
    /**
     * Starts empty rather than null, so getSpannable always gets an array when no placeholders are
     * sent.
     */
    public Placeholder[] placeholders = {};
    public GregorianCalendar date;

    /**
     * A post built in code is always a photo and has no separate media id.
     */
    public MediaElement(String eid, String photo, String title, String description, Location location, UsersElement usersElement) {
        super(eid);
        this.media_id = null;
        this.isVideo = false;
        this.photo = photo;
        this.location = location;
        this.usersElement = usersElement;
        this.title = title;
        this.description = description;
    }

    public MediaElement(JSONObject object) throws JSONException {
        super(object);
        setFromJSON(object);
    }

    /**
     * A non-null isVideo given here wins over the JSON "type", because setFromJSON reads the type
     * only while isVideo is null.
     */
    public MediaElement(JSONObject object, Boolean isVideo) throws JSONException {
        super(object);
        this.isVideo = isVideo;
        setFromJSON(object);
    }

    /**
     * Order matters: isVideo must be settled before the photo address is chosen, and id from the
     * parent before media_id falls back to it.
     */
    private void setFromJSON(JSONObject object) throws JSONException {
        if(isVideo == null){
            isVideo = object.optString(MEDIA_TYPE, "").equals("VIDEO");
        }
        this.photo = object.optString(PHOTO, null);
        this.pictureUrl = object.optString(PICTURE_URL, null);
        // A photo uses its filename on the server. A video, or a photo without a filename,
        // switches to picture_url when that is present. A video without picture_url keeps its
        // filename.
        if(!isVideo && photo != null){
            photo = API.BASE_URL+photo;
        }else{
            if(pictureUrl != null){
                photo = pictureUrl;
            }
        }
        if(photo != null)
            photo = photo.startsWith("http")?photo:API.BASE_URL+photo;
        // If "user" is present but is not an object, getJSONObject throws and the whole element
        // fails to parse.
        this.usersElement = object.has(USER)?new UsersElement(object.getJSONObject(USER)):null;
        // isNull is true for both a missing key and JSON null, so either case leaves location
        // null.
        this.location = !object.isNull(LOCATION)?new Location(object.optJSONObject(LOCATION)):null;
        // optString returns "" for a missing key, which leaves gps null. The location click checks
        // for that.
        String gpsString = object.optString(GPS);
        if(!gpsString.isEmpty())
            this.gps = new Gps(gpsString);
        this.title = J.getString(object,TITLE);
        this.description = J.getString(object,DESCRIPTION);
        JSONArray placeholders = object.optJSONArray(PLACEHOLDERS);
        if(placeholders!=null)
            this.placeholders = Placeholder.getElements(placeholders);
        // item_id wins when it is non-empty. Otherwise the id set by the superclass constructor is
        // used, so super(object) must run first.
        media_id = object.optString("item_id");
        if(media_id.isEmpty())
            media_id = id;
        // A missing or null time leaves date null, and bindElement then clears the date text.
        if(!object.isNull(DATE)) {
            date = new GregorianCalendar();
            date.setTimeInMillis(object.getLong(DATE));
        }
    }

    /**
     * The result has the same length as the input. An entry that fails to parse is logged and left
     * null at its index.
     */
    public static MediaElement[] getElements(JSONArray jsonArray){
        MediaElement[] mainObjects = new MediaElement[jsonArray.length()];
        for(int i =0 ; i< jsonArray.length() ; i++){

            try {
                mainObjects[i] = new MediaElement(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mainObjects;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int viewType, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean externalLayout, boolean setStreamElement){
        return new MediaViewHolder(setStreamElement ? this : null,adapterInterface,parent,externalLayout);
    }

    public static class MediaViewHolder extends StreamViewHolder<MediaViewHolder> {
        public TextView authorName, title, date, description, price, location;
        public ImageView photo, authorPhoto, playIcon, menuIcon;

        public MediaViewHolder() {
            super();
        }

        public MediaViewHolder(View v) {
            super(v);
        }

        public MediaViewHolder(GenericObject streamElement, GenericAdapterInterface adapterInterface, ViewGroup parent,boolean externalLayout) {
            super(streamElement, adapterInterface, parent,externalLayout);
        }

        public MediaViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            photo = (ImageView) view.findViewById(R.id.photo);
            authorName = (TextView) view.findViewById(R.id.author_text);
            authorPhoto = (ImageView) view.findViewById(R.id.author_image);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            playIcon = (ImageView) view.findViewById(R.id.playIcon);
            date = (TextView) view.findViewById(R.id.date);
            menuIcon = (ImageView) view.findViewById(R.id.menuBtn);
            location = (TextView) view.findViewById(R.id.location);
            // Makes links inside the description text clickable.
            description.setMovementMethod(LinkMovementMethod.getInstance());
            // These listeners are attached once per view and read bindedElement when clicked, so
            // they follow whatever element the view was last bound to.
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isVideo is never null here: parsing and the photo constructor both set it.
                    if(((MediaElement)bindedElement).isVideo){
                        // The link is fetched with the WEB_NO_CACHE origin. A null link opens
                        // nothing.
                        API.getVideo((MediaElement)bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE,new NetUtils.RequestListener<String>() {
                            @Override
                            public void onComplete(String link) {
                                if(link != null)
                                    PlayerActivity.startActivity(MediaViewHolder.this.root.getContext(),link);
                            }
                        });

                    }else{
                        // The viewer gets a one-item array holding this post's resolved image
                        // address, plus the tapped view.
                        ImageUtils.openImageViewer(MediaViewHolder.this.root.getContext(),new String[]{((MediaElement)bindedElement).photo},MediaViewHolder.this.photo);
                    }
                }
            });
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MenuStreamElement.show(view, (StreamElement) bindedElement);
                }
            });
        }

        @Override
        public void clearBindedData() {
            super.clearBindedData();
            clearPhoto(photo);
            clearPhoto(authorPhoto);
        }

        /**
         * One listener shared by the author photo and the author name. It opens the profile of the
         * element bound at click time.
         */
        View.OnClickListener userClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserActivity.startActivity(view.getContext(),((MediaElement)bindedElement).usersElement);
            }
        };

        @Override
        public void bindElement(StreamElement streamElement) {
            super.bindElement(streamElement);

            final MediaElement element = ((MediaElement) streamElement);
            setImageUrl(photo,element.photo);
            if(element.usersElement != null) {
                // icon_url must be non-null whenever a user is present, since isEmpty is called on
                // it. An empty value hides the author image.
                if(!element.usersElement.icon_url.isEmpty()) {
                    authorPhoto.setVisibility(View.VISIBLE);
                    setImageUrl(authorPhoto, element.usersElement.icon_url);
                }else
                    authorPhoto.setVisibility(View.GONE);
            }else
                authorPhoto.setVisibility(View.GONE);

            // Reset for an element without an author, since views are reused.
            authorName.setText(element.usersElement != null ? element.usersElement.first_name+" "+ element.usersElement.last_name : null);

            authorPhoto.setOnClickListener(userClick);
            authorName.setOnClickListener(userClick);
            title.setText(element.title);
            // Placeholder spans are applied to the text. Without a description, the view is
            // hidden.
            if(element.description != null){
                description.setText(Placeholder.getSpannable(element.description, element.placeholders));
                description.setVisibility(View.VISIBLE);
            }else{
                description.setVisibility(View.GONE);
            }
            if(element.date != null){
                // Shown as time elapsed relative to now, not as a calendar date.
                String ago = DateUtils.getPastRelativeTimeSpanString(element.date.getTimeInMillis());
                date.setText(ago);
            }else{
                date.setText(null);
            }
            // The place is shown with a bullet prefix only when the name is non-empty. Otherwise
            // the text is cleared so a reused view does not keep an old place.
            if(element.location != null && !element.location.placeName.isEmpty()){
                location.setText("• "+element.location.placeName);
            }else{
                location.setText(null);
            }
            // The listener is set again on each bind and captures this element. A tap does nothing
            // unless GPS data was parsed.
            location.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(element.gps != null){
                        MapActivity.startActivity(MediaViewHolder.this.root.getContext(),element);
                    }
                }
            });
            if(element.isVideo) {
                playIcon.setVisibility(View.VISIBLE);
            }
            else{
                playIcon.setVisibility(View.GONE);
            }
            // The menu shows only when the holder uses an external layout and the author's id
            // equals the signed-in user's id. A missing author or id hides it.
            if(hasExternaLayout() && element.usersElement != null &&  element.usersElement.id!=null && element.usersElement.id.equals(API.getUserId())){
                menuIcon.setVisibility(View.VISIBLE);
            }else{
                menuIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getLayout() {
            return R.layout.media_item;
        }
    }

}
