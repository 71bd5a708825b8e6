/*
 * Shows the user's points history as a loading list, with a header and a footer that holds the
 * point total. The activity is only an empty container that adds PrizeHistoryFragment once. The
 * fragment inherits loading from LoadingListFragment. listAPI builds each page request, and
 * listPost copies total_points from the last response into the footer before handing the items on.
 * onActivityCreated swaps list 0's default footer for the custom one, which is where the points
 * view comes from.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.LoadingListFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.PrizeHistoryElement;

import java.util.ArrayList;
import java.util.List;

public class PrizeHistoryActivity extends SuperActivity {

    public static void startActivity(Context context){
        context.startActivity(new Intent(context,PrizeHistoryActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // After recreation the fragment manager restores the existing fragment, so it is only
        // added on the first creation and never twice.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PrizeHistoryFragment())
                    .commit();
        }
    }

    public static class PrizeHistoryFragment extends LoadingListFragment<PrizeHistoryElement,GenericObjectAdapter>{
        TextView points;

        public PrizeHistoryFragment() {}


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The inherited footer of list 0 is removed before the custom footer is set, so only
            // one footer remains.
            it(0).removeFooterView(footer[0]);
            View child = LayoutInflater.from(getContext()).inflate(R.layout.prize_history_footer,it(0), false);
            setFooterView(child, 0);
            setHeaderView(LayoutInflater.from(getContext()).inflate(R.layout.prize_history_header,it(0), false),0);
            // The points view lives inside the custom footer, so it is only available after this
            // method has run.
            points = (TextView) child.findViewById(R.id.points);
        }

        @Override
        protected PrizeHistoryElement[] listPost(int position, PrizeHistoryElement[] elements) {
            BaseDo request = getLastRequest(0);
            // Guards the case where a batch arrives before onActivityCreated has found the footer
            // view, or before any request exists.
            if (points != null && request != null){
                // The int is turned into a string first, because TextView.setText(int) would treat
                // the number as a resource id.
                points.setText(""+request.getResponse().optInt("total_points"));
            }
            return super.listPost(position, elements);
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_prize_history;
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // The start and items strings passed to listAPI are applied as the request's limit
            // window.
            return API.getUserPointList().limit(start, items);
        }

        /**
         * start counts items from 0, as in the other element lists.
         */
        @Override
        public boolean isPaged() {
            return false;
        }

        @Override
        public int START_N() {
            return 0;
        }

        @Override
        protected GenericObjectAdapter getAdapt(ArrayList<PrizeHistoryElement> elements) {
            // The raw List cast lets the typed element list reach an adapter built for generic
            // objects.
            return new GenericObjectAdapter((List) elements);
        }
    }
}
