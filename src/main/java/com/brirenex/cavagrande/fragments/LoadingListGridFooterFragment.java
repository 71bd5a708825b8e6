/*
 * Binds the list-loading base class to a HeaderFooterGridView, which takes header and footer views
 * directly, as a ListView does. initList creates the view array and setMainList fills each slot
 * from the layout by getListID(i); it(i) then casts that slot for every adapter, header, footer
 * and scroll call. The footer state methods switch between a spinner and a status text, hiding the
 * spinner with INVISIBLE so the footer keeps the spinner's space.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;

import widgets.HeaderFooterGridView;

public class LoadingListGridFooterFragment<lT extends Element, aT extends OptimizedAdapter<?>> extends LoadingViewFragment<lT, aT> {
	protected ProgressBar footer_progress[];
	protected TextView footer_status[];
	private boolean pullWorks = true;

	protected void initList(int i) {
		// Sized to the count passed in; setMainList must fill each index before it(i) is used.
		mainList = new View[i];
	}

	protected void setMainList(ViewGroup p, int i) {
		mainList[i] = (View) p.findViewById(getListID(i));
	}

	public HeaderFooterGridView it(int i) {
		return (HeaderFooterGridView) mainList[i];
	}

	/**
	 * Unchanged from the base; enableView and disableView act on this view, not on the grid
	 * itself.
	 */
	protected View pa(int i) {
		return super.pa(i);
	}

	@Override
	protected void disableView(int i) {
		pa(i).setEnabled(false);
	}

	@Override
	protected void enableView(int i) {
		pa(i).setEnabled(true);
	}

	@Override
	protected void hideView(int i) {
		super.hideView(i);
	}

	@Override
	protected void showView(int i) {
		super.showView(i);
	}

	@Override
	protected int fstPos(int i) {
		return it(i).getFirstVisiblePosition();
	}

	@Override
	protected void setHeaderView(View v, int i) {
		it(i).addHeaderView(v);
	}

	@Override
	protected void setFooterView(View v, int i) {
		it(i).addFooterView(v);
	}

	@Override
	protected void setEmptySelector(Drawable d, int i) {
		it(i).setSelector(d);
	}

	@Override
	protected void setAdapter(aT h, int i) {
		it(i).setAdapter(h);
	}

	@Override
	protected void setOnScrollListener(AbsListView.OnScrollListener a, int i) {
		it(i).setOnScrollListener(a);
	}

	@Override
	protected int getExtraItemCount(int i) {
		// The grid's header count, used as the number of extra items ahead of the data.
		return it(i).getHeaderViewCount();
	}

	@Override
	protected int getFooter(int i) {
		return R.layout.footer_list;
	}

	/**
	 * Detaches every grid's adapter; restoreAdapter reattaches the adapter stored in adapt at the
	 * same index.
	 */
	protected void removeAdapter() {
		for (int i = 0; i < numList(); i++) {
			it(i).setAdapter(null);
		}
	}

	protected void restoreAdapter() {
		for (int i = 0; i < numList(); i++) {
			it(i).setAdapter(adapt.get(i));
		}
	}

	@Override
	protected void footer_init() {
		footer_status = new TextView[numList()];
		footer_progress = new ProgressBar[numList()];
	}

	@Override
	protected void footer_set(int i) {
		footer_progress[i] = (ProgressBar) footer[i]
				.findViewById(R.id.loading_list);
		footer_status[i] = (TextView) footer[i].findViewById(R.id.status_list);
		// Status text stays hidden until a state method gives it a message.
		footer_status[i].setVisibility(View.INVISIBLE);
	}

	@Override
	protected void footer_noConnection(int i) {
		// Skips the update until footer_set has found both views for this list.
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.INVISIBLE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kNoConnection));
		}
	}

	@Override
	protected void footer_loading(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.VISIBLE);
			footer_status[i].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void footer_noContent(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.INVISIBLE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kNoContent));
		}
	}

	@Override
	protected void footer_noMoreContent(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.INVISIBLE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kNoMoreContent));
		}
	}

	@Override
	protected void footer_error(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.INVISIBLE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kErrorContent));
		}
	}

	/**
	 * No footer change when a connection is made or data arrives.
	 */
	@Override
	protected void footer_connected(int i) {
	}

	@Override
	protected void footer_got(int i) {
	}
}
