/*
 * Shows two tabs of ElementsListFragment lists, one with the favourites and one with the
 * purchases, each paging through its own API call. onCreate builds a BookTabsFragment with both
 * tabs and passes the requested start tab as an index in its arguments. Once its view exists,
 * BookTabsFragment reads that index, removes it and switches the tab host to it. Both steps are
 * skipped after recreation, so the restored selection is kept.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.TabHostFragment;
import com.brirenex.cavagrande.objects.TabElement;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.StreamElement;

/**
 * The user's FuudlyBook: favourite contents in one tab, bought lessons and events in the other.
 * It opens on the tab it is given (TAB_FAVOURITES or TAB_BROUGHT), the first one otherwise.
 */
public class FuudlyBookActivity extends SuperActivity {

    /**
     * Intent extra key for the tab name; the same key is reused for the int index in the fragment
     * arguments.
     */
    public static final String TAB = "tab";
    public static final String TAB_FAVOURITES = "tab_favourites";
    public static final String TAB_BROUGHT = "tab_brought";

    public static void startActivity(Context context, String tab) {
        Intent intent = new Intent(context, FuudlyBookActivity.class);
        intent.putExtra(TAB, tab);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_fuudly_book);

        // After recreation the tab host restores its tabs and selection itself.
        if (savedInstanceState == null) {
            BookTabsFragment tabs = new BookTabsFragment();
            tabs.setTabs(new TabElement[]{
                    new TabElement(getString(R.string.screens_book_favourites), FavouritesFragment.class, null),
                    new TabElement(getString(R.string.screens_book_brought), BroughtFragment.class, null)
            });
            Bundle args = new Bundle();
            // Only TAB_BROUGHT maps to index 1; TAB_FAVOURITES, null or any other string maps to
            // index 0.
            args.putInt(TAB, TAB_BROUGHT.equals(getIntent().getStringExtra(TAB)) ? 1 : 0);
            tabs.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, tabs)
                    .commit();
        }
    }

    /**
     * The tab host selects its first tab; this one then moves, once, to the tab asked for.
     */
    public static class BookTabsFragment extends TabHostFragment {

        /**
         * Fragments need a public no-argument constructor so the system can recreate them; the
         * other two list fragments follow the same rule.
         */
        public BookTabsFragment() {}

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (savedInstanceState != null || getArguments() == null) {
                return;
            }
            int tab = getArguments().getInt(TAB);
            // Removing the index means it is applied only once, even if the view is created again
            // later from the same arguments.
            getArguments().remove(TAB);
            ViewGroup radioGroup = (ViewGroup) view.findViewById(com.brirenex.cavagrande.R.id.radioGroup);
            // Index 0 is already selected by the host, so only later tabs need a switch; the upper
            // bound guards against an index with no radio button.
            if (tab > 0 && tab < radioGroup.getChildCount()) {
                RadioButton radio = (RadioButton) radioGroup.getChildAt(tab);
                radio.setChecked(true);
                // Passes the button to the host's onClick, as a tap would, so the host reacts to
                // the new tab and not only to the checked state.
                onClick(radio);
            }
        }
    }

    public static class FavouritesFragment extends ElementsListFragment<StreamElement> {

        public FavouritesFragment() {}

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // The index and params arguments are unused; start and items go to limit to choose the
            // page of favourites.
            return API.getFavourites().limit(start, items);
        }
    }

    public static class BroughtFragment extends ElementsListFragment<StreamElement> {

        public BroughtFragment() {}

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // This uses the same paging as FavouritesFragment, but over the user's purchases.
            return API.getPurchases().limit(start, items);
        }
    }
}
