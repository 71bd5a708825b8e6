/*
 * Recipe list whose header holds category, difficulty and order spinners, and any selection there
 * reloads the list. autoLoad returns false, so the first load is started by processView only after
 * the header and filters exist, because listAPI reads the spinner positions to build the query.
 * Category names come in asynchronously from API.getRecipeCategories, and the ArrayMap is kept so
 * listAPI can turn a selected position back into its key.
 */
package com.brirenex.fuudly.fragments;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.EmptyArrayAdapter;
import com.brirenex.fuudly.objects.RecipesElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RecipesFragment extends ElementsListFragment<RecipesElement> {

    Spinner mCategory, mDifficulty;
    private ArrayMap<String, String> mCategories;

    public static RecipesFragment newInstance(){
        RecipesFragment frag = new RecipesFragment();
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void processView(ViewGroup view) {
        super.processView(view);

        // Inflated against list 0 for layout params but not attached; setHeaderView places it.
        View header = LayoutInflater.from(getContext()).inflate(R.layout.recipes_header, it(0), false);
        setHeaderView(header, 0);
        mCategory = (Spinner) header.findViewById(R.id.category);
        API.getRecipeCategories(new API.CategoryListener() {
            @Override
            public void onCategories(ArrayMap<String, String> categories) {
                // The callback can arrive after the fragment has been removed, when the spinner
                // and getString can no longer be used.
                if (!isAdded())
                    return;

                mCategories = categories;
                // The adapter rows follow the map's value order, which is why listAPI can map
                // spinner position p to keyAt(p - 1): position 0 is read as "no category" and
                // position 2 gives the second key.
                List<String> cats = new ArrayList<>(categories.values());
                EmptyArrayAdapter<String> categoriesAdapter = new EmptyArrayAdapter<>(getActivity(), R.layout.item_dropdown, cats);
                categoriesAdapter.setUnselectedTitle(getString(R.string.category));
                mCategory.setAdapter(categoriesAdapter);
            }
        });

        mDifficulty = (Spinner) header.findViewById(R.id.difficulty);
        // Spinner positions 1, 2 and 3 for these labels are sent as difficulty "1", "2" and "3" by
        // listAPI.
        List<String> difficultyList = new ArrayList<>(Arrays.asList(getString(R.string.new_fuudler), getString(R.string.fuudler), getString(R.string.advance_fuudler)));
        EmptyArrayAdapter<String> difficultyAdapter = new EmptyArrayAdapter<>(getActivity(), R.layout.item_dropdown, difficultyList);
        difficultyAdapter.setUnselectedTitle(getString(R.string.difficulty));
        mDifficulty.setAdapter(difficultyAdapter);

        // One listener serves both spinners, and any selection reloads the list from the start
        // with the new filters.
        AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        };

        mCategory.setOnItemSelectedListener(selectedListener);
        mDifficulty.setOnItemSelectedListener(selectedListener);

        // listAPI maps order positions 1, 2 and 3 to "popularity", "time" and "cost", so this list
        // must keep the same order.
        orderList = new ArrayList<>(Arrays.asList(getString(R.string.popularity), getString(R.string.time), getString(R.string.cost)));
        setUpCommonFilters(header);
        loadContent();
    }

    @Override
    protected boolean autoLoad() {
        return false;
    }

    @Override
    protected BaseDo listAPI(int what, String start, String limit, String... strings) {
        // No request is built before the view exists, since the spinners read below would not
        // exist either.
        if (root == null)
            return null;
        // Until the categories callback has stored mCategories, no category is sent, whatever the
        // spinner shows.
        String cat = (mCategories != null && mCategory.getSelectedItemPosition() != 0)
                ? mCategories.keyAt(mCategory.getSelectedItemPosition() - 1) : null;
        // E.g. the third label selected is position 3, sent as the string "3"; position 0 sends no
        // difficulty.
        String dif = (mDifficulty.getSelectedItemPosition() != 0)? ""+mDifficulty.getSelectedItemPosition():null;
        String order = null;
        // Position 0 or any position beyond 3 leaves order null, so no ordering is requested.
        switch (mOrderBy.getSelectedItemPosition()){
            case 1:
                order = "popularity";
                break;
            case 2:
                order = "time";
                break;
            case 3:
                order = "cost";
                break;
        }

        return API.getRecipes(order, cat, dif).limit(start, limit);
    }

    @Override
    public String getTitle() {
        return Base.getContext().getString(R.string.recipes);
    }
}
