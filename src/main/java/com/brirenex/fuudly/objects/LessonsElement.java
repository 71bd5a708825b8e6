/*
 * Models a lesson, a kind of event that can carry the user who offers it, and builds the list
 * cards that show it. The JSON constructor and getElements turn server data into elements.
 * newViewHolder picks one of three holders by view type: full, small or cart. Each holder first
 * finds its views in bindToView, then fills them from an element in bindElement. Tapping any card
 * opens EventLessonActivity through ElementViewerFragment for that lesson.
 */
package com.brirenex.fuudly.objects;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.CopyUtils;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.EventLessonActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.fragments.ElementViewerFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LessonsElement extends EventsElement {

    /**
     * JSON key of the nested object that holds the lesson's author.
     */
    public static final String USER = "user";
    /**
     * The author of the lesson, or null when the data has none; the full and small holders show
     * the author's name only when it is set.
     */
    public UsersElement fromUser;

    /**
     * Builds a lesson in code. It passes an empty string as the third superclass argument, because
     * this constructor takes no value for it.
     */
    public LessonsElement(String id, String name, float price, Integer participants, long timeStart, String photo, UsersElement fromUser) {
        super(id, name, "", price, participants, timeStart, photo);
        this.fromUser = fromUser;
    }

    /**
     * The superclass reads the shared event fields first. fromUser is filled only when the USER
     * key is present, so it stays null otherwise.
     */
    public LessonsElement(JSONObject object) throws JSONException {
        super(object);
        if(object.has(USER))
            fromUser = new UsersElement(object.optJSONObject(USER));
    }

    /**
     * Only this empty constructor sets type to "LESSON" here; the others leave type to the
     * superclass.
     */
    public LessonsElement() {
        super();
        type = "LESSON";
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * The result always has the same length as the input. An entry that fails to parse is logged
     * and left null at its index, so callers must skip null slots.
     */
    public static LessonsElement[] getElements(JSONArray jsonArray){
        LessonsElement[] elements = new LessonsElement[jsonArray.length()];
        for(int i =0 ; i< jsonArray.length() ; i++){
            try {
                elements[i] = new LessonsElement(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int viewType, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean externalLayout, boolean setStreamElement){
        // With setStreamElement false, the holder is created without an element and must be bound
        // later. A view type other than the three cases returns null.
        switch (viewType) {
            case NORMAL_VIEW_TYPE: return new LessonsViewHolder(setStreamElement ? this : null,adapterInterface, parent,externalLayout);
            case SMALL_VIEW_TYPE: return new SmallLessonsViewHolder(setStreamElement ? this : null,adapterInterface, parent,externalLayout);
            case CART_VIEW_TYPE: return new CartLessonsViewHolder(setStreamElement ? this : null,adapterInterface, parent,externalLayout);
        }
        return null;
    }


    /**
     * Cart row for a lesson, with a remove button. Removal is reported to the update listener that
     * handleAdapter finds on the adapter's parent view.
     */
    public static class CartLessonsViewHolder extends StreamElement.StreamViewHolder<LessonsViewHolder> {
        public TextView name, description, date, price;
        public ImageView photo, remove;
        CartEventsViewHolder.UpdateListener updateListener;

        public interface onItemRemoveListener{
            void onItemRemove(int pos, StreamElement streamElement);
        }
        public CartLessonsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }
        public CartLessonsViewHolder(GenericObject streamElement, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean externalLayout) {
            super(streamElement, adapterInterface, parent,externalLayout);
        }

        @Override
        protected void handleAdapter(GenericAdapterInterface adapterInterface) {
            super.handleAdapter(adapterInterface);
            // The parent view must carry a CartEventsViewHolder.UpdateListener under the
            // R.id.updateListener tag, because the remove click calls it without a null check.
            updateListener = (CartEventsViewHolder.UpdateListener) adapterInterface.getViewParent().getTag(R.id.updateListener);
        }

        public CartLessonsViewHolder(View root) {
            super(root);
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.date);
            photo = (ImageView) view.findViewById(R.id.photo);
            price = (TextView) view.findViewById(R.id.price);
            remove = (ImageView) view.findViewById(R.id.remove);
        }

        @Override
        public void bindElement(StreamElement streamElement) {
            super.bindElement(streamElement);
            final LessonsElement element = ((LessonsElement) streamElement);
            name.setText(element.name);
            // In the cart the euro sign comes before the amount, while the full holder puts it
            // after.
            price.setText("€ "+CopyUtils.getVal(element.price));
            // Unlike the full holder, this date is formatted from the start time in milliseconds;
            // a lesson without a start time shows none.
            date.setText(element.timeStart == null ? null : DateUtils.getLocalizedDate(element.timeStart.getTime()));
            setImageUrl(photo,element.photo);
            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(root.getContext(),EventLessonActivity.class);
                    ElementViewerFragment.startActivity(root.getContext(),element,intent);
                }
            });
            // The click reports bindedElement as it is at click time, so a reused row removes
            // whatever element it currently shows.
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateListener.onRemoved(bindedElement);
                }
            });
        }

        @Override
        public int getLayout() {
            return com.brirenex.fuudly.R.layout.cart_lessons_item;
        }

        @Override
        public boolean hasExternaLayout() {
            return false;
        }
    }

    /**
     * Compact lesson card that shows the name, photo and author.
     */
    public static class SmallLessonsViewHolder extends StreamElement.StreamViewHolder<LessonsViewHolder> {
        public TextView name, description,authorName;
        public ImageView photo;
        public TextView remove;

        public interface onItemRemoveListener{
            void onItemRemove(int pos, StreamElement streamElement);
        }
        public SmallLessonsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }
        public SmallLessonsViewHolder(GenericObject streamElement, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean externalLayout) {
            super(streamElement, adapterInterface, parent,externalLayout);
        }

        public SmallLessonsViewHolder(View root) {
            super(root);
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            name = (TextView) view.findViewById(R.id.name);
            photo = (ImageView) view.findViewById(R.id.photo);
            authorName = (TextView) view.findViewById(R.id.author_text);
            remove = (TextView) view.findViewById(R.id.remove);
        }

        @Override
        public void bindElement(StreamElement streamElement) {
            super.bindElement(streamElement);
            final LessonsElement element = ((LessonsElement) streamElement);
            name.setText(element.name);
            setImageUrl(photo,element.photo);
            // The author text is set only when an author exists.
            if(element.fromUser != null){
                authorName.setText(element.fromUser.first_name+" "+element.fromUser.last_name);
            }

            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(root.getContext(),EventLessonActivity.class);
                    ElementViewerFragment.startActivity(root.getContext(),element,intent);
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        @Override
        public int getLayout() {
            return com.brirenex.fuudly.R.layout.small_lessons_item;
        }

        @Override
        public boolean hasExternaLayout() {
            return false;
        }
    }

    /**
     * Full lesson card with the date, price, author name and author photo.
     */
    public static class LessonsViewHolder extends StreamElement.StreamViewHolder<LessonsViewHolder> {
        public TextView name, description,authorName, date, price;
        public ImageView photo, authorPhoto;

        public LessonsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }
        public LessonsViewHolder(GenericObject streamElement, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean externalLayout) {
            super(streamElement, adapterInterface, parent,externalLayout);
        }

        public LessonsViewHolder(View root) {
            super(root);
        }

        public LessonsViewHolder() {
            super();
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            // The name comes from R.id.lesson_name, not the R.id.name used by the other two
            // holders.
            name = (TextView) view.findViewById(R.id.lesson_name);
            photo = (ImageView) view.findViewById(R.id.photo);
            authorName = (TextView) view.findViewById(R.id.author_text);
            authorPhoto = (ImageView) view.findViewById(R.id.author_image);
            date =(TextView) view.findViewById(R.id.date);
            price = (TextView) view.findViewById(R.id.price);
        }

        @Override
        public void clearBindedData() {
            super.clearBindedData();
            clearPhoto(photo);
            clearPhoto(authorPhoto);
        }

        @Override
        public void bindElement(StreamElement streamElement) {
            super.bindElement(streamElement);
            final LessonsElement element = ((LessonsElement) streamElement);
            name.setText(element.name);
            // The pattern gives the day number, the full month name and the four-digit year.
            date.setText(DateUtils.getSimpleTime(element.timeStart, "d MMMM yyyy"));
            setImageUrl(photo,element.photo);
            if(element.fromUser != null){
                setImageUrl(authorPhoto,element.fromUser.icon_url);
                authorName.setText(element.fromUser.first_name+" "+element.fromUser.last_name);
            }
            // A price of zero or less shows the watch_free string instead of an amount. For
            // example, 12.5 shows the value from CopyUtils.getVal followed by "€".
            if(element.price>0)
                price.setText(CopyUtils.getVal(element.price)+"€");
            else{
                price.setText(R.string.watch_free);
            }
            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(root.getContext(),EventLessonActivity.class);
                    ElementViewerFragment.startActivity(root.getContext(),element,intent);
                }
            });
        }

        @Override
        public int getLayout() {
            return com.brirenex.fuudly.R.layout.lessons_item;
        }
    }
}
