/*
 * Shows a swipeable header of images above a scrolling list and shrinks that header as the list
 * scrolls. onViewCreated finds the list and listens for its scrolls; onActivityCreated then reads
 * the header heights, finds the pager widgets and takes the list's parent as the pull-to-refresh
 * layout, so li must already be set by then. Each scroll change narrows the pager container, moves
 * the refresh indicator up by the same amount and fades in a blurred copy of the current image.
 * HeaderAdapter loads each page's image, starts a background blur and keeps per-position image
 * views that the scroll handler reads.
 */
package com.brirenex.cavagrande.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.BlurUtils;
import com.brirenex.cavagrande.utils.ImageUtils;

import widgets.CirclePageIndicator;
import widgets.LineSwipe;

public class ImageHeadedFragment extends BaseFragment implements
		ViewTreeObserver.OnScrollChangedListener {

	FrameLayout pager_container;
	ViewPager pager;
	CirclePageIndicator indicator;
	LineSwipe sr;
	ViewGroup li;
	/**
	 * Full header height in pixels; the container height and the refresh indicator offset both
	 * start from this value.
	 */
	int diffH;
	/**
	 * Largest scroll the header follows; scrolling further leaves the header at diffH - minH and
	 * the blur fully opaque.
	 */
	int minH;

	protected int getListID() {
		return R.id.view;
	}

	public ViewGroup it() {
		return li;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		diffH = (int) getResources().getDimension(R.dimen.height_head_item);
		minH = (int) getResources().getDimension(
				R.dimen.height_head_item_stretch);
		pager = (ViewPager) app.findViewById(R.id.pager);
		pager_container = (FrameLayout) app.findViewById(R.id.pager_container);
		indicator = (CirclePageIndicator) app.findViewById(R.id.indicator);
		// The list's parent must be a LineSwipe; a pull there runs DoHead and then extraUpdate.
		sr = (LineSwipe) li.getParent();
		sr.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				DoHead();
				extraUpdate();
			}
		});
		sr.setProgressBarTop(diffH);
		// Starts with an empty adapter so the pager has one before any content arrives, with an
		// offscreen limit of 1.
		HeaderAdapter hA = new HeaderAdapter(new String[] {}, "");
		setContent(hA, 1);
	}

	public void onViewCreated(View v, @Nullable Bundle b) {
		super.onViewCreated(v, b);
		li = (ViewGroup) app.findViewById(getListID());
		li.getViewTreeObserver().addOnScrollChangedListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		li.getViewTreeObserver().removeOnScrollChangedListener(this);
	}

	private float getScrollY() {
		return Math.min(minH, li.getScrollY());
	}

	/**
	 * Fraction of the shrink done, capped at 1. For example, with minH 80, a scroll of 60 gives
	 * 60 / 80 = 0.75, and a full shrink gives 1.
	 */
	private float getBlurredAlpha() {
		return Math.min(1f, getScrollY() / minH);
	}

	@Override
	public void onScrollChanged() {
		// Any exception in this chain is ignored, for example when the current page has no blurred
		// view registered yet. Example with diffH 200 and minH 80: a scroll of 50 gives a 150
		// pixel header and alpha 0.625; a scroll of 120 is clamped to 80, giving 120 pixels and
		// alpha 1.
		try {
			// Subclasses receive the raw, unclamped scroll value.
			scrolled(li, li.getScrollY());
			int scroll = (int) getScrollY();
			sr.setProgressBarTop(diffH - scroll);
			((HeaderAdapter) pager.getAdapter()).mBlurredImage.get(
					pager.getCurrentItem()).setAlpha(getBlurredAlpha());
			FrameLayout f = (FrameLayout) app.findViewById(R.id.pager_container);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) f.getLayoutParams();
			param.height = diffH - scroll;
			f.requestLayout();
		} catch (Exception e) {
		}
	}

	protected void scrolled(ViewGroup it, int y) {

	}

	@Override
	public void onResume() {
		// Reapplies the header size and blur for the current scroll before the fragment resumes.
		onScrollChanged();
		super.onResume();
	}

	public void setContent(HeaderAdapter adapter, int size) {
		pager.setAdapter(adapter);
		pager.setOffscreenPageLimit(size);
	}

	/**
	 * Blurs a loaded image off the main thread with radius 25 and puts the result in the given
	 * view; a failed blur returns null and leaves the view unchanged.
	 */
	class BlurringTask extends AsyncTask<NamedBitmap, Void, Bitmap> {
		final ImageView mbi;

		public BlurringTask(ImageView mbi) {
			this.mbi = mbi;
		}

		@Override
		protected Bitmap doInBackground(NamedBitmap... params) {
			try {
				return BlurUtils.CreateBlurredImage(getContext(),
						params[0].bitmap, 25);
			} catch (Exception e) {
				return null;
			}
		}

		protected void onPostExecute(Bitmap result) {
			if (mbi != null && result != null) {
				mbi.setImageBitmap(result);
			}
		}
	}

	public class HeaderAdapter extends PagerAdapter {
		final String[] objs;

		public HeaderAdapter(String[] list, String prefix) {
			// Each entry becomes prefix plus entry; the click handler passes these full strings to
			// the image viewer.
			String[] objs = new String[list.length];
			for (int i = 0; i < list.length; i++) {
				objs[i] = prefix + list[i];
			}
			this.objs = objs;
			mBlurredImage = new SparseArray<ImageView>();
			mNormalImage = new SparseArray<ImageView>();

		}

		public SparseArray<ImageView> mBlurredImage;
		public SparseArray<ImageView> mNormalImage;

		@Override
		public int getCount() {
			return objs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container,
				final int position) {
			final String url = objs[position];

			final View v = app.getLayoutInflater().inflate(
							R.layout.pager_blurrable_image, null);
			final ImageView imageView = (ImageView) v
					.findViewById(R.id.normal_image);
			final ImageView blurredImage = (ImageView) v
					.findViewById(R.id.blurred_image);
			// Registered by position so onScrollChanged can fade the current page's blurred view;
			// destroyItem removes both entries again.
			mNormalImage.put(position, imageView);
			mBlurredImage.put(position, blurredImage);
			// The blur starts hidden so an unscrolled header shows only the sharp image.
			blurredImage.setAlpha(0f);
			final ImageViewAware iwa = new ImageViewAware(imageView, true);
			container.addView(v);
			ImageLoader il = ImageLoader.getInstance();
			// Cancels any earlier load bound to this view before starting a new one.
			il.cancelDisplayTask(iwa);
			il.displayImage(url, iwa, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(final String imageUri,
						final View view, final Bitmap loadedImage) {
					((ImageView) view).setImageBitmap(loadedImage);
					// The blur starts only after the sharp image arrives, so a failed load leaves
					// the blurred layer empty.
					new BlurringTask(blurredImage).execute(new NamedBitmap(url + "_blur",
							loadedImage));
				}
			});
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ImageUtils.openImageViewer(Cavagrande.getContext(),objs, position, view);
				}

			});
			return v;
		}

		@Override
		public void destroyItem(final ViewGroup container,
				final int position, final Object object) {
			mNormalImage.remove(position);
			mBlurredImage.remove(position);
			container.removeView((View) object);
		}
	}

	static class NamedBitmap {
		final String name;
		final Bitmap bitmap;

		public NamedBitmap(String name, Bitmap bitmap) {
			this.name = name;
			this.bitmap = bitmap;
		}
	}

	@Deprecated
	public void setMode(int mode) {
	}

	/**
	 * Binds the page indicator to the pager and stops the refresh spinner once header content is
	 * in.
	 */
	protected void headPost(Object head) {
		indicator.setViewPager(pager);
		sr.setRefreshing(false);
	}

	protected void extraUpdate() {

	}

	public String fragmentTitle() {
		return "";
	}

}
