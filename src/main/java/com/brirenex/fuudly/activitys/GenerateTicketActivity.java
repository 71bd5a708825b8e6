/*
 * Collects the ticket holder's first and last name, then asks the server to generate a ticket for
 * the event passed in the intent. On success it opens GeneratedTicketsActivity for the same event
 * and closes itself. On failure the form stays open and can be sent again. The names are filled in
 * from the logged-in user only on a fresh start.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.EventElement;
import com.brirenex.fuudly.objects.TicketElement;
import com.brirenex.fuudly.objects.UserElement;

/**
 * Asks the participant's first and last name and generates a ticket of the event (a free one, or
 * one of those already paid); then the event's tickets are shown.
 */
public class GenerateTicketActivity extends SuperActivity {

    /**
     * Intent extra key under which startActivity puts the serializable event; onCreate reads it
     * back.
     */
    public static final String EVENT = "event";

    EventElement event;
    EditText firstName, lastName;
    View generate;
    ProgressBar progress;

    public static void startActivity(Context context, EventElement event) {
        Intent intent = new Intent(context, GenerateTicketActivity.class);
        intent.putExtra(EVENT, event);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_ticket);
        setTitle(R.string.screens_generate_ticket);

        // The event comes from the intent, so it is present again after recreation without being
        // saved.
        event = (EventElement) getIntent().getSerializableExtra(EVENT);
        ((TextView) findViewById(R.id.eventName)).setText(event.getTitle());
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        progress = (ProgressBar) findViewById(R.id.progress);
        generate = findViewById(R.id.generate);
        generate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generate();
            }
        });

        // The participant is the user unless other names are typed.
        UserElement user = API.getUserInfo();
        // Skipped after recreation so that names the user changed, which the EditTexts restore
        // themselves, are not overwritten; with no user info the fields start empty.
        if (savedInstanceState == null && user != null) {
            firstName.setText(user.first_name);
            lastName.setText(user.last_name);
        }
    }

    private void generate() {
        String first = firstName.getText().toString().trim();
        String last = lastName.getText().toString().trim();
        // Fields are checked in order, so when both are empty only the first name shows an error.
        if (first.isEmpty()) {
            firstName.setError(getString(R.string.empty_field));
            return;
        }
        if (last.isEmpty()) {
            lastName.setError(getString(R.string.empty_field));
            return;
        }

        // Disabling the button stops a second request while this one is pending; it is enabled
        // again only on failure.
        generate.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        API.generateTicket(event.id, first, last).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<TicketElement>() {
            @Override
            public void onComplete(TicketElement ticket) {
                progress.setVisibility(View.GONE);
                if (ticket != null) {
                    Toast.makeText(Base.getContext(), R.string.screens_ticket_generated, Toast.LENGTH_SHORT).show();
                    // Finishing here means Back from the ticket list does not return to a form
                    // that was already used.
                    GeneratedTicketsActivity.startActivity(GenerateTicketActivity.this, event);
                    finish();
                } else {
                    generate.setEnabled(true);
                    Toast.makeText(Base.getContext(), R.string.screens_ticket_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
