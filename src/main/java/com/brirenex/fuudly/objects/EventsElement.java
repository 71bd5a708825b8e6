/*
 * Models an event item received from the server and builds the card views that show it in lists.
 * The JSON constructor reads title, place, participant count, cover path, start and end
 * timestamps, purchased flag, price and url, and getElements turns a JSON array into an array of
 * events. newViewHolder maps one of four view-type codes to a holder: the normal card, a
 * horizontal variant of it, a compact card, or a cart row. Each holder looks up its child views in
 * bindToView and fills them in bindElement, and tapping any card opens the element viewer with
 * EventLessonActivity. Cart rows share one quantity map and one update listener, stored as tags on
 * the adapter's parent view.
 */
package com.brirenex.fuudly.objects;

import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.CopyUtils;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.EventLessonActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.widget.CornerImageView;

import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private key constants are the JSON field names the JSON constructor reads.
 */
public class EventsElement extends StreamElement {
    private static final String NAME = "title";
    private static final String LOCATION_NAME = "place";
    private static final String PARTECIPANTS = "count_participants";
    private static final String PHOTO = "cover";
    private static final String TIMESTAMP_START = "timestamp_start";
    private static final String TIMESTAMP_END = "timestamp_end";
    private static final String PURCHASED = "purchased";
    private static final String PRICE = "price";
    private static final String URL = "url";

    /**
     * View-type codes accepted by newViewHolder; any other value makes it return null.
     */
    public static final int NORMAL_VIEW_TYPE = 0;
    public static final int SMALL_VIEW_TYPE = 1;
    public static final int CART_VIEW_TYPE = 2;
    public static final int NORMAL_HORIZONTAL_VIEW_TYPE = 3;

    public Float price;
    /**
     * Seconds since the epoch; only the value constructor sets it, so events parsed from JSON
     * leave it null.
     */
    public Long timeStamp;
    public Integer participants;
    public String name;
    public String locationName;
    public String photo;
    public String url;
    /**
     * Null when the JSON had no start timestamp; each holder that writes a date checks for this
     * first.
     */
    public GregorianCalendar timeStart;
    public GregorianCalendar timeEnd;

    /**
     * True only when the JSON purchased field reads as the text "1"; the JSON constructor
     * overwrites this default.
     */
    public Boolean purchased = false;

    /**
     * Builds an event from known values. The timestamp is in seconds and is multiplied by 1000 for
     * the calendar, e.g. 1500000000 becomes 1500000000000 milliseconds. timeEnd and url stay null.
     */
    public EventsElement(String _id, String _name, String _locationName, float _price, int _participants, long _timeStamp, String _photo) {
        super(_id);
        name = _name;
        locationName = _locationName;
        price = _price;
        participants = _participants;
        timeStamp = _timeStamp;

        timeStart = new GregorianCalendar();
        timeStart.setTimeInMillis(_timeStamp * 1000);

        photo = _photo;
    }


    public EventsElement(JSONObject json) throws JSONException {
        super(json);
        name = J.getString(json, NAME);

        locationName = J.getString(json, LOCATION_NAME);
        // A missing, null or empty price becomes -1, which the normal card reads as "no price
        // information" and hides; zero or below shows the free-ticket text.
        price = (float) json.optDouble(PRICE, -1);

        participants = J.getInt(json, PARTECIPANTS);
        // A missing cover stays null; a present one is a relative path that gets the API base URL
        // prepended.
        photo = json.optString(PHOTO, null);
        if (photo != null) {
            photo = API.BASE_URL + photo;
        }

        // Start and end are read as text and converted with DateUtils.getGC only when present, so
        // either calendar can stay null.
        String timestampStr = json.optString(TIMESTAMP_START, null);
        String timestampEndStr = json.optString(TIMESTAMP_END, null);

        // optString returns an empty string for an absent key, so a missing purchased field gives
        // false instead of throwing.
        purchased = json.optString(PURCHASED).equals("1");
        url = json.optString(URL);

        if (timestampStr != null) {
            timeStart = DateUtils.getGC(timestampStr);
        }

        if (timestampEndStr != null) {
            timeEnd = DateUtils.getGC(timestampEndStr);
        }
    }

