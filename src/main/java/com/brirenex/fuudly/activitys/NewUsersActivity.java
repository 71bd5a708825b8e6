package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.UsersFragment;

/**
 * New fuudlers: the users suggested to follow.
 */
public class NewUsersActivity extends SuperActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, NewUsersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_new_users);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, UsersFragment.newInstance())
                    .commit();
        }
    }
}
