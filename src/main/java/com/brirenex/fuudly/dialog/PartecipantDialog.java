/*
 * Dialog fragment listing the participants of a stream element. Its view is only an empty frame
 * with a fixed id, and a nested list fragment is placed into it once the view exists. That
 * fragment pages through the participants with the shared list machinery. It redraws when follow
 * or follower data changes.
 */
package com.brirenex.fuudly.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

public class PartecipantDialog extends DialogFragment {
    /**
     * Nested fragments must be public static so the fragment manager can create them again by
     * reflection.
     */
    public static class UserListFragment extends ElementsListFragment<UsersElement> implements API.OnUserDataListener {
        private StreamElement mStreamElement;

        @Override
        protected int abColor() {
            // Opaque white in ARGB, used as the action bar colour of the list.
            return 0xffffffff;
        }

        @Override
        protected void processView(ViewGroup vg) {
            super.processView(vg);
            // Drops the padding the base class applies, so the list fills the dialog frame.
            vg.setPadding(0,0,0,0);
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // index and params are ignored; paging is driven only by start and items.
            return API.getParticipants(mStreamElement).limit(start, items);
        }

        /**
         * Returns this so it can be chained on construction. It must be called before the first
         * page loads, because listAPI reads the element.
         */
        public UserListFragment setElement(StreamElement se) {
            this.mStreamElement = se;
            return this;
        }

        @Override
        public void onStart() {
            super.onStart();
            API.addUserDataListener(this);
        }

        @Override
        public void onUserData(UserElement userElement) {
        }

        @Override
        public void onFollowUpdates() {
            // The adapter may not exist yet when an update arrives, so the null check guards early
            // callbacks.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFollowerUpdates() {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFavouriteUpdates() {

        }
    }
    Context context;
    private StreamElement mStreamElement;

    public PartecipantDialog setElement(StreamElement se) {
        this.mStreamElement = se;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout fl = new FrameLayout(getContext());
        // The id gives the child transaction in init a container to replace into.
        fl.setId(R.id.content_frame);
        // Clears the dialog title so the window shows no title text.
        getDialog().setTitle(null);
        return fl;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }



    private void init() {
        // Runs each time the view is created, replacing any list fragment already in the frame.
        getChildFragmentManager().beginTransaction().replace(R.id.content_frame, new UserListFragment().setElement(mStreamElement)).commit();
    }

}
