/*
 * Binds the list-loading base class to ListView widgets: headers and footers are added as list
 * rows, pull to refresh calls refresh(), and a footer per list shows a spinner or a status
 * message. footer_init sizes the footer arrays, footer_set fills them from each inflated footer,
 * and the state methods switch between spinner and text. getScroll estimates the scrolled distance
 * from the row heights seen so far, because rows above the first visible one are not measured.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;

import java.util.Dictionary;
import java.util.Hashtable;

import widgets.LineSwipe;

public class LoadingListFragment<lT extends Element, aT extends OptimizedAdapter<?>> extends LoadingViewFragment<lT, aT> {
	private ProgressBar footer_progress[];
	private TextView footer_status[];
	private boolean pullWorks = true;
	/**
	 * One height map per list, created when the fragment is built, so numList() must already give
	 * the right count then; each map is filled lazily.
	 */
	private Dictionary<Integer, Integer> rowHeights[] = new Hashtable[numList()];
	protected final int SCROLL_VALUE = 10;

	@Override
	protected int fstPos(int i) {
		return it(i).getFirstVisiblePosition();
	}

	protected int getScroll(int i) {
		if (rowHeights[i] == null) {
			rowHeights[i] = new Hashtable();
		}
		// Result is the negated top of c0(i) plus every recorded height of rows above the first
		// visible one. Example: rows 0 and 1 recorded at 100 and 120, first visible row 2 with a
		// top of -30, gives 30 + 220 = 250. Rows never seen add nothing, so the estimate can fall
		// short until the list has been scrolled through.
		int top = -c0(i).getTop();
		// Records the current first visible row's height under its position, overwriting any
		// earlier value.
		rowHeights[i].put(fstPos(i), c0(i).getHeight());
		for (int row = 0; row < fstPos(i); row++) {
			if (rowHeights[i].get(row) != null) {
				top += rowHeights[i].get(row);
			}
		}
		return top;
	}

	public ListView it(int i) {
		return (ListView) super.it(i);
	}

	@Override
	protected void setUpdateTask(int i) {
		// Only a SwipeRefreshLayout or LineSwipe around the list gets a pull listener; any other
		// pa(i) is left without one.
		if (pa(i) instanceof SwipeRefreshLayout) {
			((SwipeRefreshLayout) pa(i)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refresh();
				}
			});
		} else {
			if (pa(i) instanceof LineSwipe) {
				((LineSwipe) pa(i)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						refresh();
					}
				});
			}
		}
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
		// Header rows count as extra items ahead of the data.
		return it(i).getHeaderViewsCount();
	}

	@Override
	protected int getFooter(int i) {
		return R.layout.footer_list;
	}

	/**
	 * Detaches every list's adapter; restoreAdapter puts back the one stored in adapt at the same
	 * index.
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
		footer_progress[i] = (ProgressBar) footer[i].findViewById(R.id.loading_list);
		footer_status[i] = (TextView) footer[i].findViewById(R.id.status_list);
		// Status text stays hidden until a state method gives it a message.
		footer_status[i].setVisibility(View.INVISIBLE);
	}

	@Override
	protected void footer_noConnection(int i) {
		// Skips the update if footer_set has not run for this list. The spinner is GONE here,
		// freeing its space for the text.
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.GONE);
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
			footer_progress[i].setVisibility(View.GONE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kNoContent));
		}
	}

	@Override
	protected void footer_noMoreContent(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.GONE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kNoMoreContent));
		}
	}

	@Override
	protected void footer_error(int i) {
		if (footer_progress[i] != null && footer_status[i] != null) {
			footer_progress[i].setVisibility(View.GONE);
			footer_status[i].setVisibility(View.VISIBLE);
			footer_status[i].setText(getString(R.string.kErrorContent));
		}
	}

	/**
	 * Connection and data arrival leave the footer as it is.
	 */
	@Override
	protected void footer_connected(int i) {
	}

	@Override
	protected void footer_got(int i) {
	}
}
