/*
 * A list header that holds a label and renders it into the divider_head layout through its own
 * view holder, which finds the text view in bindToView and sets the label in bindElement.
 */
package com.brirenex.fuudly.objects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchDivider extends GenericObject implements GenericObject.HolderInterface{

    String name;

    /**
     * Uses a null id, and only this constructor sets the label; the JSON constructor leaves name
     * null.
     */
    public SearchDivider(String name) {
        super((String) null);
        this.name = name;
    }

    public SearchDivider(JSONObject obj) throws JSONException {
        super(obj);
    }


    @Override
    public ObjectViewHolder newViewHolder(int viewType, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean bind_layout, boolean set_data) {
        // The view type is ignored, so every divider gets the same holder; with set_data false it
        // is built without this object.
        return new SearchDividerHolder(set_data ? this : null , adapterInterface, parent, bind_layout);
    }

    public static class SearchDividerHolder extends ObjectViewHolder<SearchDividerHolder> {

        TextView dividerName;

        public SearchDividerHolder(GenericObject object, GenericAdapterInterface adapterInterface, ViewGroup parent, boolean b) {
            super(object, adapterInterface, parent, b);
        }

        @Override
        public void bindToView(View view) {
            super.bindToView(view);
            dividerName = (TextView) view.findViewById(R.id.divider_name);
        }

        @Override
        public void bindElement(GenericObject object) {
            super.bindElement(object);
            // The cast assumes that only SearchDivider objects are bound to this holder.
            SearchDivider divider = (SearchDivider) object;
            dividerName.setText(divider.name);
        }

        @Override
        public int getLayout() {
            return R.layout.divider_head;
        }
    }



}
