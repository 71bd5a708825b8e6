package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.NotifySettingsFragment;

/**
 * Hosts the notification settings; the fragment saves them when the screen stops.
 */
public class NotifySettingsActivity extends SuperActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, NotifySettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_notify_settings);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new NotifySettingsFragment())
                    .commit();
        }
    }
}
