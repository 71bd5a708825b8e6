/*
 * Extends ArrayAdapter so that position 0 is a placeholder row meaning no choice, with every real
 * item moved down by one. getCount, getItem and getPosition apply that one-place shift. getView
 * and getDropDownView draw position 0 from the item_not_selected layout. The placeholder view is
 * tagged with R.id.unselected; if the list offers it for reuse at another position, it is dropped
 * and the base class builds a normal item view instead.
 */
package com.brirenex.fuudly.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brirenex.fuudly.R;

import java.util.List;

public class EmptyArrayAdapter<T> extends ArrayAdapter<T> {

    /**
     * The constructors pass straight through to ArrayAdapter, and the placeholder is added on top
     * of whatever items they supply.
     */
    public EmptyArrayAdapter(Context context, int resource) {
        super(context, resource);
    }

    public EmptyArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public EmptyArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public EmptyArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public EmptyArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public EmptyArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Adds a count of 1 to the real count to make the empty slot first.
     * @return count
     */
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    /**
     * Shifts the position back by one and returns null if the first slot is requested.
     */
    @Override
    public T getItem(int position) {
        return position == 0 ? null : super.getItem(position - 1);
    }

    /**
     * Text for the placeholder row. When it is null, the layout's own text is left as is.
     */
    private String mUnselectedTitle;

    /**
     * Returns the adapter so the call can be chained after construction.
     */
    public EmptyArrayAdapter setUnselectedTitle(String title) {
        mUnselectedTitle = title;
        return this;
    }

    /**
     * An item not in the array gives -1 from ArrayAdapter, which becomes 0 here, the placeholder.
     * An item at array index 2 gives 3.
     */
    @Override
    public int getPosition(T item) {
        return super.getPosition(item) + 1;
    }

    /**
     * Shows the unselected view for the first slot; recycled unselected views are not passed on to the item views.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {


        return (position == 0) ? getUnselectedView(convertView, parent) : super.getDropDownView(position, (convertView != null && convertView.getTag(R.id.unselected) != null ? null : convertView), parent);
    }

    /**
     * Reuses convertView only when it carries the R.id.unselected tag, meaning it was built here.
     * Any other view is ignored and a new placeholder is inflated.
     */
    public View getUnselectedView(View convertView, ViewGroup parent) {

        TempHolder mTempHolder;

        if (convertView != null && convertView.getTag(R.id.unselected) != null) {
            mTempHolder = (TempHolder) convertView.getTag(R.id.unselected);
        } else {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View tempView = mInflater.inflate(R.layout.item_not_selected, parent, false);
            mTempHolder = new TempHolder();
            mTempHolder.tempView = tempView;
            mTempHolder.title = (TextView) tempView.findViewById(R.id.no_selection);
            tempView.setTag(R.id.unselected, mTempHolder); //tagging it so a recycled unselected view can be told apart from an item view
        }
        if (mUnselectedTitle != null) {
            mTempHolder.title.setText(mUnselectedTitle);
        }

        return mTempHolder.tempView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Mirrors getDropDownView for the closed view. Position 3, for example, shows array item
        // 2, and a recycled placeholder is swapped for null so that the base class inflates an
        // item view.
        return (position == 0) ? getUnselectedView(convertView, parent) : super.getView(position, (convertView != null && convertView.getTag(R.id.unselected) != null ? null : convertView), parent);
    }

    private static class TempHolder {
        View tempView;
        TextView title;
    }
}
