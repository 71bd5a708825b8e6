/*
 * Shows a mixed list of GenericObject items, giving each concrete class that implements
 * HolderInterface its own view type number on first sight. The numbers count up from 1, while all
 * other objects share type 0. When a row is built, a holder-capable object creates its own view
 * holder, using the layout registered for its class or else the fallback layout; other objects get
 * a plain ObjectViewHolder. The built root is tagged with an ObjectHolder that getHolder reads
 * back and setHolderData binds the current item through. The parent group seen during inflation is
 * kept for getViewParent.
 */
package com.brirenex.fuudly.adapters;

import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;

import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.PostElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GenericObjectAdapter extends OptimizedAdapter<GenericObject> implements GenericAdapterInterface {

    public static final int UNDEFINED_TYPE = 0;
    /**
     * Fallback layout for classes with no entry in mapViewTypes; it is always the layout from the
     * latest setElementsViewType call.
     */
    public int elementsViewType = 0;
    public ArrayList<PostElement.SubStreamViewHolder> subElementsHolder = new ArrayList<PostElement.SubStreamViewHolder>();
    /**
     * Layout per class, read only during inflation.
     */
    Map<Class, Integer> mapViewTypes = new ArrayMap<Class, Integer>();
    /**
     * View type number per class, filled lazily by getType.
     */
    Map<Class, Integer> mapTypes = new ArrayMap<Class, Integer>();
    List<GenericObject> list;
    protected View listView;
    /**
     * Incremented before each use, so the first class gets 1 and never collides with
     * UNDEFINED_TYPE.
     */
    private int lastType = 0;

    public GenericObjectAdapter(List<GenericObject> list) {
        super(list);
        this.list = list;
    }

    /**
     * Call order matters: after (A, 5) then (B, 7), A uses 5, B uses 7, and any other holder class
     * falls back to 7.
     */
    public void setElementsViewType(Class mClass, int layout) {
        mapViewTypes.put(mClass, layout);
        this.elementsViewType = layout;
    }

    public List<GenericObject> getObjectList() {
        return list;
    }

    @Override
    protected int getType(GenericObject abstractObject) {

        if (abstractObject instanceof GenericObject.HolderInterface) {


            // For example, the first holder class seen gets 1 and the next distinct class gets 2;
            // later items of the first class get 1 again from the map.
            if (!mapTypes.containsKey(abstractObject.getClass())) {

                lastType++;
                mapTypes.put(abstractObject.getClass(), lastType);

                return lastType;
            }
            return mapTypes.get(abstractObject.getClass());
        }


        return UNDEFINED_TYPE;
    }

    @Override
    protected int getLayout(int i) {
        // No layout resource is supplied because inflation builds each view through the object's
        // view holder.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Every type handed out must stay below this count, so at most 8 distinct holder classes
        // fit (types 1 to 8) alongside type 0.
        return 9;
    }

    @Override
    public View getViewParent() {
        return listView;
    }

    @Override
    protected View inflation(View convertView, final int position,
                             ViewGroup parent, boolean isBiggerView) {
        // Kept so getViewParent can return the list the rows live in.
        this.listView = parent;

        ObjectHolder holder = new ObjectHolder();
        // VIEW HOLDER
        GenericObject.ObjectViewHolder vHolder;

        GenericObject abstractObject = getItem((position));


        if (abstractObject instanceof GenericObject.HolderInterface) {
            Integer viewType = mapViewTypes.get(abstractObject.getClass());
            if (viewType == null) {
                viewType = elementsViewType;
            }
            vHolder = ((GenericObject.HolderInterface) abstractObject).newViewHolder(viewType, this, parent, false, false);


        } else {
            vHolder = new GenericObject.ObjectViewHolder<GenericObject>(this);
        }


        // Builds the view tree whose root becomes the row.
        vHolder.generateView(parent, false);


        holder.viewHolder = vHolder;
        holder.type = getItemViewType(position);

        // The tag lets getHolder recover this holder when the row view is recycled.
        vHolder.root.setTag(holder);

        return vHolder.root;
    }

    @Override
    protected ObjectHolder getHolder(View convertView, int position) {
        // setting holder
        ObjectHolder holder = (ObjectHolder) convertView.getTag();
        // Only views made by inflation carry this tag, so convertView must come from there.
        return holder;
    }

    /**
     * A recycled holder may have been built for an earlier item of the same type; it is rebound
     * here to the item at this position.
     */
    @Override
    protected void setHolderData(ObjectHolder holder, int position) {

        ((GenericObject.ObjectViewHolder) holder.viewHolder).bindElement(getItem(position));
    }

}
