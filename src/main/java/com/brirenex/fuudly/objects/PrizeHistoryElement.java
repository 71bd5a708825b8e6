/*
 * Represents one entry of a points history and shows it as a list row. Each entry holds an action
 * code, the points involved, a timestamp and, for invitations, the invited user. getTitle turns
 * the action into a localized sentence, which the holder renders as HTML next to the formatted
 * date and the point count.
 */
package com.brirenex.fuudly.objects;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeHistoryElement extends GenericObject implements GenericObject.HolderInterface {
    public String action;
    public int points;
    public GregorianCalendar date;
    public UsersElement user;

    public PrizeHistoryElement(String id) {
        super(id);
    }

    /**
     * Picks the string resource by action; an unknown or empty action gives an empty title. The
     * INVITE case formats the user's first and last name into the text, so it expects user to be
     * set.
     */
    public String getTitle(){
        Context context = Base.getContext();
        switch (action){
            case Action.BONUS:
                return context.getString(R.string.bonus_points);
            case Action.PRIZE:
                return context.getString(R.string.got_prize);
            case Action.INVITE:
                return context.getString(R.string.invited_user, user.first_name + " " + user.last_name);
            default:
                return "";
        }
    }

    public PrizeHistoryElement(JSONObject json) throws JSONException {
        super(json);
        this.action = json.optString("action");
        this.points = json.optInt("points");
        // timestamp is read with getString, so an entry without it throws and fails the whole
        // getArray call.
        this.date = DateUtils.getGC(json.getString("timestamp"));
        // has() also returns true for an explicit JSON null, in which case optJSONObject yields
        // null.
        if (json.has("user")) {
            this.user = new UserElement(json.optJSONObject("user"));
        }
    }

    public static PrizeHistoryElement[] getArray(JSONArray array) throws JSONException {
        PrizeHistoryElement[] elements = new PrizeHistoryElement[array.length()];
        for (int i = 0; i < array.length(); i++) {
            elements[i] = new PrizeHistoryElement(array.getJSONObject(i));
        }
        return elements;
    }

    public static class Action {
        public static final String BONUS = "BONUS";
        public static final String INVITE = "INVITE";
        public static final String PRIZE = "PRIZE";
    }

    public static class PrizeHistoryHolder extends ObjectViewHolder<PrizeHistoryHolder>{
        TextView title;
        TextView date;
        TextView points;

        public PrizeHistoryHolder(GenericObject bindedElement, GenericAdapterInterface mAdapter, ViewGroup parent, boolean bindFullLayout) {
            super(bindedElement, mAdapter, parent, bindFullLayout);
        }

        @Override
        public void bindToView(View root) {
            super.bindToView(root);
            title = (TextView) root.findViewById(R.id.title);
            date = (TextView)  root.findViewById(R.id.date);
            points = (TextView) root.findViewById(R.id.points);
        }

        @Override
        public void bindElement(GenericObject iBindedElement) {
            super.bindElement(iBindedElement);
            PrizeHistoryElement element = (PrizeHistoryElement) iBindedElement;
            // fromHtml lets markup in the string resources carry through into the title.
            this.title.setText(Html.fromHtml(element.getTitle()));
            // The point count is formatted through the R.string.points resource rather than shown
            // as a bare number.
            this.points.setText(Base.getContext().getString(R.string.points, element.points));
            this.date.setText(DateUtils.getDate(element.date));
        }

        @Override
        public int getLayout() {
            return R.layout.item_prize_history;
        }
    }

    @Override
    public GenericObject.ObjectViewHolder newViewHolder(int objectPosition, GenericAdapterInterface adapter, ViewGroup parent, boolean hasExternalLayout, boolean bindFullLayout) {
        return new PrizeHistoryHolder(bindFullLayout ? this : null, adapter, parent, hasExternalLayout);
    }
}
