/*
 * Models a recipe shown in a stream, built either from explicit values or from a JSON object, and
 * supplies two view holders that render it in a list. The JSON constructor fills the public
 * fields, adds the API base URL to the start of the square cover path, and nests the author as a
 * UsersElement. newViewHolder chooses the compact or the full holder by view type. Each holder
 * finds its views in bindToView, then bindElement copies the element's fields into them and sets a
 * card click that opens RecipeActivity with the element, while the full holder also opens
 * UserActivity for the bound recipe's author.
 */
package com.brirenex.fuudly.objects;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.fragments.ElementViewerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipesElement extends StreamElement {
    /**
     * JSON keys read by the JSON constructor; the description comes from "content" and the photo
     * from "cover_square".
     */
    public static final String NAME = "title";
    public static final String URL = "url";
    public static final String AUTHOR = "author";
    public static final String DESCRIPTION = "content";
    public static final String IMAGE = "cover_square";
    public static final String RECIPE_URL = "recipe_url";

    public String photo, name, description, url, recipeUrl;
    public UsersElement usersElement;

    public RecipesElement(String id, String name, String description, String photo, UsersElement usersElement) {
        super(id);
        this.name = name;
        this.description = description;
        this.photo = photo;
        this.usersElement = usersElement;
    }

    public RecipesElement() {
        super((String)null);
    }


    public RecipesElement(JSONObject obj) throws JSONException {
        super(obj);
        name = J.getString(obj, NAME);
        description = J.getString(obj, DESCRIPTION);
        // optString returns an empty string when the key is absent, so the base URL is only
        // prepended to a real path; a path "img/a.jpg" becomes API.BASE_URL followed by
        // "img/a.jpg".
        photo =  obj.optString(IMAGE);
        if(!photo.isEmpty()){
            photo = API.BASE_URL+photo;
        }
        // Unlike url, which falls back to an empty string, recipeUrl stays null when the key is
        // missing.
        recipeUrl = obj.optString(RECIPE_URL, null);
        url = obj.optString(URL);

        // Any exception while building the author is swallowed and leaves usersElement null, and
        // both view holders check for null before showing author data.
        try {
            usersElement = new UsersElement(obj.optJSONObject(AUTHOR));
        } catch (Exception e) {
        }
    }

    /**
     * Generate Element Arrays.
     * @param array JSONArray
     * @return RecipesElement[]
     */
    public static RecipesElement[] getElements(JSONArray array){
        // The result always has one slot per input entry; an entry that fails to parse is logged
        // and its slot stays null, so three entries with the second invalid give [element, null,
        // element] and callers must skip nulls.
        RecipesElement[] elements = new RecipesElement[array.length()];
        for (int i = 0; i < array.length(); i++) {
            try {
                elements[i] = new RecipesElement(array.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int viewType, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean bind_layout, boolean set_data) {
        // View type 1 gives the compact holder and 0 the full one, and any other type returns
        // null; when set_data is false the holder is built without this element.
        switch (viewType) {
            case 1: return new SmallRecipesViewHolder(set_data  ? this : null , adapterInterface, parent, bind_layout);
            case 0: return new RecipesViewHolder(set_data ? this : null , adapterInterface, parent, bind_layout);
        }
        return null;
    }

    @Override
    public String getTitle() {
        return name;
    }


    public static class SmallRecipesViewHolder extends StreamElement.StreamViewHolder<RecipesViewHolder> {

        public ImageView photo;
        public TextView name, authorName;

        public SmallRecipesViewHolder(GenericObject object, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean b) {
            super(object, adapterInterface, parent, b);
        }

        public SmallRecipesViewHolder(View root) {
            super(root);
        }


        @Override
        public void bindToView(View rootView) {
            super.bindToView(rootView);
            name = rootView.findViewById(R.id.name);
            photo = rootView.findViewById(R.id.photo);
            authorName = (TextView) rootView.findViewById(R.id.author_text);
        }

        @Override
        public void bindElement(final StreamElement streamElement) {
            super.bindElement(streamElement);
            final RecipesElement element = (RecipesElement) streamElement;

            setImageUrl(photo, element.photo);
            name.setText(element.name);
            // With no author, authorName is not touched and keeps whatever text it already held.
            if(element.usersElement != null){
                authorName.setText(element.usersElement.first_name+ " " +element.usersElement.last_name);
            }

            // Reads root's context at click time and passes this element together with an Intent
            // for RecipeActivity.
            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementViewerFragment.startActivity(root.getContext(), element,new Intent(root.getContext(), RecipeActivity.class));
                }
            });
        }

        @Override
        public int getLayout() {
            return getDefaultLayout();
        }

        @Override
        public boolean hasExternaLayout() {
            return false;
        }


        public static int getDefaultLayout(){
            return R.layout.small_recipes_item;
        }
    }


    /**
     * Full row that adds the author photo and a clickable author area to the compact row's fields.
     */
    public static class RecipesViewHolder extends StreamElement.StreamViewHolder<RecipesViewHolder> {

        public ImageView photo, authorPhoto;
        public TextView name, description, authorName;
        public View authorButton;

        public RecipesViewHolder() {
        }
        public RecipesViewHolder(GenericObject object, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean b) {
            super(object, adapterInterface, parent, b);
        }

        public RecipesViewHolder(View root) {
            super(root);
        }


        @Override
        public void bindToView(final View rootView) {
            super.bindToView(rootView);
            name = rootView.findViewById(R.id.recipe_name);
            photo = rootView.findViewById(R.id.photo);
            authorName = rootView.findViewById(R.id.author_text);
            authorPhoto = rootView.findViewById(R.id.author_image);
            authorButton = rootView.findViewById(R.id.author_layout);
            // The listener is attached once per view binding and reads bindedElement only when
            // clicked, so it targets the recipe bound at that moment, not the one bound when the
            // listener was set.
            authorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UsersElement usersElement = ((RecipesElement)bindedElement).usersElement;
                    // The root view's context must be an Activity, or this cast throws
                    // ClassCastException.
                    UserActivity.startActivity((Activity) rootView.getContext(),usersElement);
                }
            });
        }

        @Override
        public void clearBindedData() {
            // Besides the base cleanup, empties both image views so that a rebound row starts
            // without the previous pictures.
            super.clearBindedData();
            clearPhoto(photo);
            clearPhoto(authorPhoto);

        }

        @Override
        public void bindElement(final StreamElement streamElement) {
            super.bindElement(streamElement);
            final RecipesElement element = (RecipesElement) streamElement;

            name.setText(element.name);
            if(element.usersElement != null){
                authorName.setText(element.usersElement.first_name+ " " +element.usersElement.last_name);
                // An empty icon URL hides the author image; any other value loads it and sets it
                // visible again, because the same row may have hidden it for an earlier recipe.
                if(element.usersElement.icon_url.equals("")){
                    authorPhoto.setVisibility(View.GONE);
                }else {
                    setImageUrl(authorPhoto,element.usersElement.icon_url);
                    authorPhoto.setVisibility(View.VISIBLE);
                }
            }
            setImageUrl(photo,element.photo);
            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementViewerFragment.startActivity(root.getContext(), element,new Intent(root.getContext(), RecipeActivity.class));
                }
            });
        }


        @Override
        public int getLayout() {
            return getDefaultLayout();
        }

        public static int getDefaultLayout(){
            return R.layout.recipes_item;
        }
    }

}
