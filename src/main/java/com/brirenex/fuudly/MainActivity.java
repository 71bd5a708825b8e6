/*
 * Main screen: a ViewPager with one page per entry of MainMenuObjects.menuElements, a row of tab
 * indicator views built from the same list, and an action-bar search with a suggestions overlay.
 * Tapping an indicator moves the pager, and onPageSelected moves the indicator highlight and sets
 * the action-bar title, so both stay in step by shared index. The adapter records live fragments
 * by position, and those records are used for the title lookup and for the scroll-up on tab 0.
 * Opening search shows the overlay over a blurred snapshot of the screen; typing more than three
 * characters requests tips and fills suggestionsAdapter; closing, losing focus or tapping the
 * backdrop hides it again.
 */
package com.brirenex.fuudly;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.cavagrande.L;
import com.brirenex.cavagrande.utils.BlurUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.activitys.SuperActivity;
import com.brirenex.fuudly.adapters.SearchEmptyAdapter;
import com.brirenex.fuudly.adapters.SearchSuggestionsAdapter;
import com.brirenex.fuudly.fragments.EventsFragment;
import com.brirenex.fuudly.fragments.HomeFragment;
import com.brirenex.fuudly.fragments.LessonsFragment;
import com.brirenex.fuudly.fragments.OtherFragment;
import com.brirenex.fuudly.fragments.RecipesFragment;
import com.brirenex.fuudly.fragments.StreamFragment;
import com.brirenex.fuudly.objects.MainMenuObjects;
import com.brirenex.fuudly.objects.MenuElement;
import com.brirenex.fuudly.objects.SearchElement;
import com.brirenex.fuudly.utils.FuudlyUtils;

public class MainActivity extends SuperActivity {

    /**
     * Overlay that holds the suggestions; its parent view is what gets captured and blurred behind
     * it.
     */
    View searchLayout;
    ListView suggestionsListView;
    ImageView blurredBackground;
    SearchView searchView;

    /**
     * Chooses each page's fragment by which MainMenuObjects constant sits at that position, so
     * page order follows menuElements.
     */
    static class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Position-to-fragment map for the pages created through getItem. Entries are set to null
         * when a page is destroyed and wiped on restoreState, so a lookup returns null for any
         * page not currently known.
         */
        public SparseArray<Fragment> fragments = new SparseArray<>();

        @Override
        public Fragment getItem(int position) {
            // Matching is by reference against the MainMenuObjects constants; an element that
            // equals none of them leaves f null, and that null is both stored and returned.
            MenuElement menu = MainMenuObjects.menuElements.get(position);
            Fragment f = null;

            if(menu == MainMenuObjects.home)
                f = HomeFragment.newInstance();
            if(menu == MainMenuObjects.eventi)
                f = EventsFragment.newInstance();
            if(menu == MainMenuObjects.feed)
                f = StreamFragment.newInstance();
            if(menu == MainMenuObjects.lezioni)
                f = LessonsFragment.newInstance();
            if(menu == MainMenuObjects.ricette)
                f = RecipesFragment.newInstance();
            if(menu == MainMenuObjects.altro)
                f = OtherFragment.newInstance();

            fragments.put(position, f);

            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Keeps the map in step with pages the base adapter has dropped; with the offscreen
            // limit of 1, only the current page and its neighbours stay recorded.
            fragments.put(position, null);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
            // Fragments brought back from saved state by the base class do not pass through
            // getItem, so they are not recorded; after this clear, lookups for them give null
            // until their pages are created again.
            fragments.clear();
        }

