package com.brirenex.cavagrande;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import widgets.HackyViewPager;

/**
 * Full screen image gallery activity.
 *
 * To customize the {@link android.support.v7.app.ActionBar} style, or to
 * add any other views on top of the pager (like buttons or an info box for example),
 * extend the {@link ImageViewActivity.Extender} class and set it through
 * {@link #setExtender(Extender)}. <br>
 *
 * Set Images to the gallery through the {@link #EXTRA_URLS} extra which should contain
 * a String array (String[]) with the images' urls, and optionally start from a specific position
 * with the {@link #EXTRA_IMAGE} extra which contains an integer with the page number.
 *
 * If the array of urls is null or of size 0 (empty) the activity navigates up to its parent. <br>
 *
 * Images are loaded with the Universal Image Loader into zoomable {@code PhotoView}s;
 * swiping between pages is disabled while an image is zoomed.
 */
public class ImageViewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * When implementing a new activity, set images to the gallery
     * through this extra, which should contain A String array (String[])
     * with the images' urls
     */
    public static final String EXTRA_URLS = "extra_urls";

    /**
     * When implementing a new activity, use this extra to start
     * from a specific position in the Gallery (the page number)
     */
    public static final String EXTRA_IMAGE = "extra_image";

    /**
     * Process-wide hook shared by every instance; it outlives any single activity, so whatever is
     * set here applies to all later galleries until replaced.
     */
    static Extender extender;
    HackyViewPager mViewPager;

    public static void setExtender(Extender e) {
        extender = e;
    }

    /**
     * Lazily falls back to the default Extender, so callers never receive null even if setExtender
     * was never called or was passed null.
     */
    public static Extender getExtender() {
        if (extender == null) {
            extender = new Extender();
        }
        return extender;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String urls[] = getIntent().getStringArrayExtra(EXTRA_URLS);
        // A missing or empty url array leaves nothing to page through, so the activity leaves
        // right away instead of building an empty pager.
        if (urls == null) {
            NavUtils.navigateUpFromSameTask(this);
            return;
        }
        if (urls.length < 1) {
            NavUtils.navigateUpFromSameTask(this);
            return;
        }

        mViewPager = new HackyViewPager(this);
        mViewPager.setBackgroundColor(Color.TRANSPARENT);
        // The Extender may wrap the pager in a larger layout; the pager is created first so it can
        // be embedded before the content view is set.
        setContentView(ImageViewActivity.getExtender().getContentView(this, mViewPager));
        // Zoom state toggles paging: while an image is wider than the screen, horizontal drags
        // must pan the image rather than switch pages.
        mViewPager.setAdapter(new SamplePagerAdapter(urls, new OnZoomedListener() {
            @Override
            public void onZoomStateChanged(boolean zoomed) {
                if (zoomed)
                    mViewPager.setSwipeable(false);
                else
                    mViewPager.setSwipeable(true);
            }
        }));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // -1 means "no start page"; the same value is then passed to the Extender as the position,
        // matching its documented contract.
        int extra = getIntent().getIntExtra(EXTRA_IMAGE, -1);
        if (extra != -1) mViewPager.setCurrentItem(extra);

        // Runs last so the Extender sees the final content view and current item, as its
        // documentation promises.
        ImageViewActivity.getExtender().onCreate(this, urls, extra);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button just finishes, returning to whatever started the gallery rather than
        // rebuilding a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @TargetApi(11)
    public void onClick(View view) {
        // Toggles between low-profile and visible system UI on each click; requires API 11 for
        // these flags.
        if ((mViewPager.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        else
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    public static class Extender {
        /**
         * Method called at the end of {@code ImageViewActivity#onCreate}, after setContentView()
         * @param a The {@code ImageViewActivity} instance which called this method
         * @param urls The previously loaded array of urls
         * @param position The current position on the gallery, if any, otherwise it should be -1
         */
        public void onCreate(ImageViewActivity a, String[] urls, int position) {
            // Without an action bar (e.g. a no-action-bar theme) nothing is styled.
            if (a.getSupportActionBar() != null) {
                a.getSupportActionBar().setTitle("");
                a.getSupportActionBar().setHomeButtonEnabled(true);
                Drawable background;
                // The theme-aware getDrawable overload exists only from API 21; older devices use
                // the deprecated one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    background = a.getResources().getDrawable(R.drawable.fading_background, a.getTheme());
                else
                    background = a.getResources().getDrawable(R.drawable.fading_background);
                a.getSupportActionBar().setBackgroundDrawable(background);
                a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                a.getSupportActionBar().setElevation(0);
            }
        }

        /**
         * Whether to return a custom view instead of the {@code HackyViewPager}
         * @param a The {@code ImageViewActivity} instance which called this method
         * @param pager The generated {@code HackyViewPager} pager to use if needed, retrieved
         *              by the {@code ImageViewActivity#onCreate} call
         * @return The content view to be set through {@code setContentView}
         */
        public View getContentView(ImageViewActivity a, HackyViewPager pager) {
            return pager;
        }

        /**
         * Allows inflating a different view than the current one and include
         * the {@code v} one in it
         *
         * @param v The current inflated view, to be included into the returned one
         *          if you wish
         * @param url The current url the view is instantiating
         * @param position The current position in the gallery
         * @return The main view you want to inflate instead of the default one
         */
        public View instantiateItem(View v, String url, int position) {
            return v;
        }
    }

    static class SamplePagerAdapter extends PagerAdapter {

        private final String[] urls;
        private final OnZoomedListener zoomedListener;

        public SamplePagerAdapter(String[] urls, OnZoomedListener z) {
            this.urls = urls;
            this.zoomedListener = z;
        }

        @Override
        public int getCount() {
            return urls.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // An image is treated as zoomed once its displayed rect is wider than the
                    // screen width in pixels.
                    if (rect.width() > Cavagrande.getContext().getResources().getDisplayMetrics().widthPixels)
                        zoomedListener.onZoomStateChanged(true);
                    else
                        zoomedListener.onZoomStateChanged(false);
                }
            });

            // Universal Image Loader loads into the PhotoView through this wrapper, cancelling or
            // reusing work when the view is recycled.
            ImageViewAware aware = new ImageViewAware(photoView, false);
            ImageLoader.getInstance().displayImage(urls[position], aware);

            // The Extender may return a wrapper; whatever it returns is what gets added and later
            // removed, so isViewFromObject compares against that same object.
            View v = getExtender().instantiateItem(photoView, urls[position], position);

            // Add the (possibly wrapped) view to the ViewPager and return it
            container.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public interface OnZoomedListener {
        /**
         * Fired every time the {@code ImageView} inside the pager gets zoomed
         * @param zoomed Whether it is zoomed or not
         */
        void onZoomStateChanged(boolean zoomed);
    }

}
