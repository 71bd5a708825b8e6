/*
 * Lists the prizes from API.getAvailablePrizes in a recycler view. A header shows the user's
 * points and an invite button, and a footer opens the prize history. The list reloads on every
 * onStart and again whenever a prize holder reports a finished request through onRequestDone. The
 * activity itself and the user's points are kept as tags on the list view, where code that holds
 * that view can read them.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.cavagrande.utils.RecyclerSpacesDecorations;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapterRecycler;
import com.brirenex.fuudly.dialog.InviteDialog;
import com.brirenex.fuudly.objects.PrizeElement;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import widgets.HeaderFooterRecyclerView;

public class PrizeActivity extends SuperActivity implements PrizeElement.PrizeHolder.RequestListener {

    View header, footer;
    HeaderFooterRecyclerView recyclerView;
    TextView points;
    View invite;
    GenericObjectAdapterRecycler adapterRecycler;

    public static void startActivity(Context c) {
        c.startActivity(new Intent(c, PrizeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prize);
        recyclerView = (HeaderFooterRecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Stores this activity under updateListener, so code that reads the tag from the list can
        // reach onRequestDone.
        recyclerView.setTag(R.id.updateListener, this);
        int margin = (int) Utils.convertDpToPixel(10);
        recyclerView.addItemDecoration(new RecyclerSpacesDecorations.SpacesItemDecorationLinear(margin, false));

        header = LayoutInflater.from(this).inflate(R.layout.prize_header, recyclerView, false);
        recyclerView.addHeader(header);

        footer = LayoutInflater.from(this).inflate(R.layout.prize_footer, recyclerView, false);
        recyclerView.addFooter(footer);

        recyclerView.setAdapter(adapterRecycler = new GenericObjectAdapterRecycler(new ArrayList<>()));
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrizeHistoryActivity.startActivity(PrizeActivity.this);
            }
        });
        points = (TextView) header.findViewById(R.id.points);
        invite = header.findViewById(R.id.invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new InviteDialog().show(getSupportFragmentManager() , "invite_dialog");
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Loading in onStart refreshes the points and the prizes each time the screen becomes
        // visible again, for example after returning from the history.
        loadPrize();

    }

    private void loadPrize(){
        final API.Do request = API.getAvailablePrizes();

        request.vai(new NetUtils.RequestListener<PrizeElement[]>() {
            @Override
            public void onComplete(PrizeElement[] result) {
                // The points come from the raw JSON response rather than the parsed prizes; optInt
                // gives 0 when user_points is missing, and the value is also stored as a tag on
                // the list.
                JSONObject json = request.getResponse();
                if(json != null){
                    int userPoints = json.optInt("user_points");
                    recyclerView.setTag(R.id.userPoints , userPoints);
                    points.setText(userPoints+"");

                }
                // A failed request (null) keeps the prizes already shown.
                if(result != null)
                    onPrizes(result);
            }
        });
    }

    private void onPrizes(PrizeElement[] result) {
        adapterRecycler.clear();
        // Copies the prizes into a resizable list, since Arrays.asList returns a fixed-size view
        // of the array.
        adapterRecycler.addAll(new ArrayList<>(Arrays.asList(result)));
        adapterRecycler.notifyDataSetChanged();
    }

    @Override
    public void onRequestDone(PrizeElement prize) {
        loadPrize();
    }
}
