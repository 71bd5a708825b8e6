package com.brirenex.fuudly.fragments;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.objects.UsersElement;

/**
 * List of suggested users.
 */
public class UsersFragment extends ElementsListFragment<UsersElement> {

    public static UsersFragment newInstance() {
        UsersFragment frag = new UsersFragment();
        return frag;
    }


    /**
     * start and limit are ignored, so each call returns the same suggestions.
     */
    @Override
    protected BaseDo listAPI(int what, String start, String limit, String... strings) {
        return API.getSuggestedUsers();
    }

}
