/*
 * Holds one link preview (image, title, description, site name and target url), built from server
 * JSON or from explicit values, and shows it as a list row. getElements turns a JSON array into
 * elements, and newViewHolder creates the matching UrlViewHolder. The holder finds its views in
 * bindToView and fills them in bindElement, which relies on those view fields already being set.
 * Text fields with no content are hidden, and tapping the row opens the link in a browser.
 */
package com.brirenex.fuudly.objects;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlElement extends StreamElement {

    public static final String PHOTO = "image";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String SITE_NAME = "site_name";
    public static final String URL = "url";

    public String photo;
    public String title;
    public String description;
    public String site_name;
    public String url;

    public UrlElement(String id, String url, String photo, String title, String description, String site_name) {
        super(id);
        this.url = url;
        this.photo = photo;
        this.title = title;
        this.description = description;
        this.site_name = site_name;
    }

    public UrlElement(JSONObject js) throws JSONException {
        super(js);
        setFromJSON(js);
    }

    private void setFromJSON(JSONObject js) throws JSONException {
        this.photo = js.optString(PHOTO, null);
        // Relative image paths are prefixed with API.BASE_URL, so "/img/a.jpg" becomes BASE_URL +
        // "/img/a.jpg". Values starting with "http" (https included) are kept as they are, and a
        // missing image stays null.
        this.photo = photo == null || photo.startsWith("http") ? photo : API.BASE_URL + photo;
        this.title = J.getString(js, TITLE);
        this.description = J.getString(js, DESCRIPTION);
        this.site_name = J.getString(js, SITE_NAME);
        this.url = J.getString(js, URL);
    }

    /**
     * The result always has the array's length. An entry that fails to parse is logged and its
     * slot is left null, so callers can meet null elements.
     */
    public static UrlElement[] getElements(JSONArray jArray) {
        UrlElement[] elements = new UrlElement[jArray.length()];
        for (int i = 0; i < jArray.length(); i++) {
            try {
                elements[i] = new UrlElement(jArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ObjectViewHolder newViewHolder(int pos, GenericAdapterInterface listener, ViewGroup parent, boolean child, boolean setElement) {
        // When setElement is false the holder is created with no element attached.
        return new UrlViewHolder(setElement? this : null, listener, parent, child);
    }

    /**
     * Row view for a UrlElement, inflated from R.layout.url_item.
     */
    public static class UrlViewHolder extends StreamViewHolder<UrlViewHolder> {

        public ImageView photo;
        public TextView title;
        public TextView description;
        public TextView siteName;

        public UrlViewHolder() {}

        public UrlViewHolder(View root) {
            super(root);
        }

        public UrlViewHolder(GenericObject element, GenericAdapterInterface listener, ViewGroup parent, boolean child) {
            super(element, listener, parent, child);
        }

        @Override
        public int getLayout() {
            return R.layout.url_item;
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            this.photo = (ImageView) root.findViewById(R.id.photo);
            this.title = (TextView) root.findViewById(R.id.title);
            this.description = (TextView) root.findViewById(R.id.description);
            this.siteName = (TextView) root.findViewById(R.id.site_name);
            // Lets links inside the description text respond to taps.
            this.description.setMovementMethod(LinkMovementMethod.getInstance());
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url is read from bindedElement when the click happens, so it follows
                    // whichever element is bound then. The cast assumes a UrlElement is bound.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((UrlElement) bindedElement).url));
                    v.getContext().startActivity(browserIntent);
                }
            });
        }

        @Override
        public void clearBindedData() {
            super.clearBindedData();
            // Runs after the superclass clear so the photo view is also reset before the holder is
            // reused.
            clearPhoto(photo);
        }

        @Override
        public void bindElement(StreamElement e) {
            super.bindElement(e);
            UrlElement element = (UrlElement) e;
            setImageUrl(photo, element.photo);
            siteName.setText(element.site_name);
            title.setText(element.title);
            description.setText(element.description);
            // Text is set first, and each field is then shown only when its value is non-null and
            // non-empty. For example, a null description gives a GONE description view, so no
            // empty gap is left in the row.
            if (element.description != null && !element.description.isEmpty()) {
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            if (element.title != null && !element.title.isEmpty()) {
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }
            if (element.site_name != null && !element.site_name.isEmpty()) {
                siteName.setVisibility(View.VISIBLE);
            } else {
                siteName.setVisibility(View.GONE);
            }
        }
    }
}
