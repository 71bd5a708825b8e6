/*
 * Drives each list's footer as a manual pager built from a button, a progress bar and a status
 * text, so more items load only when the button is clicked. The footer hooks switch between a
 * disabled loading state, an enabled load-more or retry state, and a hidden button once no further
 * content exists. footer_init sizes the per-list arrays and footer_set fills one slot of them, so
 * footer_init must run before footer_set for any index.
 */
package com.brirenex.cavagrande.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;

public class ManualListFragment<lT extends Element, aT extends OptimizedAdapter<?>> extends LoadingListFragment<lT, aT>{

    //Fields
    private LinearLayout[] footer_button;
    private ProgressBar[] footer_progress;
    private TextView[] footer_status;



    /**Specifies the layout id for the footer of the current listview.
     * *
     * @return The footer layout id.
     *
     */
    @Override
    protected int getFooter(int index) {
        return R.layout.footer_manual_list;
    }

    @Override
    protected void footer_init() {
        setLoadMode(LOAD_MODE_MANUAL);
        // Each array holds one view per list, indexed by the same list number as the footer array.
        footer_status = new TextView[numList()];
        footer_progress = new ProgressBar[numList()];
        footer_button = new LinearLayout[numList()];
    }

    @Override
    protected void footer_set(int index) {
        footer_progress[index] = footer[index].findViewById(R.id.loading_list);
        footer_status[index] = footer[index].findViewById(R.id.status_list);
        footer_button[index] = footer[index].findViewById(R.id.load_btn);
        // Starts disabled so a click cannot fire before the first page arrives; footer_got enables
        // it.
        footer_button[index].setEnabled(false);
        footer_button[index].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown only while a next page or a retry is due, so a stop left by an error goes.
                stop[index] = false;
                loadContent();
            }
        });
    }

    protected int loadMoreString(int index) {
        return R.string.kLoadMore;
    }

    @Override
    protected void footer_got(int index) {
        footer_button[index].setEnabled(true);
        footer_progress[index].setVisibility(View.GONE);
        footer_status[index].setText(getString(loadMoreString(index)));
    }

    @Override
    protected void footer_loading(int index) {
        footer_button[index].setVisibility(View.VISIBLE);
        footer_progress[index].setVisibility(View.VISIBLE);
        footer_status[index].setText(getString(R.string.kLoading));
        // Disabled while a request runs, so the button cannot start a second load of the same
        // page.
        footer_button[index].setEnabled(false);
    }

    @Override
    protected void footer_noContent(int index) {
        // Hiding the button, not just disabling it, removes the pager when the list is empty;
        // footer_loading makes it visible again.
        footer_button[index].setVisibility(View.GONE);
    }

    @Override
    protected void footer_noMoreContent(int index) {
        // Same hiding as for no content, here once the last page has been shown.
        footer_button[index].setVisibility(View.GONE);
    }

    @Override
    protected void footer_error(int index) {
        // Clears the spinner and re-enables the button so a click can retry the failed page.
        footer_progress[index].setVisibility(View.GONE);
        footer_button[index].setEnabled(true);
        footer_status[index].setText(getString(R.string.kRetryForError));
    }

    @Override
    protected void footer_noConnection(int index) {
        // The status tells the user to retry once the connection returns, so the button is
        // enabled for that retry.
        footer_progress[index].setVisibility(View.GONE);
        footer_button[index].setEnabled(true);
        footer_status[index].setText(getString(R.string.kRetryForConnection));
    }

    @Override
    protected void footer_connected(int index) {}
}
