/*
 * Keeps a list of Element items for a RecyclerView and can narrow it to a filtered copy by a text
 * constraint. While a filter is active, filteredList holds the matches and getItem and
 * getItemCount read from it instead of list. Each add or remove on list re-runs the stored filter
 * so the copy stays current. doFilter with null or empty text drops the copy and goes back to the
 * full list.
 */
package com.brirenex.cavagrande.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brirenex.cavagrande.objects.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class RecycleAdapter<T extends Element> extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> implements CavagrandeAdapter<T>{

    /**
     * Every item regardless of filter; getList returns this list itself.
     */
    List<T> list;
    /**
     * Null means no filter is active; otherwise it holds the items of list that matched filter.
     */
    List<T> filteredList;
    String filter;

    public RecycleAdapter(List<T> list){
        this.list = list;
    }

    public RecycleAdapter(){
        this.list = new ArrayList<T>();
    }

    public void addAll(Collection<T> st ){
        list.addAll(st);
        refreshFilterList();
    }

    /**
     * Re-runs only while a filter is active, so changes made with no filter cause no notification
     * here.
     */
    private void refreshFilterList() {
        if (filteredList != null)
            doFilter(filter);
    }

    public void add( T st ){
        list.add(st);
        refreshFilterList();
    }

    public void add( int index, T st ){
        list.add(index, st);
        refreshFilterList();
    }

    public void removeAll( Collection<T> st ){
        list.removeAll(st);
        refreshFilterList();
    }

    public void remove( T st ){
        list.remove(st);
        refreshFilterList();
    }

    public T getItem(int pos){
        return (filteredList!=null?filteredList:list).get(pos);
    }

    public List<T> getList(){
        return list;
    }

    @Override
    public int getItemCount() {
        return (filteredList!=null?filteredList:list).size();
    }

    @Override
    public void clearUnfiltered() {

    }

    @Override
    public void clear() {
        list.clear();
        if (filteredList != null)
            filteredList.clear();
    }

    @Override
    public boolean filterMatch(CharSequence constraint, T item) {
        // Case-insensitive substring test on toString: constraint "ab" matches an item whose text
        // is "Cabin".
        return (item.toString().toLowerCase().contains(constraint.toString().toLowerCase()));
    }

    @Override
    public void addUnfiltered(Object item) {

    }

    @Override
    public void reanimate() {

    }

    @Override
    public void doFilter(String constr) {
        if(constr==null || constr.length()==0)clearFilter();
        else {
            filter = constr;
            filteredList = new ArrayList<T>();
            for (int i=0; i<list.size();i++){
                T p = list.get(i);
                if (filterMatch(constr,p))
                    filteredList.add(p);
            }
            notifyDataSetChanged();
        }
    }

    public void clearFilter() {
        filteredList = null;
        notifyDataSetChanged();
    }

    @Override
    public void setOnFilterListener(OptimizedAdapter.OnFilterListener o) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        public ViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
