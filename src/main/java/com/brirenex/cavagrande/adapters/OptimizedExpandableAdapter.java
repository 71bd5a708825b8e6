package com.brirenex.cavagrande.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.brirenex.cavagrande.Cavagrande;

import java.util.ArrayList;

/**
 *
 * OptimizedExpandableAdapter<T>
 *
 * This class defines an Expandable Adapter optimized for rendering the views in the list. It used methods to allow centralized
 * and optimized view-rendering.
 *
 * public class ThisAdapter extends OptimizedExpandableAdapter<String>{ }
 *
 * @param <T>
 */
public abstract class OptimizedExpandableAdapter<T> extends BaseExpandableListAdapter {

    /**
     * When true, every row's main content view is set to GONE on the next render; toggled by
     * hideAll and showAll.
     */
    private boolean mHidden = false;
    /**
     * LayoutInflater used for rendering the views
     */
    final LayoutInflater inflater;

    /**
     * Maximum number of children per group
     */
    public final static int MAX_CHILD = 10000;

    /*Array List of items*/
    public ArrayList<OptimizedGroup<T>> items = new ArrayList<OptimizedGroup<T>>();

    /**
     * Uses the application-wide context, so the inflater is available before any view or activity
     * is attached.
     */
    public OptimizedExpandableAdapter(){
        inflater = (LayoutInflater)Cavagrande.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    /**
     * Returns a string with the passed id
     * @param id
     * @return
     */
    public final String getString(int id) {
        return Cavagrande.getContext().getString(id);
    }

    /**
     * Returns the string with the passed id and formatting
     * @param id
     * @param format the format objects
     * @return
     */
    public final String getString(int id, Object... format) {
        return Cavagrande.getContext().getString(id, format);
    }


    public void hideAll(){
        mHidden = true;
        this.notifyDataSetChanged();
    }

    public void showAll(){
        mHidden = false;
        this.notifyDataSetChanged();
    }


    /**
     * Function to be implemented by subclasses in order to optimize with different views. Used to select the layout for the given item.
     *
     * @return Should return the type ID.
     */
    protected int getType(int position){
        // Resolves the item first so subclasses can pick a layout type from the data rather than
        // from the encoded position.
        return getType(getItem(position));
    }


    protected int getType(T data){
        return 0;
    }


    /**
     * Main function for getting an optimized view.
     * @return
     */
    public View getViewOptimize(long id, View convertView,ViewGroup parent){
        // Narrows the id to int; ids produced by getCombinedChildId stay within int range only
        // while groupId * MAX_CHILD does.
        return getViewOptimize((int)id,convertView,parent);
    }


    /**
     * Main function for getting an optimized view.
     * @return
     */
    public View getViewOptimize(int position, View convertView,ViewGroup parent){

        View view;
        ObjectHolder holder;

        // A recycled view is reused only when its holder type matches; otherwise a fresh layout is
        // inflated so mismatched layouts are never rebound.
        if ((convertView != null) && ((ObjectHolder)convertView.getTag()).type == getType(position))
        { //Cached view
            view = convertView;

            holder = (ObjectHolder)convertView.getTag();

        }else{
            //New view instance

            view = inflation(convertView,position,parent);

            holder = getHolder(view,position);

            view.setTag(holder);
        }

        // Zero or a negative id means the subclass has no main content view to toggle.
        if(this.getMainContent(position)>0)
             view.findViewById(this.getMainContent(position)).setVisibility(getVisibility(position, view, holder));


        // Data is bound on every call, for both recycled and new views.
        setHolderData(holder,position);

        return view;
    }

    protected View inflation(View convertView,int position,ViewGroup parent){
        return inflater.inflate(getLayout(position), parent, false);
    }


    /**
     * Subclasses may override to hide individual rows; the default follows the global hidden flag.
     */
    protected int getVisibility(int position,View view,ObjectHolder holder){

        return mHidden?View.GONE:View.VISIBLE;

    }


    /**
     * Container class to hold information about groups.
     * @param <T>
     */
    public static class OptimizedGroup<T>{

        public T groupItem = null;
        private ArrayList<T> childItems =new ArrayList<T>();

        public OptimizedGroup(){

        }

        public OptimizedGroup(T item){
            this.groupItem = item;
        }

        public OptimizedGroup(T item,ArrayList<T> children){
            this.groupItem = item;
            childItems = children;
        }

        /**
         * Indexes are 1-based, because index 0 of an encoded position denotes the group itself;
         * getChild(1) returns the first child.
         */
        public T getChild(int index){
            return childItems.get(index-1);
        }
        public void addChild(T item){
            childItems.add(item);
        }
        public int countChild(){
            return childItems.size();
        }
        public void removeChild(T item){
            childItems.remove(item);
        }

    }

    /**
     * Universal holder to recycle the views
     */
    public class ObjectHolder{

        /**
         * The defined Object instance for this row
         */
        public Object viewHolder;

        /**
         * The type for this view
         */
        public int type = 0;


    }


    /**
     * Implementation that sets the holder data from the given holder and position. The holder is a previously-created instance or
     * a generated custom holder.
     * @param holder
     * @param position
     */
    protected abstract void setHolderData(ObjectHolder holder, int position);


    /**
     * Implementation to create/return a holder instance that will later be recycled in the view tag.
     * @param convertView
     * @param position
     * @return
     */
    protected abstract OptimizedExpandableAdapter<T>.ObjectHolder getHolder(View convertView,int position);

    protected abstract void setExpanded(View view,boolean isExpanded);

    protected abstract int getLayout(int position);
    protected abstract int getMainContent(int position);

    /**
     * Getters and Setters of children and groups.
     *
     */
    public T getItem(int position) {
        // Positions encode group * MAX_CHILD + (child + 1), with remainder 0 for the group row.
        // Example: 20003 gives remainder 3, which is the third child (list index 2) of group 2.
        int childIndex = position % MAX_CHILD;
        int groupIndex = (position-childIndex)/MAX_CHILD;
        // A group may hold at most MAX_CHILD - 1 children, otherwise its positions would spill
        // into the next group's range.
        return childIndex==0?items.get(groupIndex).groupItem:items.get(groupIndex).getChild(childIndex);
    }

    public T getItem(int groupindex,int childindex) {
        return getItem(getCombinedChildPosition(groupindex,childindex));
    }

    public void addSubItem(T item, int groupindex){
        items.get(groupindex).addChild(item);
    }
    public void addSubItem(T item, OptimizedGroup<T> group){
        group.addChild(item);
    }

    public void addGroupItem(T item){
        OptimizedGroup<T> gr = new OptimizedGroup<T>();
        gr.groupItem = item;
        items.add(gr);
    }
    public OptimizedGroup<T> addReturnGroupItem(T item){
        OptimizedGroup<T> gr = new OptimizedGroup<T>();
        gr.groupItem = item;
        items.add(gr);

        return gr;
    }

    @Override
    public T getChild(int groupPosition, int childPosition) {
        // Adds 1 to convert the 0-based list position into the 1-based index that
        // OptimizedGroup.getChild expects.
        return items.get(groupPosition).getChild(childPosition+1);
    }

    @Override
    public long getChildId(int groupsPosition, int childrenPosition) {
        return childrenPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        return getViewOptimize(getCombinedChildPosition(groupPosition, childPosition), convertView, parent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).countChild();
    }

    @Override
    public T getGroup(int groupPosition) {
        return items.get(groupPosition).groupItem;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // Group rows use remainder 0 in the encoded position, so getItem returns the group item
        // for them.
        View v = getViewOptimize(groupPosition*MAX_CHILD, convertView, parent);
        setExpanded(v,isExpanded);
        return v;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        // Mirrors getCombinedChildPosition, so group 1, child 0 gives 10001.
        return groupId * MAX_CHILD + (childId+1);
    }

    public int getCombinedChildPosition(int groupPosition, int childPosition) {
        return groupPosition * MAX_CHILD + (childPosition+1);
    }


    @Override
    public long getCombinedGroupId(long groupId) {
        // Mirrors the group row's encoded position, so group 1 gives 10000.
        return groupId * MAX_CHILD;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are derived purely from positions, so they remain stable only while items are not
        // inserted or removed in front of them.
        return true;
    }

    /**
     * Checks whether a child is selectable or not. In this implementation all the children are selectable (could be nice to have
     * at least one untouchable).
     *
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }





}
