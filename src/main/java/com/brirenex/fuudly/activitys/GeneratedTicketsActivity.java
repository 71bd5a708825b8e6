/*
 * Lists the user's generated tickets for the event in the intent. The list is reloaded from the
 * server in every onStart. A single tickets list is shared with the adapter: each load clears and
 * refills it, then notifies the adapter. The load result also sets the empty text and shows the
 * generate button only while tickets are left.
 */
package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.GenericObjectAdapter;
import com.brirenex.fuudly.objects.EventElement;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.GetTicketsElement;
import com.brirenex.fuudly.objects.TicketElement;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's tickets of one event; each row opens the ticket or its PDF, or e-mails it. While
 * tickets are left to generate (paid ones not yet named), a button opens GenerateTicketActivity.
 */
public class GeneratedTicketsActivity extends SuperActivity {

    public static final String EVENT = "event";

    EventElement event;
    ListView ticketList;
    TextView emptyTickets;
    View generateMore;
    ProgressBar progress;
    /**
     * The adapter holds this same list, so it must be changed in place and never replaced by a new
     * list.
     */
    List<GenericObject> tickets = new ArrayList<>();
    GenericObjectAdapter adapter;

    public static void startActivity(Context context, EventElement event) {
        Intent intent = new Intent(context, GeneratedTicketsActivity.class);
        intent.putExtra(EVENT, event);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generated_tickets);
        setTitle(R.string.screens_tickets);

        event = (EventElement) getIntent().getSerializableExtra(EVENT);
        ((TextView) findViewById(R.id.eventName)).setText(event.getTitle());
        ticketList = (ListView) findViewById(R.id.ticketList);
        emptyTickets = (TextView) findViewById(R.id.emptyTickets);
        progress = (ProgressBar) findViewById(R.id.progress);
        generateMore = findViewById(R.id.generateMore);
        generateMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenerateTicketActivity.startActivity(GeneratedTicketsActivity.this, event);
                // GenerateTicketActivity opens this screen again after a success, so finishing
                // here avoids two copies in the back stack.
                finish();
            }
        });

        adapter = new GenericObjectAdapter(tickets);
        ticketList.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on returning from another screen, so the list is refreshed each time
        // the screen comes back into view.
        loadTickets();
    }

    private void loadTickets() {
        progress.setVisibility(View.VISIBLE);
        API.getGeneratedTickets(event.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<GetTicketsElement>() {
            @Override
            public void onComplete(GetTicketsElement result) {
                progress.setVisibility(View.GONE);
                // On failure the previous rows stay in the list and only the error text is shown.
                if (result == null) {
                    emptyTickets.setText(R.string.screens_tickets_error);
                    emptyTickets.setVisibility(View.VISIBLE);
                    return;
                }
                tickets.clear();
                // Tickets that failed to parse are null slots.
                for (TicketElement ticket : result.tickets) {
                    if (ticket != null)
                        tickets.add(ticket);
                }
                // The adapter is notified after the list is refilled, so the ListView redraws from
                // the new contents.
                adapter.notifyDataSetChanged();
                // The text is reset on each successful load, since an earlier failed load may have
                // set it to the error message.
                emptyTickets.setText(R.string.screens_no_tickets);
                emptyTickets.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
                // For example, ticketLeft 2 shows the button and 0 hides it.
                generateMore.setVisibility(result.ticketLeft > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