        @Override
        public int getCount() {
            // Same list and size as the indicator loop in onCreate, so an indicator's child index
            // equals its page position.
            return MainMenuObjects.menuElements.size();
        }
    }

    ViewPager pager;
    LinearLayout indicators;
    FragmentStatePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pager = (ViewPager) findViewById(R.id.viewPager);
        indicators = (LinearLayout) findViewById(R.id.viewPagerIndicator);
        searchLayout = findViewById(R.id.searchLayout);
        blurredBackground = (ImageView) searchLayout.findViewById(R.id.blurredBackground);
        suggestionsListView = (ListView) searchLayout.findViewById(R.id.searchSuggestions);
        // suggestionsAdapter is initialised where it is declared, and field initialisers run
        // before onCreate, so it is not null here.
        suggestionsListView.setAdapter(suggestionsAdapter);

        // Keeps one page on each side alive; pages further away are destroyed, which clears their
        // entries in fragments.
        pager.setOffscreenPageLimit(1);

        // Tapping the blurred backdrop ends search: it hides the overlay, iconifies the view and
        // collapses the action item through both the compat helper and the item itself.
        blurredBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchSuggestions();
                searchView.setIconified(true);
                MenuItemCompat.collapseActionView(searchItem);
                searchItem.collapseActionView();
            }
        });

        // One indicator per menu element, in list order, so indicator i belongs to page i.
        for(int i = 0; i < MainMenuObjects.menuElements.size(); i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.item_view_pager_indicator, indicators, false);
            ((TextView) v.findViewById(R.id.name)).setText(MainMenuObjects.menuElements.get(i).name);
            ((ImageView) v.findViewById(R.id.icon)).setImageResource(MainMenuObjects.menuElements.get(i).imgResource);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is looked up when the tap happens, from the view's index in the
                    // row, rather than taken from the loop variable.
                    int position = indicators.indexOfChild(v);

                    pager.setCurrentItem(position, true);

                    // Only the first tab gets this second behaviour, and only when its recorded
                    // fragment is a StreamFragment; the instanceof test also fails for null.
                    if(position == 0) {
                        Fragment f = ((ViewPagerAdapter)pagerAdapter).fragments.get(position);
                        if(f != null && f instanceof StreamFragment)
                            ((StreamFragment) f).scrollUp();
                    }
                }
            });
            indicators.addView(v);
        }

        // Created after the indicator loop; the click handlers only read pagerAdapter when a tap
        // happens, by which point it is set.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);

        // Only on first launch; after recreation the page comes from saved state. The tabs are
        // new views: the first is marked, and onPageSelected marks the restored page if another.
        if(savedInstanceState == null) {
            onMenuItemClick(MainMenuObjects.home);
        }
        indicators.getChildAt(0).setSelected(true);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Null when this page's fragment is not recorded, for example after restoreState
                // cleared the map.
                Fragment f = ((ViewPagerAdapter)pagerAdapter).fragments.get(position);

                try {
                    // A TitledFragment sets its own title; a fragment of another type throws
                    // ClassCastException and the title is set to null; a null f throws
                    // NullPointerException, which leaves the title unchanged.
                    getSupportActionBar().setTitle(((TitledFragment)f).getTitle());
                } catch (ClassCastException e) {
                    L.d(f.getClass().getSimpleName() + " don't implements TitledFragment");
                    getSupportActionBar().setTitle(null);
                } catch (NullPointerException e) {}

                // Exactly one indicator ends up selected: the one whose index equals the new
                // position.
                for(int i = 0; i < indicators.getChildCount(); i++)
                    indicators.getChildAt(i).setSelected(position == i);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_activity, menu);

        // searchItem and searchView are assigned here, and the backdrop click handler set up in
        // onCreate uses both.
        searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        }
        if (searchView != null) {
            // Assumes current activity is the searchable activity
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setQueryHint(getString(R.string.search_hint));

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchSuggestions();
                    // notifyMenu is hidden while search is open and shown again in onClose.
                    notifyMenu.setVisible(false);
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    hideSearchSuggestions();
                    notifyMenu.setVisible(true);
                    // Returning false lets SearchView go on with its own close handling.
                    return false;
                }
            });

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus closes the overlay in the same way as the close button does.
                    if(!hasFocus) {
                        hideSearchSuggestions();
                        searchView.setIconified(true);
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false lets SearchView handle submission itself through the
                    // searchable info set above.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {
                    // Empty text switches back to emptyAdapter; any other text switches to
                    // suggestionsAdapter, even below the length threshold, so short queries show
                    // whatever it held before.
                    if(query.isEmpty()) {
                        suggestionsListView.setAdapter(emptyAdapter);
                    } else {
                        suggestionsListView.setAdapter(suggestionsAdapter);
                    }

                    // Queries of length 3 or less stop here: "pas" sends no request, while "past"
                    // with length 4 does.
                    if(query.length() <= 3)
                        return false;

                    // The query is stored and the list refreshed before the response arrives; the
                    // results come in later through setSearchResult.
                    suggestionsAdapter.query = query;
                    suggestionsAdapter.notifyDataSetChanged();

                    // Results may come from cache or from the network, as CACHE_OR_WEB allows, and
                    // are handed to suggestionsAdapter.
                    API.searchTips(query)
                            .vai(NetUtils.Origin.CACHE_OR_WEB, new NetUtils.RequestListener<SearchElement>() {
                                @Override
                                public void onComplete(SearchElement object) {
                                    setSearchResult(object);
                                }
                            });

                    return false;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Draws the overlay's parent into an ARGB_8888 bitmap of its current size and blurs it. Any
     * Exception or Error thrown here, including OutOfMemoryError or a zero-sized view, is
     * swallowed, and the overlay is then shown without a blurred backdrop.
     */
    private void showSearchSuggestions() {
        try {
            View v = (View) searchLayout.getParent();
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            v.draw(canvas);
            startBlurBackground(b);
        } catch (Error | Exception e){}
        searchLayout.setVisibility(View.VISIBLE);
        // Search has just opened with empty text, so the empty-state adapter is shown first.
        suggestionsListView.setAdapter(emptyAdapter);
    }

    private void hideSearchSuggestions() {
        FuudlyUtils.animate((View)searchLayout.getParent());
        searchLayout.setVisibility(View.GONE);
        // Detaching the adapter leaves the hidden list with no rows.
        suggestionsListView.setAdapter(null);
    }

    SearchSuggestionsAdapter suggestionsAdapter = new SearchSuggestionsAdapter();
    SearchEmptyAdapter emptyAdapter = new SearchEmptyAdapter();

    private void setSearchResult(SearchElement searchElement) {
        suggestionsAdapter.setSearchElement(searchElement);
    }

    MenuItem searchItem;

    /**
     * Blurs a 16x downscaled copy of the given bitmap in the background and shows it
     * behind the search suggestions.
     */
    private void startBlurBackground(final Bitmap sentBitmap) {

        // While the blur runs, the backdrop is cleared, made transparent, hidden and sized to the
        // snapshot.
        blurredBackground.setImageBitmap(null);
        blurredBackground.setBackgroundColor(0x00000000);
        blurredBackground.setVisibility(View.GONE);
        blurredBackground.setLayoutParams(new FrameLayout.LayoutParams(sentBitmap.getWidth(), sentBitmap.getHeight()));
        blurredBackground.requestLayout();

        new AsyncTask<Void, Void, Void>() {

            Bitmap blurred;

            @Override
            protected Void doInBackground(Void... params) {

                // Integer division shrinks each side: a 1080x1920 snapshot becomes 67x120, so the
                // blur works on far fewer pixels.
                Bitmap scaled = Bitmap.createScaledBitmap(sentBitmap, sentBitmap.getWidth()/16, sentBitmap.getHeight()/16, false);

                try {
                    // If the blur throws, blurred stays null, and onPostExecute then leaves the
                    // backdrop hidden.
                    blurred = BlurUtils.CreateBlurredImage(MainActivity.this, scaled, 2);
                } catch(Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                FuudlyUtils.animate((View) blurredBackground.getParent());
                super.onPostExecute(aVoid);

                // The backdrop is shown, with a light gray background, only when the blur produced
                // a bitmap.
                if(blurred != null) {
                    blurredBackground.setVisibility(View.VISIBLE);
                    blurredBackground.setImageBitmap(blurred);
                    blurredBackground.setBackgroundColor(getResources().getColor(R.color.gray_light));
                }
            }
        }.execute();
    }

    /**
     * Pages implement this to supply the action-bar title used in onPageSelected; other pages get
     * a null title.
     */
    public interface TitledFragment {
        public String getTitle();
    }
}
