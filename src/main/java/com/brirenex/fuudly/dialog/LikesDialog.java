/*
 * Plain dialog listing the users who liked a given element. It shows itself as soon as it is
 * built, then loads the users with a request that pull-to-refresh repeats. Replies refill one
 * shared list and notify the adapter. While the dialog is started it listens for user data changes
 * and redraws its rows on follow and follower updates.
 */
package com.brirenex.fuudly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;
import com.brirenex.fuudly.widget.CustomSwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import widgets.HeaderFooterGridView;

public class LikesDialog extends Dialog implements API.OnUserDataListener {
    GenericObjectAdapter adapter;
    Context context;
    /**
     * The list is handed to the adapter at construction and later refilled in place, never
     * replaced.
     */
    List<GenericObject> users = new ArrayList<>();
    /**
     * The element whose likes are fetched. It must be set before the first load, as
     * showLikesDialog does.
     */
    GenericObject bindedElement;
    CustomSwipeRefreshLayout refreshLayout;
    public LikesDialog(Context context) {
        super(context);
        // The adapter is created before init because init attaches it to the grid. The same order
        // holds in every constructor.
        adapter = new GenericObjectAdapter(users);
        init(context);
    }

    public LikesDialog(Context context, int themeResId) {
        super(context, themeResId);
        adapter = new GenericObjectAdapter(users);
        init(context);
    }

    protected LikesDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        adapter = new GenericObjectAdapter(users);
        init(context);
    }

    /**
     * The constructor has already shown the dialog. This call binds the element and starts the
     * first fetch.
     */
    public static LikesDialog showLikesDialog(Context context, GenericObject bindedElement) {
        LikesDialog d = new LikesDialog(context);
        d.setElement(bindedElement);
        return d;
    }

    private void init(Context context) {
        this.context = context;
        View layout = LayoutInflater.from(this.context).inflate(R.layout.like_popup_window, null, false);
        setTitle(R.string.fuudlers_that_bite);
        setContentView(layout);
        // Every constructor shows the dialog right away, before the grid is wired and before any
        // data arrives.
        show();

        HeaderFooterGridView v = (HeaderFooterGridView) layout.findViewById(R.id.list_1);
        // The refresh layout is taken as the grid's direct parent in the layout. If the nesting
        // changes, this cast fails.
        refreshLayout = (CustomSwipeRefreshLayout) ((View) v.getParent());
        v.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateUsers();
            }
        });
    }

    public void setElement(GenericObject bindedElement) {
        // Each call starts a new fetch. Replies are not matched to the element that requested
        // them.
        this.bindedElement = bindedElement;
        updateUsers();
    }

    private void updateUsers() {
        // A null response keeps the previous list; either way the refresh spinner stops.
        API.getLikeUsers(bindedElement).vai(new NetUtils.RequestListener<UsersElement[]>() {
            @Override
            public void onComplete(UsersElement[] data) {
                if (data != null) {
                    LikesDialog.this.users.clear();
                    LikesDialog.this.users.addAll(Arrays.asList(data));
                    adapter.notifyDataSetChanged();
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The dialog listens only between start and stop, so follow changes made while it is
        // stopped are not redrawn here.
        API.addUserDataListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        API.removeUserDataListener(this);
    }


    @Override
    public void onUserData(UserElement userElement) {

    }

    @Override
    public void onFollowUpdates() {
        // Redraws the rows from the current list without fetching again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFollowerUpdates() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFavouriteUpdates() {

    }

}
