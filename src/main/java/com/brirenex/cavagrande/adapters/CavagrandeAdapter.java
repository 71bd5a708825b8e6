/*
 * Operations a filterable list adapter offers: adding to or clearing its full data, filtering by
 * text, and resetting row animations.
 */
package com.brirenex.cavagrande.adapters;

public interface CavagrandeAdapter<T> {
    void reanimate();
    void addUnfiltered(Object o);
    void clear();
    void clearUnfiltered();
    void notifyDataSetChanged();
    void doFilter(String search);
    void setOnFilterListener(OptimizedAdapter.OnFilterListener onfl);
    boolean filterMatch(CharSequence constraint, T element);
}
