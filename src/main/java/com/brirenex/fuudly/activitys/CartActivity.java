package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.CartActivityFragment;

/**
 * Hosts the cart: its items, total, invoice data and the payment buttons.
 */
public class CartActivity extends SuperActivity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, CartActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_cart);

        // After recreation the fragment manager restores the fragment by itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new CartActivityFragment())
                    .commit();
        }
    }
}
