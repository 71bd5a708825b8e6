/*
 * Events list screen whose header adds a coming/ended switch, a vertical/horizontal layout switch
 * and the shared order spinner. Each request sends the chosen order and whether coming events are
 * wanted; changing the order or the coming/ended choice reloads, while the layout switch only
 * changes row view types. Loading is started by hand at the end of processView, after the header
 * exists, and favourite updates from API redraw the rows while the fragment is started.
 */
package com.brirenex.fuudly.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.UserElement;

public class EventsFragment extends ElementsListFragment<EventsElement> implements MainActivity.TitledFragment, API.OnUserDataListener {

    @Override
    protected BaseDo listAPI(int position, String offset, String limit, String... extra) {
        // Reads mComing and the order spinner, so it relies on processView having built the
        // header; the flag is true when coming is checked and false otherwise.
        return API.getEvents(getOrder(), mComing.isChecked()).limit(offset, limit);
    }

    public static EventsFragment newInstance() {
        return new EventsFragment();
    }


    RadioButton mComing;
    RadioButton mEnded;
    RadioButton mLayoutVertical;

    @Override
    protected void processView(ViewGroup containerView) {
        super.processView(containerView);
        // Inflated against list 0 for its layout params but not attached; setHeaderView places it.
        View headers = LayoutInflater.from(getContext()).inflate(R.layout.events_header, it(0), false);
        mComing = (RadioButton) headers.findViewById(R.id.coming);
        mEnded = (RadioButton) headers.findViewById(R.id.ended);
        mLayoutVertical = (RadioButton) headers.findViewById(R.id.layoutVertical);

        // Both switches are reached through their parent, so each pair of buttons must sit
        // directly inside a RadioGroup in events_header.
        RadioGroup taype = (RadioGroup) mLayoutVertical.getParent();
        taype.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // View type 0 draws events vertically and 3 otherwise; types are invalidated
                // before the refresh so the cached types are recomputed, once rows exist.
                if (mLayoutVertical.isChecked()) {
                    adapter.setElementsViewType(EventsElement.class, EventsElement.NORMAL_VIEW_TYPE);
                } else {
                    adapter.setElementsViewType(EventsElement.class, EventsElement.NORMAL_HORIZONTAL_VIEW_TYPE);
                }
                if (adapter.getViewParent() != null) adapter.invalidateTypes();
                adapter.notifyDataSetChanged();
            }
        });

        ((RadioGroup) mComing.getParent()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                reload();
            }
        });


        // Filters are set up before loadContent because listAPI reads mOrderBy through getOrder.
        setUpCommonFilters(headers);
        setHeaderView(headers, 0);
        // Needed because autoLoad is false.
        loadContent();
    }


    @Override
    public String getTitle() {
        return Base.getContext().getString(R.string.events);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so favourite updates arrive only while the fragment
        // is started.
        API.addUserDataListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        API.removeUserDataListener(this);
    }


    @Override
    public void onFavouriteUpdates() {
        // Rebinds the rows without a new request.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFollowerUpdates() {

    }

    @Override
    public void onFollowUpdates() {

    }

    @Override
    protected boolean autoLoad() {
        return false;
    }

    @Override
    public void onUserData(UserElement session) {

    }

}
