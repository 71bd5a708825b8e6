/*
 * List of suggested users that rebuilds itself when follow state changes. The user-data listener
 * is added in onViewCreated and removed in onDestroyView, so callbacks only arrive while a view
 * exists, and of them only onFollowUpdates does anything.
 */
package com.brirenex.fuudly.fragments;

import android.os.Bundle;
import android.view.View;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

public class UsersFragment extends ElementsListFragment<UsersElement> implements API.OnUserDataListener {

    public static UsersFragment newInstance() {
        UsersFragment frag = new UsersFragment();
        return frag;
    }


    @Override
    protected BaseDo listAPI(int what, String start, String limit, String... strings) {
        // start and limit are ignored, so every page request asks for the same suggested-users
        // list.
        return API.getSuggestedUsers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        API.addUserDataListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        API.removeUserDataListener(this);
    }

    @Override
    public void onUserData(UserElement userElement) {
    }

    /**
     * A follow or unfollow can change the suggested list, so the list is invalidated to reload it.
     */
    @Override
    public void onFollowUpdates() {
        onNeedInvalidateList();
    }

    @Override
    public void onFollowerUpdates() {
    }

    @Override
    public void onFavouriteUpdates() {
    }

}
