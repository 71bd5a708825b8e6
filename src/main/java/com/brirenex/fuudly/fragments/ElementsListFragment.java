/*
 * Base for list screens that show one recycler list of elements fetched in a single unpaged
 * request starting at offset 0. Subclasses supply the request and call setUpCommonFilters on their
 * header so that getOrder can turn the order spinner into a sort key. A change of that spinner or
 * a reload callback from API fetches the list again, while an invalidate callback only redraws
 * through the most recent adapter. The fragment listens to API only between view creation and view
 * destruction.
 */
package com.brirenex.fuudly.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.brirenex.cavagrande.fragments.LoadingRecycleFragment;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.RecyclerSpacesDecorations;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.EmptyArrayAdapter;
import com.brirenex.fuudly.adapters.GenericObjectAdapterRecycler;
import com.brirenex.fuudly.objects.GenericObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ElementsListFragment<T extends Element> extends LoadingRecycleFragment<T, GenericObjectAdapterRecycler> implements API.OnStreamUpdateListener, MainActivity.TitledFragment {

    /**
     * Most recent adapter built by getAdapt; it stays null until the first list is bound, which is
     * why onNeedInvalidateList checks it.
     */
    protected GenericObjectAdapterRecycler adapter;

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_list_elements;
    }

    Spinner mOrderBy;


    /**
     * Order labels, built once on the first set-up and reused when the header is rebuilt for a new
     * view.
     */
    ArrayList orderList;

    /**
     * Must run on a header view holding an orderBy spinner before any request is built, since
     * getOrder reads mOrderBy. Each call replaces the spinner's adapter and listener.
     */
    protected void setUpCommonFilters(View headerView) {

        if (orderList == null) {
            orderList = new ArrayList<>(Arrays.asList(new String[]{
                    getString(R.string.popularity),
                    getString(R.string.expensive),
                    getString(R.string.inexpensive)

            }));
        }

        mOrderBy = (Spinner) headerView.findViewById(R.id.orderBy);
        EmptyArrayAdapter<String> orderByAdapter = new EmptyArrayAdapter<>(
                getActivity(), R.layout.item_dropdown,
                orderList).setUnselectedTitle(getString(R.string.order_by));

        mOrderBy.setAdapter(orderByAdapter);
        // Any selection reloads the list so the next request carries the new order.
        mOrderBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                reload();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    protected void processView(ViewGroup containerView) {
        super.processView(containerView);
        // Only list 0 is configured here: a linear layout with 12 dp gaps, converted to pixels for
        // the screen density.
        it(0).setLayoutManager(new LinearLayoutManager(getContext()));

        int spaces = Utils.convertDpToPixel(12);

        it(0).addItemDecoration(new RecyclerSpacesDecorations.SpacesItemDecorationLinear(spaces, false));
    }

    /**
     * Maps the spinner position to the sort key sent to the API: 0 gives null (no order), 1
     * popularity, 2 expensive, 3 inexpensive, and any other position also null. Throws if called
     * before setUpCommonFilters has set mOrderBy.
     */
    protected String getOrder() {
        switch (mOrderBy.getSelectedItemPosition()) {
            case 0:
                return null;
            case 1:
                return "popularity";

            case 2:
                return "expensive";

            case 3:
                return "inexpensive";
        }
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and removed in onDestroyView, so stream callbacks are tied to the view's
        // lifetime.
        API.addOnStreamUpdateListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        API.removeOnStreamUpdateListener(this);
    }

    @Override
    protected GenericObjectAdapterRecycler getAdapt(int position) {
        // The unchecked cast through a raw List hands the list of T over as List<GenericObject>;
        // the field keeps only the latest adapter.
        adapter = new GenericObjectAdapterRecycler((List<GenericObject>) (List) aList.get(position));
        return adapter;
    }

    @Override
    public void onNeedInvalidateList() {
        // Redraws the current rows without a new request; does nothing before an adapter exists.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNeedReload() {
        // Unlike onNeedInvalidateList, this fetches the list again.
        reload();

    }

    @Override
    public boolean isPaged() {
        // The whole list comes from one request, starting at the offset START_N gives.
        return false;
    }


    @Override
    public String getTitle() {
        // Fallback title; subclasses return their own.
        return "No title";
    }

    @Override
    public int START_N() {
        return 0;
    }

}
