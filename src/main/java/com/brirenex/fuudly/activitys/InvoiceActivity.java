package com.brirenex.fuudly.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.InvoiceFragment;

/**
 * Hosts the invoice data form; the form sets RESULT_OK and closes the screen once the data is
 * saved.
 */
public class InvoiceActivity extends SuperActivity {

    /**
     * The result goes back to the fragment's onActivityResult with the given request code.
     */
    public static void startActivityForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getContext(), InvoiceActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_invoice);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new InvoiceFragment())
                    .commit();
        }
    }
}
