/*
 * Base class for the app's server objects and for the view holders that show them. GenericObject
 * adds an object type string, read from the JSON object_type field with any "Mobile" text removed,
 * and equality by id. An ObjectViewHolder is built in a fixed order: the constructor hands the
 * adapter to handleAdapter, inflates getLayout through generateView, which stores the root in
 * bindToView, and then calls bindElement; subclasses override those steps. The static image
 * helpers remember the loaded URL in a view tag so that rebinding the same URL does not reload it.
 */
package com.brirenex.fuudly.objects;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericObject extends Element implements Cloneable {
    public String objectType;

    public static final String TYPE = "object_type";


    public GenericObject(String _id) {
        super(_id);
    }

    @Override
    public boolean equals(Object o) {
        // Two objects are equal when their id values are equal; an object whose id is null
        // throws when compared.
        return o instanceof GenericObject && this.id.equals(((GenericObject) o).id);
    }

    /**
     * Factory contract for building a holder for a given view type, optionally attaching it to the
     * parent and binding the object.
     */
    public interface HolderInterface {
        com.brirenex.fuudly.objects.GenericObject.ObjectViewHolder newViewHolder(int type, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean attachToParent, boolean bindElement);
    }

    public GenericObject(JSONObject json) throws JSONException {
        super(json);
        objectType = json.optString(TYPE);
        // For example object_type "MobileEvent" becomes "Event", which matches ObjectTypes.EVENT;
        // a missing field gives an empty string.
        objectType = objectType.replace("Mobile", "");
    }

    public static class ObjectViewHolder<T> {


        public View root;
        public View containerView;
        protected GenericAdapterInterface mAdapter;
        GenericObject bindedElement;
        /**
         * Set by bindElement to whether it received the very same instance as before, compared by
         * reference rather than equals.
         */
        boolean wasTheSame = false;


        public ObjectViewHolder(GenericAdapterInterface adapterInterface) {
            mAdapter = adapterInterface;
            if (mAdapter != null)
                handleAdapter(mAdapter);
        }

        public ObjectViewHolder() {
        }

        public ObjectViewHolder(GenericObject element, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot) {
            mAdapter = adapterInterface;
            if (mAdapter != null)
                handleAdapter(mAdapter);

            // The container is the adapter's parent view when an adapter is given, otherwise the
            // supplied root view.
            containerView = adapterInterface != null ? (ViewGroup) adapterInterface.getViewParent() : rootCallback;

            // Views are inflated only when a root is supplied; without one, bindToView must be
            // called some other way before binding an element.
            if (rootCallback != null) {
                generateView(rootCallback, shouldAttachRoot);
            }

            if (element != null)
                bindElement(element);
        }

        protected void handleAdapter(GenericAdapterInterface adapterInterface) {

        }

        public ObjectViewHolder(View view) {
            bindToView(view);
        }

        public void bindToView(View root) {
            this.root = root;
        }

        public void setRootClick(View.OnClickListener clickListener) {
            if (root != null)
                root.setOnClickListener(clickListener);
        }

        public T generateView(ViewGroup rootCallback) {
            return generateView(rootCallback, true);
        }

        public static void clearPhoto(ImageView imageView) {
            imageView.setImageBitmap(null);
            imageView.setTag(R.id.loaded_image_url, null);
        }

        /**
         * Skips the load when the view already shows this URL. Otherwise it blanks the view and
         * cancels any pending load for it before starting the new one, so a recycled view cannot
         * show a late image from its previous item. The URL is recorded even when it is null.
         */
        public static void setImageUrl(ImageView imageView, String imageUrl) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            String currentUrl = (String) imageView.getTag(R.id.loaded_image_url);

            if (currentUrl == null || !currentUrl.equals(imageUrl)) {
                imageView.setImageBitmap(null);
                imageLoader.cancelDisplayTask(imageView);
                imageLoader.displayImage(imageUrl, imageView);
            }
            imageView.setTag(R.id.loaded_image_url, imageUrl);
        }

        /**
         * Inflating with the parent but without attaching gives the view the parent's layout
         * params; it is added only when asked. Returns this cast to T so calls can be chained.
         */
        public T generateView(ViewGroup rootCallback, boolean shouldAttachRoot) {
            View view = LayoutInflater.from(rootCallback.getContext()).inflate(getLayout(), rootCallback, false);
            bindToView(view);
            if (shouldAttachRoot)
                rootCallback.addView(view);

            return (T) this;
        }

        public int getLayout() {
            return R.layout.no_item_layout;
        }

        /**
         * Subclasses call this first, then cast the element and fill their views.
         */
        public void bindElement(GenericObject element) {
            wasTheSame = this.bindedElement == element;
            bindedElement = element;
        }

        public void clearBindedData() {
        }

    }

    public static class ObjectTypes {
        public static final String COMMENT = "Comment";
        public static final String RECIPE = "Recipe";
        public static final String EVENT = "Event";
    }
}
