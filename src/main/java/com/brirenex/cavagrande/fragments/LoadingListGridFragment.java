/*
 * Binds the list-loading base class to plain GridView widgets, which cannot hold header or footer
 * rows. Headers are added to the fragment's root view instead, and each footer is laid over the
 * bottom of the grid's container and slid in or out with an animation. show_footer tracks each
 * footer's state in isShowing so repeated requests do nothing, and extraListReturn slides the
 * footer away once a full page of items has arrived. footer_init must run before the state
 * methods, which use its arrays without null checks.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.Utils;

import java.util.Arrays;

public class LoadingListGridFragment<lT extends Element, aT extends OptimizedAdapter<?>> extends LoadingViewFragment<lT, aT> {
	protected ProgressBar footer_progress[];
	protected TextView footer_status[];
	private boolean pullWorks = true;
	/**
	 * Per-list footer state: null until first shown or hidden, then true or false for the last
	 * requested state.
	 */
	Boolean[] isShowing;

	@Override
	protected lT[] extraListReturn(int i,lT[] p, boolean u) {
		super.extraListReturn(i,p, u);
		// A page of at least itemsN[i] items hides the footer; a shorter page leaves it as it is.
		if (p != null && p.length >= itemsN[i]) {

			show_footer(false, i);
		}
		return p;
	}

	protected void initList(int i) {
		mainList = new View[i];
	}

	protected void setMainList(ViewGroup p, int i) {
		mainList[i] = (View) p.findViewById(getListID(i));
	}

	public GridView it(int i) {
		return (GridView) mainList[i];
	}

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
		// Kept in header[i] and added to the root view, so it sits outside the grid's scrolling
		// content.
		header[i]=v;
		((ViewGroup)getView()).addView(v);
	}
	
	

	@Override
	public void onResume() {
		super.onResume();
		// Footers start hidden, and clearing isShowing makes the next show_footer call animate
		// whatever state it asks for.
		for (View v:footer)v.setVisibility(View.INVISIBLE);
		Arrays.fill(isShowing, null);
	}

	private int footerHeight;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Default footer height of 40 dp, set before the base setup runs so any footer added
		// during that call uses this value.
		footerHeight = (int) Utils.convertDpToPixel(40, getActivity());
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Only footers added after this call use the new height, since setFooterView reads it when
	 * adding.
	 */
	public void setFooterHeight(int footerHeight) {
		this.footerHeight = footerHeight;
	}

	@Override
	protected void setFooterView(View v, int i) {
		footer[i] = v;
		// The footer goes into the parent of pa(i) at full width, pinned to the bottom for a
		// RelativeLayout or FrameLayout parent; any other parent type keeps its default placement.
		ViewGroup p = (ViewGroup) pa(i).getParent();
		p.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, footerHeight);
		if (p instanceof RelativeLayout) {
			((RelativeLayout.LayoutParams) (v.getLayoutParams()))
					.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		} else if (p instanceof FrameLayout) {
			((FrameLayout.LayoutParams) (v.getLayoutParams()))
					.gravity = Gravity.BOTTOM;
		}
		v.requestLayout();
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
	protected int getFooter(int i) {
		return R.layout.footer_list;
	}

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
		isShowing = new Boolean[numList()];
	}

	@Override
	protected void footer_set(int i) {
		footer_progress[i] = (ProgressBar) footer[i]
				.findViewById(R.id.loading_list);
		footer_status[i] = (TextView) footer[i].findViewById(R.id.status_list);
		footer_status[i].setVisibility(View.INVISIBLE);
	}

	@Override
	protected void footer_noConnection(int i) {
		// No null checks here, so footer_set must have run for this list. The spinner is only made
		// INVISIBLE for a lost connection, but GONE for the other text states.
		footer_progress[i].setVisibility(View.INVISIBLE);
		footer_status[i].setVisibility(View.VISIBLE);
		footer_status[i].setText(getString(R.string.kNoConnection));
		show_footer(true, i);
	}

	@Override
	protected void footer_loading(int i) {
		footer_progress[i].setVisibility(View.VISIBLE);
		footer_status[i].setVisibility(View.INVISIBLE);
		show_footer(true, i);
	}

	@Override
	protected void footer_noContent(int i) {
		footer_progress[i].setVisibility(View.GONE);
		footer_status[i].setVisibility(View.VISIBLE);
		footer_status[i].setText(getString(R.string.kNoContent));
		show_footer(true, i);
	}

	@Override
	protected void footer_noMoreContent(int i) {
		footer_progress[i].setVisibility(View.GONE);
		footer_status[i].setVisibility(View.VISIBLE);
		footer_status[i].setText(getString(R.string.kNoMoreContent));
		show_footer(true, i);
	}

	@Override
	protected void footer_error(int i) {
		footer_progress[i].setVisibility(View.GONE);
		footer_status[i].setVisibility(View.VISIBLE);
		footer_status[i].setText(getString(R.string.kErrorContent));
		show_footer(true, i);
	}

	protected void show_footer(boolean b,int i) {
		// Returns early when the footer is already in the requested state, so no animation
		// restarts.
		if (isShowing[i] != null&&isShowing[i] == b){
			return;}
		isShowing[i] = b;
		TranslateAnimation a;
		// Showing makes the footer visible and slides it up from one footer height below; hiding
		// slides it down by its height. Example: a 120 pixel footer moves from offset 120 to 0
		// when shown. Fill-after keeps it at the end offset, so a hidden footer stays VISIBLE but
		// shifted down by its height.
		if (b) {
			footer[i].setVisibility(View.VISIBLE);
			a = new TranslateAnimation(0f, 0f, footer[i].getHeight(), 0f);
		} else {
			a = new TranslateAnimation(0f, 0f, 0f, footer[i].getHeight());
		}
		a.setFillAfter(true);
		// Each slide takes 500 ms.
		a.setDuration(500);
		footer[i].startAnimation(a);
	}

	@Override
	protected void footer_connected(int i) {
	}

	@Override
	protected void footer_got(int i) {
	}
}
