/*
 * Works like the ListView adapter, adapted for RecyclerView: each holder-capable class gets a view
 * type id from Utils.generateViewId on first sight, kept in mapTypes, and other objects share
 * UNDEFINED_TYPE. onCreateViewHolder builds only an empty full-width FrameLayout, and only for ids
 * found in mapTypes. The object's own view holder is created inside that frame on the first bind,
 * using the per-class layout or the fallback, and is reused on later binds. invalidateTypes drops
 * the pooled views and the id map together, so fresh ids are generated afterwards.
 */
package com.brirenex.fuudly.adapters;

import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.adapters.RecycleAdapter;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.objects.GenericObject;

import java.util.List;
import java.util.Map;

public class GenericObjectAdapterRecycler extends RecycleAdapter<GenericObject> implements GenericAdapterInterface {
    /**
     * Computed once when the class is initialised, so all non-holder items share this single
     * value.
     */
    public static final int UNDEFINED_TYPE = Utils.generateViewId();
    public int elementsViewType = 0;
    Map<Class, Integer> mapViewTypes = new ArrayMap<Class, Integer>();
    Map<Class, Integer> mapTypes = new ArrayMap<Class, Integer>();
    List<GenericObject> list;
    protected View listView;
    /**
     * Set from the parent in onCreateViewHolder and cast to RecyclerView in invalidateTypes.
     */
    private View mRecyler;

    public GenericObjectAdapterRecycler(List<GenericObject> list) {
        super(list);
        this.list = list;
    }

    public void setElementsViewType(Class mClass, int layout) {
        mapViewTypes.put(mClass, layout);
        this.elementsViewType = layout;
    }

    public List<GenericObject> getObjectList() {
        return list;
    }

    /**
     * Needs onCreateViewHolder to have run at least once, since mRecyler is only set there.
     * Clearing the pool with the map discards holders tied to ids that getItemViewType will no
     * longer return.
     */
    public void invalidateTypes() {
        ((RecyclerView) mRecyler).getRecycledViewPool().clear();
        mapTypes.clear();
    }

    @Override
    public int getItemViewType(int position) {
        GenericObject abstractObject = list.get(position);

        if (abstractObject instanceof GenericObject.HolderInterface) {


            // Each new class gets a freshly generated id; later items of that class get the same
            // id back from the map.
            if (!mapTypes.containsKey(abstractObject.getClass())) {
                int newTypeID = Utils.generateViewId();
                mapTypes.put(abstractObject.getClass(), newTypeID);

                return newTypeID;
            }
            return mapTypes.get(abstractObject.getClass());
        }


        return UNDEFINED_TYPE;
    }

    @Override
    public View getViewParent() {
        return mRecyler;
    }

    public View getListView() {
        return listView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mRecyler = parent;
        // Only ids handed out by getItemViewType for holder classes get a holder; any other type
        // returns null here.
        if (mapTypes.containsValue(viewType)) {
            listView = parent;
            FrameLayout FL = new FrameLayout(parent.getContext());
            // Rows take the full width and size their height to content; the real content is added
            // into this frame at bind time.
            FL.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ViewHolder holder = new ViewHolder(FL, viewType);
            return holder;
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecycleAdapter.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;


        GenericObject abstractObject = list.get((position));

        // The view type is tied to the class, so a recycled holder only ever sees items of the
        // class it was built for. This is why its object view holder is created once and then
        // reused.
        if (abstractObject instanceof GenericObject.HolderInterface && holder.objectViewHolder == null) {
            Integer viewType = mapViewTypes.get(abstractObject.getClass());
            if (viewType == null) {
                viewType = elementsViewType;
            }
            // The frame is the parent, and the first flag is true here, unlike the ListView
            // adapter, which passes false.
            GenericObject.ObjectViewHolder vh = ((GenericObject.HolderInterface) abstractObject).newViewHolder(viewType, this, (ViewGroup) viewHolder.itemView, true, false);
            holder.setGenericViewHolder(vh);

        }


        // Runs on every bind, including binds that reuse an existing object view holder.
        holder.objectViewHolder.bindElement(abstractObject);
    }


    /**
     * Pairs the frame row with its type id and the object view holder attached on first bind.
     */
    public static class ViewHolder extends RecycleAdapter.ViewHolder {

        GenericObject.ObjectViewHolder objectViewHolder;
        int type;

        public ViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;

        }

        private void setGenericViewHolder(GenericObject.ObjectViewHolder objectViewHolder) {
            this.objectViewHolder = objectViewHolder;
        }
    }
}
