package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.LoadingListFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.NotifyAdapter;
import com.brirenex.fuudly.objects.NotifyElement;

import java.util.ArrayList;

/**
 * The user's notifications, newest first; tapping one marks it read and opens what it refers to
 * (NotifyAdapter).
 */
public class NotificationsActivity extends SuperActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, NotificationsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_notifications);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NotificationsFragment())
                    .commit();
        }
    }

    /**
     * A notification that arrives while the list is shown reloads it.
     */
    public static class NotificationsFragment extends LoadingListFragment<NotifyElement, NotifyAdapter> implements API.OnNotifyListener {

        public NotificationsFragment() {}

        @Override
        public void onStart() {
            super.onStart();
            API.addNotifyListener(this);
        }

        @Override
        public void onStop() {
            super.onStop();
            API.removeNotifyListener(this);
        }

        @Override
        public void onNotify(NotifyElement notify) {
            reload();
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            return API.getNotifications().limit(start, items);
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
        protected NotifyAdapter getAdapt(ArrayList<NotifyElement> elements) {
            return new NotifyAdapter(elements);
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_notifications;
        }
    }
}
