/*
 * Turns a blog post's JSON into its title, cover image URL, link and optional author, and shows it
 * on a card through BlogViewHolder. getElements maps a JSON array to posts, and newViewHolder
 * builds the holder, with or without an element bound. The holder's bindToView looks up the views
 * and wires the author click once. bindElement then fills those views from the current post and
 * sets the card click to open the post's url with an ACTION_VIEW intent. clearBindedData passes
 * both image views to clearPhoto before the holder is reused.
 */
package com.brirenex.fuudly.objects;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogPostElement extends StreamElement {
    public static final String URL = "url";
    public static final String AUTHOR = "author";
    /**
     * The cover path arrives relative and is prefixed with API.BASE_URL in setFromJSON.
     */
    public static final String IMAGE = "cover_square";
    public UsersElement usersElement;
    public static final String NAME = "title";
    public String name;
    public String photo;
    public String url;

    public BlogPostElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        setFromJSON(jsonObject);
    }
    /**
     * optString returns "" for a missing key, so a post without a cover keeps photo empty rather
     * than becoming the bare base URL. A present path such as "/img/a.jpg" becomes API.BASE_URL +
     * "/img/a.jpg".
     */
    private void setFromJSON(JSONObject jsonObject) throws JSONException {
        name = J.getString(jsonObject, NAME);
        photo = jsonObject.optString(IMAGE);
        if (!photo.isEmpty()){
            photo = API.BASE_URL + photo;
        }
        url = jsonObject.optString(URL);

        // Any exception thrown while building the author is swallowed, so usersElement stays null;
        // bindElement checks for that before touching the author views.
        try {
            usersElement = new UsersElement(jsonObject.optJSONObject(AUTHOR));
        }catch (Exception e){}
    }



    /**
     * The result has one slot per JSON item, in the same order. An item that throws JSONException
     * leaves null at its index, so callers must allow null entries. An empty array gives an empty
     * result.
     */
    public static BlogPostElement[] getElements(JSONArray jsonArray) {
        BlogPostElement[] elements = new BlogPostElement[jsonArray.length()];
        for (int i = 0; i<jsonArray.length();i++){
            try {
                elements[i] = new BlogPostElement(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public ObjectViewHolder newViewHolder(int newMode,
                                          GenericAdapterInterface adapterInterface,
                                          ViewGroup parent, boolean isAdapter,
                                          boolean bind) {
        // When bind is false, null is passed so the holder is created without a post attached.
        return new BlogViewHolder(bind?this:null, adapterInterface, parent, isAdapter);
    }

    public static class BlogViewHolder extends StreamViewHolder<BlogViewHolder> {
        public TextView name, authorName, description;
        public View authorButton;
        public ImageView photo, authorPhoto;
        public BlogViewHolder() {}

        public BlogViewHolder(GenericAdapterInterface mAdapter) {
            super(mAdapter);
        }

        public BlogViewHolder(View root) {
            super(root);
        }

        public BlogViewHolder(GenericObject bindedElement, GenericAdapterInterface mAdapter, ViewGroup parent, boolean isAdapter) {
            super(bindedElement, mAdapter, parent, isAdapter);
        }

        /**
         * The author click reads bindedElement when it fires, not when it is wired, so one
         * listener serves whichever post is bound at that moment. It casts the root's context to
         * Activity, so this holder must live in an Activity-hosted view. A post whose author
         * failed to parse passes a null user.
         */
        @Override
        public void bindToView(final View rootView) {
            super.bindToView(rootView);
            name = (TextView) rootView.findViewById(R.id.recipe_name);
            photo = (ImageView) rootView.findViewById(R.id.photo);
            authorName = (TextView) rootView.findViewById(R.id.author_text);
            authorPhoto = (ImageView) rootView.findViewById(R.id.author_image);
            authorButton = rootView.findViewById(R.id.author_layout);
            authorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsersElement user = ((BlogPostElement)bindedElement).usersElement;
                    UserActivity.startActivity((Activity) rootView.getContext(),user);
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
         * The author name is the first and last name joined by one space. If the icon URL is ""
         * the author image is hidden. Otherwise it is loaded and made visible again, because a
         * recycled holder may have hidden it earlier.
         */
        @Override
        public void bindElement(final StreamElement element) {
            super.bindElement(element);
            final BlogPostElement blogPostElement = (BlogPostElement) element;
            name.setText(blogPostElement.name);
            if (blogPostElement.usersElement!=null){
                authorName.setText(blogPostElement.usersElement.first_name + " " + blogPostElement.usersElement.last_name);
                if (blogPostElement.usersElement.icon_url.equals("")){
                    authorPhoto.setVisibility(View.GONE);
                } else {
                    setImageUrl(authorPhoto,blogPostElement.usersElement.icon_url);
                    authorPhoto.setVisibility(View.VISIBLE);
                }
            }
            // photo may be "" when the post had no cover; it is passed to setImageUrl as it is.
            setImageUrl(photo,blogPostElement.photo);

            // The card click parses url at click time; a post with no url key has "" here, because
            // setFromJSON used optString.
            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(blogPostElement.url));
                    v.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public int getLayout() {
            return getDefaultLayout();
        }
        /**
         * Static so callers can get the card layout without creating a holder.
         */
        public static int getDefaultLayout(){
            return R.layout.recipes_item;
        }
    }

}
