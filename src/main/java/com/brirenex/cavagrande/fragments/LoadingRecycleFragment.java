/*
 * Adapts the shared loading-list fragment to RecyclerView lists, one per index pos from 0 to
 * numList() minus one, filling in the parent's per-list hooks. footer_init sizes the footer view
 * arrays and footer_set fills one slot from each inflated footer, so footer_init has to run first.
 * The footer state methods then switch between the progress bar and a status message. Default
 * layout managers are installed before the parent's onActivityCreated. One scroll listener is
 * attached to every list from onStart to onStop and forwards scroll positions to scrolled() for
 * the active list.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.RecycleAdapter;
import com.brirenex.cavagrande.objects.Element;

import java.util.ArrayList;

import widgets.HeaderFooterRecyclerView;

public class LoadingRecycleFragment<T extends Element, A extends RecycleAdapter> extends LoadingViewFragment<T,A>{
    private ProgressBar[] footer_progress;
    private TextView[] footer_status;

    @Override
    protected int fstPos(int pos) {
        // Takes the view at child index 0 of the layout manager, the first laid-out row, and asks
        // the RecyclerView for its adapter position, because RecyclerView has no
        // first-visible-position getter of its own.
        return it(pos).getChildAdapterPosition(it(pos).getLayoutManager().getChildAt(0));
    }

    @Override
    protected void footer_init() {
        // One slot per list; each entry stays null until footer_set fills it, which is why the
        // state methods below check for null.
        footer_status = new TextView[numList()];
        footer_progress = new ProgressBar[numList()];
    }

    protected void setLayoutManager(RecyclerView.LayoutManager layoutManager, int pos){
        it(pos).setLayoutManager(layoutManager);
    }

    @Override
    protected void footer_set(int pos) {
        footer_progress[pos] = (ProgressBar) footer[pos].findViewById(R.id.loading_list);
        footer_status[pos]  = (TextView) footer[pos].findViewById(R.id.status_list);
        // The status text starts hidden, so only the progress bar shows until a state method sets
        // a message.
        footer_status[pos].setVisibility(View.INVISIBLE);
    }

    @Override
    protected void footer_noConnection(int pos) {
        // Skips the update for a list whose footer views have not been looked up yet.
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            // GONE takes the spinner out of the layout so the status text takes its place; the
            // staggered-grid variant uses INVISIBLE instead.
            footer_progress[pos].setVisibility(View.GONE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kNoConnection));
        }
    }

    @Override
    protected void footer_connected(int pos) {

    }

    @Override
    protected void footer_loading(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void footer_got(int pos) {
    }

    @Override
    protected void footer_noContent(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.GONE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kNoContent));
        }
    }

    @Override
    protected void footer_noMoreContent(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.GONE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kNoMoreContent));
        }
    }

    @Override
    protected void footer_error(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.GONE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kErrorContent));
        }
    }

    @Override
    protected void setHeaderView(View view, int pos) {
        // A header is attached only when the list is a HeaderFooterRecyclerView; on a plain
        // RecyclerView the view is dropped without error.
        if (it(pos) instanceof HeaderFooterRecyclerView){
            ((HeaderFooterRecyclerView)it(pos)).addHeader(view);
        }
    }

    @Override
    protected void setFooterView(View view, int pos) {
        if (it(pos) instanceof HeaderFooterRecyclerView){
            ((HeaderFooterRecyclerView)it(pos)).addFooter(view);
        }
    }

    @Override
    protected void setAdapter(A adapter, int pos) {
        it(pos).setAdapter(adapter);
    }

    @Override
    protected void setOnScrollListener(AbsListView.OnScrollListener scrollListener, int pos) {
        //nothing here already exist the the scrollListener
    }

    @Override
    protected void setEmptySelector(Drawable drawable, int pos) {
        //not available in the RecycleView
    }

    @Override
    public RecyclerView it(int pos) {
        // Throws ClassCastException if the view stored at pos is not a RecyclerView.
        return (RecyclerView) mainList[pos];
    }

    @Override
    protected int getFooter(int pos) {
        return  R.layout.footer_list;
    }

    /**
     * Default manager is a vertical, non-reversed linear layout; a subclass can override this per
     * pos to lay out a list differently.
     */
    protected RecyclerView.LayoutManager getLayoutManager(int pos){
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Override
    protected A getAdapt(ArrayList<T> elements) {
        // Unchecked cast of the parent's adapter to A; a mismatch only fails where the result is
        // used as A.
        return (A) super.getAdapt(elements);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Installs the default manager only where none is set yet, so a manager already given
        // through setLayoutManager is kept, and does it before super.onActivityCreated so every
        // list has a manager before the parent's setup continues.
        for (int i = 0; i < numList(); i++) {
            if (it(i).getLayoutManager() == null){
                it(i).setLayoutManager(getLayoutManager(i));
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        for (int i = 0; i < numList(); i++) {
            // The same listener instance is added to each list and removed in onStop, so a stop
            // and restart does not register it twice.
            it(i).addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (int i = 0; i < numList(); i++) {
            it(i).removeOnScrollListener(scrollListener);
        }
    }

    RecyclerView.OnScrollListener scrollListener= new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Example: with adapter rows 10 to 14 on screen and 50 adapter items, this passes 10,
            // 5 and 50 to scrolled.
            int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
            int visibleItemCount = recyclerView.getChildCount();
            int totalItemCount = recyclerView.getAdapter().getItemCount();

            // Reports the position of activeList() rather than the list that fired the event, and
            // passes null where the parent takes an AbsListView.
            scrolled(activeList(), null,  firstVisibleItem,  visibleItemCount,  totalItemCount);
        }
    };
}
