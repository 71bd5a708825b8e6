/*
 * Adapts the shared loading-list fragment to StaggeredGridView lists, whose header, footer,
 * selector and scroll methods match AbsListView, so most hooks pass straight to the grid at index
 * pos. The footer handling mirrors the RecyclerView variant: footer_init sizes the arrays,
 * footer_set fills one slot per inflated footer, and the state methods switch between the progress
 * bar and a status message. removeAdapter and restoreAdapter detach every grid's adapter and then
 * put back the one stored in adapt at the same index.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;

public class LoadingStaggeredGridFragment<T extends Element, A extends OptimizedAdapter<?>> extends LoadingViewFragment<T,A> {
    protected ProgressBar[] footer_progress;
    protected TextView[] footer_status;

    @Override
    public StaggeredGridView it(int pos) {
        // Throws ClassCastException if the list at pos is not a StaggeredGridView.
        return (StaggeredGridView)super.it(pos);
    }

    @Override
    protected int fstPos(int pos) {
        // The grid tracks its own first visible position, so no child-view lookup is needed as in
        // the RecyclerView variant.
        return it(pos).getFirstVisiblePosition();
    }

    @Override
    protected void setHeaderView(View header, int pos) {
        it(pos).addHeaderView(header);
    }

    @Override
    protected void setFooterView(View footer, int pos) {
        it(pos).addFooterView(footer);
    }

    @Override
    protected void setEmptySelector(Drawable drawable, int pos) {
        it(pos).setSelector(drawable);
    }

    @Override
    protected void setAdapter(A adapter, int pos) {
        it(pos).setAdapter(adapter);
    }

    @Override
    protected void setOnScrollListener(AbsListView.OnScrollListener scrollListener, int pos) {
        it(pos).setOnScrollListener(scrollListener);
    }

    @Override
    protected int getExtraItemCount(int pos) {
        // Reports the grid's header views as extra items; for example one added header makes this
        // return 1.
        return it(pos).getHeaderViewsCount();
    }

    @Override
    protected int getFooter(int pos) {
        return  R.layout.footer_list;
    }

    protected void removeAdapter(){
        for (int i = 0; i < numList(); i++) {
            // Setting null empties every grid while the adapters stay held in adapt, so
            // restoreAdapter can reattach them later.
            it(i).setAdapter(null);
        }
    }

    protected void restoreAdapter(){
        for (int i = 0; i < numList(); i++) {
            // Relies on adapt holding one adapter per list, in list order.
            it(i).setAdapter(adapt.get(i));
        }
    }

    @Override
    protected void footer_init() {
        // Entries stay null until footer_set fills them; the state methods check for that.
        footer_status = new TextView[numList()];
        footer_progress = new ProgressBar[numList()];
    }

    @Override
    protected void footer_set(int pos) {
        footer_progress[pos] = (ProgressBar) footer[pos].findViewById(R.id.loading_list);
        footer_status[pos]  = (TextView) footer[pos].findViewById(R.id.status_list);
        // The status text starts hidden, so only the progress bar shows until a message is set.
        footer_status[pos].setVisibility(View.INVISIBLE);
    }

    @Override
    protected void footer_noConnection(int pos) {
        // Skips lists whose footer views have not been looked up yet.
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            // INVISIBLE keeps the spinner's space in the layout, so the footer keeps its height
            // when it switches to a message.
            footer_progress[pos].setVisibility(View.INVISIBLE);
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
            footer_progress[pos].setVisibility(View.INVISIBLE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kNoContent));
        }
    }

    @Override
    protected void footer_noMoreContent(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.INVISIBLE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kNoMoreContent));
        }
    }

    @Override
    protected void footer_error(int pos) {
        if (footer_progress[pos]!=null && footer_status[pos]!=null) {
            footer_progress[pos].setVisibility(View.INVISIBLE);
            footer_status[pos].setVisibility(View.VISIBLE);
            footer_status[pos].setText(getString(R.string.kErrorContent));
        }
    }
}
