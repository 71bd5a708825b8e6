/*
 * Lists the current user's pending follow requests with a loading/empty footer. The fragment
 * fetches every request in one call, ignoring the paging values it is given, and renders each
 * UserElement in the adapter's follow-request row type. When there is no content, it swaps in its
 * own footer text.
 */
package com.brirenex.fuudly.activitys;

import android.os.Bundle;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.LoadingListGridFooterFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import java.util.ArrayList;

public class FollowRequestActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_request);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    public static class PlaceholderFragment extends LoadingListGridFooterFragment<GenericObject, GenericObjectAdapter> {

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // All paging arguments are ignored, so every call, including a request for a later
            // page, gets the same request.
            return API.getFollowRequests();
        }

        @Override
        protected GenericObjectAdapter getAdapt(ArrayList<GenericObject> arr) {
            GenericObjectAdapter genericObjectAdapter = new GenericObjectAdapter(arr);
            // UserElement items are drawn with the request-user row type instead of the adapter's
            // default for that class.
            genericObjectAdapter.setElementsViewType(UserElement.class, UsersElement.REQUEST_USERS_TYPE);
            return genericObjectAdapter;
        }

        @Override
        protected void footer_noContent(int numNoContent) {
            super.footer_noContent(numNoContent);
            // The base class sets its footer first and this line then overwrites the entry at
            // numNoContent with a fixed literal, not a string resource.
            footer_status[numNoContent].setText("Nessuna richiesta di follow");
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_follow_request;
        }
    }
}
