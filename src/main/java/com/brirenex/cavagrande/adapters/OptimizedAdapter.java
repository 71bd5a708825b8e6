package com.brirenex.cavagrande.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ArrayAdapter base that reuses row views through ObjectHolder tags, can animate each position
 * once, and, when built filterable, keeps a copy of the full list in clone as the source for
 * filtering. Subclasses supply the layout, holder creation and binding, and the dropdown variants
 * default to these. ItemFilter rebuilds the shown items from clone, so items must be added through
 * the Unfiltered methods to survive a filter.
 */
public abstract class OptimizedAdapter<T> extends ArrayAdapter<T> implements CavagrandeAdapter<T>{

    /**
     * Maps a position to true once its row has animated; reanimate replaces the map so every row
     * animates again.
     */
    private Map<Integer, Boolean> animated;
    private Filter filter;
    final protected Context app;
    /**
     * Full, unfiltered list; created only by the filterable constructor.
     */
    private List<T> clone;
    private boolean filtered = false;
    private boolean animations = false;
    private int animation_res = R.anim.list_appear;
    OnFilterListener ofl = null;

    public OptimizedAdapter(List<T> m) {
        super(Cavagrande.getContext(), 0, m);
        app = Cavagrande.getContext();
        reanimate();
    }

    public OptimizedAdapter(List<T> m, boolean filterable) {
        super(Cavagrande.getContext(), 0, m);
        filtered = filterable;
        if (filtered)
            clone = (List<T>) ((ArrayList<T>) m).clone();
        app = Cavagrande.getContext();
        reanimate();
    }

    public void setAnimationEnabled(boolean a) {
        animations = a;
    }
    public void setAnimation(int a) { animation_res = a; }

    @Override
    public void reanimate() {
        animated = new HashMap<>();
    }

    /**
     * Adds to both the full copy and the shown list, so the item stays after later filters.
     */
    public void addUnfiltered(Object o) {
        synchronized (clone) {
            clone.add((T) o);
        }
        add((T) o);
    }
    public void addAllUnfiltered(Collection<? extends T> c) {
        synchronized (clone) {
            clone.addAll(c);
        }
        addAll(c);
    }

    public void clearUnfiltered() {
        synchronized (clone) {
            clone.clear();
        }
        clear();
    }

    public void doFilter(String search) {
        getFilter().filter(search);
    }

    @Override
    public Filter getFilter() {
        // Non-filterable adapters use ArrayAdapter's own filter; ItemFilter is created on first
        // use.
        if (!filtered) {
            return super.getFilter();
        } else {
            if (filter == null)
                filter = new ItemFilter();
            return filter;
        }
    }

    @Override
    public boolean filterMatch(CharSequence constraint, T element) {
        // Default match is a case-insensitive substring test on toString; for example "Apple"
        // matches "PP".
        return element.toString().toLowerCase().contains(constraint.toString().toLowerCase());
    }

    @Override
    public void setOnFilterListener(OnFilterListener onfl) {
        ofl = onfl;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();
            // performFiltering runs on a Filter worker thread, so clone is locked while it is
            // read. The listener is also called from that thread.
            if (constraint.length() > 0) {
                final ArrayList<T> nItem = new ArrayList<>();
                T filterableString;
                synchronized (clone) {
                    for (int i = 0; i < clone.size(); i++) {
                        filterableString = clone.get(i);

                        if (filterMatch(constraint, filterableString))
                            nItem.add(filterableString);
                    }
                }
                results.count = nItem.size();
                results.values = nItem;
                if (ofl != null)
                    ofl.filtered(results.count);
            } else {
                synchronized (clone) {
                    results.values = ((ArrayList<T>) clone).clone();
                    results.count = clone.size();
                    if (ofl != null)
                        ofl.filtered(results.count);
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<T> nItem = (ArrayList<T>) results.values;
            // Replaces the shown items with the results on the UI thread.
            clear();
            int count = nItem.size();
            for (int i = 0; i < count; i++) {
                add(nItem.get(i));
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getType(getItem(position));
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change after filtering.
        return position;
    }

    protected abstract int getLayout(int position);

    protected int getDropDownLayout(int position) {
        return getLayout(position);
    }

    protected int getType(T element) { return 0; }

    protected abstract ObjectHolder getHolder(View view, int position);

    protected ObjectHolder getDropDownHolder(View view, int position) {
        return getHolder(view, position);
    }

    protected abstract void setHolderData(ObjectHolder holder, int position);

    protected void setDropDownHolderData(ObjectHolder holder, int position) {
        setHolderData(holder, position);
    }

    public static class ObjectHolder {
        public Object viewHolder;
        public int type = 0;
        private boolean dropdown = false;
        /**
         * True when the recycled holder has another view type or belongs to the other mode (list
         * row versus dropdown).
         */
        public boolean differs(int ty, boolean spinner) {
            return type != ty || dropdown != spinner;
        }
        public boolean isDropdown() {
            return dropdown;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewOptimize(position, convertView, parent, true);
    }

    public View getViewOptimize(int position, View convertView, ViewGroup parent, boolean spinner) {
        View v = convertView;
        ObjectHolder rowType;

        // Example: a recycled view tagged with type 0 in list mode, reused for a type-1 position,
        // is inflated again instead of rebound.
        if (v == null || ((ObjectHolder) (convertView.getTag())).differs(getItemViewType(position), spinner)) {
            v = inflation(v, position, parent, spinner);
            if (spinner)
                rowType = getDropDownHolder(v, position);
            else
                rowType = getHolder(v, position);
            rowType.dropdown = spinner;
            v.setTag(rowType);
        } else {
            rowType = (ObjectHolder) v.getTag();
        }

        // Animates only when animations are on and this position has not yet been marked as
        // animated.
        if ((animated.get(position) == null || !animated.get(position)) && animations) {
            Animation an = AnimationUtils.loadAnimation(app, animation_res);
            // Overrides whatever duration the animation resource sets.
            an.setDuration(500);
            v.startAnimation(an);
            animated.put(position, true);
        }

        if (spinner)
            setDropDownHolderData(rowType, position);
        else
            setHolderData(rowType, position);

        return v;
    }

    protected View inflation(View convertView, int position, ViewGroup parent, boolean spinner) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the parent list adds the returned view itself.
        return inflater.inflate(spinner ? getDropDownLayout(position) : getLayout(position), parent, false);
    }

    public interface OnFilterListener {
        void filtered(int how_many_results);
    }

}
