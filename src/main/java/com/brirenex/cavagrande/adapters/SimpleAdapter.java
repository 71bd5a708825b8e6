package com.brirenex.cavagrande.adapters;

import android.view.View;

import java.util.List;

public abstract class SimpleAdapter<VH,T> extends OptimizedAdapter<T> {

    public SimpleAdapter(List<T> list, boolean b) {
        super(list, b);
    }

    public SimpleAdapter(List<T> list) {
        super(list);
    }

    protected abstract VH newViewHolder(View convertV, int position);

    protected abstract void setViewHolderData(VH holder, int position);


    /**
     * Implementation to create/return a holder instance that will later be recycled in the view tag.
     * @param convertV
     * @param position
     * @return
     */
    @Deprecated
    @Override
    protected ObjectHolder getHolder(View convertV, int position) {
        // Wraps the typed holder so the base adapter can store it in the view tag.
        ObjectHolder obj = new ObjectHolder();
        obj.viewHolder = newViewHolder(convertV,position);
        return obj;

    }

    /**
     * Implementation that sets the holder data from the given holder and position. The holder is a previously-created instance or
     * a generated custom holder.
     * @param vh
     * @param position
     */
    @Deprecated
    @Override
    protected void setHolderData(ObjectHolder vh, int position) {
        // Unchecked cast; it holds only while the holder was created by newViewHolder.
        setViewHolderData((VH)vh.viewHolder,position);
    }

}
