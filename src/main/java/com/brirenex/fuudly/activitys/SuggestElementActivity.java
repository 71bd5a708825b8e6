package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UsersElement;
import com.brirenex.fuudly.widget.UserChooserText;

import java.util.List;

/**
 * Suggests an element (a recipe, event or lesson) to the users picked in the chooser.
 */
public class SuggestElementActivity extends SuperActivity {

    public static final String ELEMENT = "element";

    StreamElement element;
    UserChooserText userChooser;
    View send;
    ProgressBar progress;

    public static void startActivity(Context context, StreamElement element) {
        Intent intent = new Intent(context, SuggestElementActivity.class);
        intent.putExtra(ELEMENT, element);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest_element);
        setTitle(R.string.screens_suggest);

        element = (StreamElement) getIntent().getSerializableExtra(ELEMENT);
        ((TextView) findViewById(R.id.elementTitle)).setText(element.getTitle());
        userChooser = (UserChooserText) findViewById(R.id.userChooser);
        progress = (ProgressBar) findViewById(R.id.progress);
        send = findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Needs at least one user. The button stays disabled while sending; a failure lets the user
     * try again with the same picks.
     */
    private void send() {
        List<UsersElement> users = userChooser.getUsers();
        if (users.isEmpty()) {
            Toast.makeText(Base.getContext(), R.string.screens_choose_users, Toast.LENGTH_SHORT).show();
            return;
        }
        send.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        API.suggestElement(element, users).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                progress.setVisibility(View.GONE);
                if (result != null && result) {
                    Toast.makeText(Base.getContext(), R.string.screens_suggestion_sent, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    send.setEnabled(true);
                    Toast.makeText(Base.getContext(), R.string.screens_send_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