    /**
     * Converts entries in order. An entry that fails to parse is logged and its slot is left null,
     * so the result always has the input's length but may contain nulls that callers must skip.
     */
    public static EventsElement[] getElements(JSONArray array) {
        EventsElement[] elements = new EventsElement[array.length()];
        for (int i = 0; i < array.length(); i++) {

            try {
                JSONObject obj = array.getJSONObject(i);
                elements[i] = new EventsElement(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }


    /**
     * Creates an event with no id but with objectType and type already set to the event markers,
     * for use before any data is loaded.
     */
    public EventsElement() {
        super((String) null);
        objectType = com.brirenex.fuudly.objects.GenericObject.ObjectTypes.EVENT;
        type = "EVENT";
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * When withElement is false the holder is created without binding this event, so it can be
     * bound to another one later; rootCallback and shouldAttachRoot are passed on to the holder's
     * view inflation.
     */
    @Override
    public com.brirenex.fuudly.objects.GenericObject.ObjectViewHolder newViewHolder(int viewType, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot, boolean withElement) {
        switch (viewType) {
            case NORMAL_VIEW_TYPE:
                return new EventsViewHolder(withElement ? this : null, adapterInterface, rootCallback, shouldAttachRoot);
            case SMALL_VIEW_TYPE:
                return new SmallEventsViewHolder(withElement ? this : null, adapterInterface, rootCallback, shouldAttachRoot);
            case CART_VIEW_TYPE:
                return new CartEventsViewHolder(withElement ? this : null, adapterInterface, rootCallback, shouldAttachRoot);
            case NORMAL_HORIZONTAL_VIEW_TYPE:
                return new EventsHorizontalViewHolder(withElement ? this : null, adapterInterface, rootCallback, shouldAttachRoot);
            default:
                return null;
        }
    }

    /**
     * Standard event card showing name, date with the full month name, cover image and price
     * label.
     */
    public static class EventsViewHolder extends StreamElement.StreamViewHolder<EventsElement.EventsViewHolder> {
        public TextView date;
        public CornerImageView photo;
        public TextView price;

        @Override
        public int getLayout() {
            return R.layout.events_item;
        }

        public EventsViewHolder() { }

        public EventsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }

        public EventsViewHolder(View view) {
            super(view);
        }

        public EventsViewHolder(GenericObject element, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot) {
            super(element, adapterInterface, rootCallback, shouldAttachRoot);
        }

        /**
         * bindElement writes to these views, so this lookup has to run before any binding.
         */
        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            name = (TextView) root.findViewById(R.id.event_name);
            date = (TextView) root.findViewById(R.id.date);
            photo = (CornerImageView) root.findViewById(R.id.photo);
            price = (TextView) root.findViewById(R.id.price);
        }

        /**
         * Clearing the photo also drops its remembered URL, which forces setImageUrl to load the
         * image again on the next bind.
         */
        @Override
        public void clearBindedData() {
            super.clearBindedData();
            clearPhoto(photo);
        }

        @Override
        public void bindElement(final StreamElement element) {
            super.bindElement(element);
            final EventsElement event = (EventsElement) element;
            name.setText(event.name);
            if (event.timeStart != null)
                date.setText(DateUtils.getSimpleTime(event.timeStart, "d MMMM yyyy"));
            setImageUrl(photo, event.photo);

            // Any price of zero or below, -1 included, gets the free-ticket text; the -1 case is
            // hidden a few lines further down. A price of 12.5 is formatted through the
            // ticket_price string.
            if (event.price > 0)
                price.setText(root.getContext().getString(R.string.ticket_price, event.price));
            else
                price.setText(R.string.free_ticket);

            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementViewerFragment.startActivity(root.getContext(), event, new Intent(root.getContext(), EventLessonActivity.class));
                }
            });

            // a price of -1 means the event has no price information
            price.setVisibility(event.price == -1 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Horizontal card: the standard card plus a place label, with its own item layout and
     * stream_horizontal_item returned as its external layout.
     */
    public static class EventsHorizontalViewHolder extends EventsViewHolder {
        TextView place;

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            place = (TextView) root.findViewById(R.id.place);
        }

        @Override
        public void bindElement(StreamElement element) {
            super.bindElement(element);
            EventsElement event = (EventsElement) element;
            place.setText(event.locationName);
            // This overwrites the date set by the parent with a shorter month format, and like the
            // parent it needs a start time.
            if (event.timeStart != null)
                date.setText(DateUtils.getSimpleTime(event.timeStart, "d MMM yyyy"));
        }

        public EventsHorizontalViewHolder(GenericObject element, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot) {
            super(element, adapterInterface, rootCallback, shouldAttachRoot);
        }

        @Override
        public int getLayout() {
            return R.layout.events_horizontal_item;
        }

        @Override
        protected int getExternalLayout() {
            return R.layout.stream_horizontal_item;
        }
    }

    /**
     * Compact card that fills only name and cover; it looks up a date view but never writes to it,
     * and it reports no external layout.
     */
    public static class SmallEventsViewHolder extends StreamElement.StreamViewHolder<EventsElement.EventsViewHolder> {
        public TextView date;
        public ImageView photo;

        @Override
        public int getLayout() {
            return R.layout.small_lessons_item;
        }

        @Override
        public boolean hasExternaLayout() {
            return false;
        }

        public SmallEventsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }

        public SmallEventsViewHolder(View view) {
            super(view);
        }

        public SmallEventsViewHolder(GenericObject element, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot) {
            super(element, adapterInterface, rootCallback, shouldAttachRoot);
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            name = (TextView) root.findViewById(R.id.name);
            date = (TextView) root.findViewById(R.id.date);
            photo = (ImageView) root.findViewById(R.id.photo);
        }

        @Override
        public void bindElement(final StreamElement element) {
            super.bindElement(element);
            final EventsElement eventsElement = (EventsElement) element;
            name.setText(eventsElement.name);
            setImageUrl(photo, eventsElement.photo);

            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementViewerFragment.startActivity(root.getContext(), eventsElement, new Intent(root.getContext(), EventLessonActivity.class));
                }
            });

        }
    }

    /**
     * Cart row for an event: shows a euro price, the date and the cover, lets the user choose a
     * quantity from 1 to 10, and has a remove icon. Quantities live in a map shared by every row
     * of the same list, keyed by the bound element.
     */
    public static class CartEventsViewHolder extends StreamElement.StreamViewHolder<EventsViewHolder> {

        public TextView date;
        public ImageView photo;
        public TextView price;
        public ImageView remove;
        public Spinner quantitySpinner;

        private UpdateListener updateListener;
        private Map<GenericObject, Integer> quantity;

        @Override
        public int getLayout() {
            return R.layout.cart_events_item;
        }

        @Override
        public boolean hasExternaLayout() {
            return false;
        }

        public CartEventsViewHolder(GenericAdapterInterface adapterInterface) {
            super(adapterInterface);
        }

        public CartEventsViewHolder(View view) {
            super(view);
        }

        public CartEventsViewHolder(GenericObject element, GenericAdapterInterface adapterInterface, ViewGroup rootCallback, boolean shouldAttachRoot) {
            super(element, adapterInterface, rootCallback, shouldAttachRoot);
        }

        /**
         * The base ObjectViewHolder constructor calls this when it is given an adapter, before it
         * inflates or binds the view, so the map is ready when bindElement reads it. The first row
         * to find no map creates one and tags it onto the parent so later rows reuse it. The
         * listener is only read here and stays null unless the list owner tagged one beforehand.
         */
        @Override
        protected void handleAdapter(GenericAdapterInterface adapterInterface) {
            super.handleAdapter(adapterInterface);
            quantity = (Map<GenericObject, Integer>) adapterInterface.getViewParent().getTag(R.id.quantity);
            updateListener = (UpdateListener) adapterInterface.getViewParent().getTag(R.id.updateListener);
            if (quantity == null) {
                quantity = new ArrayMap<>();
                adapterInterface.getViewParent().setTag(R.id.quantity, quantity);
            }
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            name = (TextView) root.findViewById(R.id.name);
            date = (TextView) root.findViewById(R.id.date);
            photo = (ImageView) root.findViewById(R.id.photo);
            price = (TextView) root.findViewById(R.id.price);
            remove = (ImageView) root.findViewById(R.id.remove);

            quantitySpinner = (Spinner) root.findViewById(R.id.quantity_spinner);
            // Spinner entries are 1 to 10, so position p stands for quantity p + 1.
            Integer[] list = new Integer[10];
            for (int i = 0; i < list.length; i++) {
                list[i] = (i + 1);
            }
            ArrayAdapter<Integer> arrayAdapter = new ArrayAdapter<>(root.getContext(), android.R.layout.simple_spinner_item, list);
            quantitySpinner.setAdapter(arrayAdapter);
            quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the chosen quantity for the element bound right now, e.g. position 2
                    // stores 3, then lets the listener recompute totals.
                    quantity.put(bindedElement, position + 1);

                    if (updateListener != null) {
                        updateListener.onQuantityUpdated();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the bound element to the listener, which decides how the row is
                    // removed.
                    updateListener.onRemoved(bindedElement);
                }
            });
        }

        @Override
        public void bindElement(final StreamElement element) {
            super.bindElement(element);
            final EventsElement eventsElement = (EventsElement) element;
            name.setText(eventsElement.name);
            // CopyUtils.getVal formats the price after the euro sign.
            price.setText("\u20ac " + CopyUtils.getVal(eventsElement.price));
            // An event parsed without a start time shows no date.
            date.setText(eventsElement.timeStart == null ? null : DateUtils.getLocalizedDate(eventsElement.timeStart.getTime()));
            setImageUrl(photo, eventsElement.photo);


            setOnCardClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ElementViewerFragment.startActivity(root.getContext(), eventsElement, new Intent(root.getContext(), EventLessonActivity.class));
                }
            });

            // Restores the stored quantity for this element, e.g. a stored 3 selects position 2;
            // with no entry the spinner falls back to 1.
            if (quantity.get(element) != null) {
                int current = quantity.get(element);
                quantitySpinner.setSelection(current - 1);
            } else {
                quantitySpinner.setSelection(0);
            }
        }

        /**
         * Implemented by the list owner and tagged onto the parent view: onRemoved receives the
         * element whose remove icon was tapped, and onQuantityUpdated runs after each spinner
         * selection.
         */
        public interface UpdateListener {
            void onRemoved(GenericObject element);

            void onQuantityUpdated();
        }
    }
}
