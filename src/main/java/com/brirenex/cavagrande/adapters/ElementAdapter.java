package com.brirenex.cavagrande.adapters;

import android.view.View;

import com.brirenex.cavagrande.objects.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for Element items in which each item supplies its own layout, view holder, binding and
 * filter match. View types are numbered per element class.
 */
public class ElementAdapter<T extends Element> extends OptimizedAdapter<T> {

    /**
     * Maps each element class to a view type number, assigned in the order classes are first seen.
     */
    Map<Class<?>, Integer> types = new HashMap<>();

    public ElementAdapter(ArrayList<T> objects, boolean filterable) {
        super(objects, filterable);
    }

    @Override
    protected int getLayout(int position) {
        return getItem(position).getLayout(position);
    }

    @Override
    protected int getType(T element) {
        // A null item gets type -1.
        if (element == null) {
            return -1;
        }
        if (types.containsKey(element.getClass())) {
            return types.get(element.getClass());
        } else {
            // Example: the first class seen gets 0 and the next new class gets 1; later lookups
            // return the stored number.
            types.put(element.getClass(), types.size());
            return types.size()-1;
        }
    }

    @Override
    public ObjectHolder getHolder(View view, int position) {
        ObjectHolder holder = new ObjectHolder();
        // The stored type lets getViewOptimize tell whether a recycled row fits a later position.
        holder.type = getItemViewType(position);
        holder.viewHolder = getItem(position).getViewHolder(view, position);

        return holder;
    }

    @Override
    public void setHolderData(ObjectHolder holder, int position) {
        getItem(position).setView(this, holder.viewHolder, position);
    }

    @Override
    public boolean filterMatch(CharSequence constraint, T element) {
        return element.filterMatch(constraint);
    }
}
