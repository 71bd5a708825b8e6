/*
 * Shows the static MainMenuObjects.menuElements list, one icon and name per row, inflated from
 * main_menu_item with the holder-in-tag pattern. The count and items are read from the static list
 * on each call, so changes to it appear once the adapter is told to refresh.
 */
package com.brirenex.fuudly.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.MainMenuObjects;
import com.brirenex.fuudly.objects.MenuElement;

public class MainMenuListAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        return MainMenuObjects.menuElements.size();
    }

    @Override
    public Object getItem(int n) {
        return MainMenuObjects.menuElements.get(n);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int n, View convertView, ViewGroup parent) {

        ViewHolder holder;

        //There is no converterView available, so lets create a completely new row. 
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with parent for layout params, but not attached; the list view adds the row
            // itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_menu_item, parent, false);
            holder.text = ((TextView) convertView.findViewById(R.id.menuText));
            holder.img = ((ImageView) convertView.findViewById(R.id.imageView));
            convertView.setTag(holder);
        }
        //There is already a row available, so lets reuse that one. (All the fields are already instantiated)
        else {
            holder = (ViewHolder) convertView.getTag();
        }


        // The cast relies on the static list holding MenuElement objects.
        MenuElement e = ((MenuElement) getItem(n));
        holder.text.setText(e.name);

        // Icon and text are set on every call, so a reused row never keeps values from another
        // position.
        holder.img.setImageResource(e.imgResource);

        return convertView;

    }

    /**
     * Cached in the row's tag so findViewById runs only once per inflated row.
     */
    class ViewHolder {
        TextView text;
        ImageView img;
    }
}
