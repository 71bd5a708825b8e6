package com.brirenex.fuudly.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.StreamElement;

/**
 * Shows one element of a user's stream (a post, photo or video) as its stream card, with likes and
 * comments.
 */
public class SingleElementViewActivity extends SuperActivity {

    public static final String ELEMENT_ID = "element_id";
    public static final String USER_ID = "user_id";

    public static Intent getStartIntent(Context context, String elementId, String userId) {
        Intent intent = new Intent(context, SingleElementViewActivity.class);
        intent.putExtra(ELEMENT_ID, elementId);
        intent.putExtra(USER_ID, userId);
        return intent;
    }

    public static void startActivity(Context context, String elementId, String userId) {
        context.startActivity(getStartIntent(context, elementId, userId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);
        setTitle(R.string.screens_single_element);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new SingleElementFragment())
                    .commit();
        }
    }

    public static class SingleElementFragment extends ElementsListFragment<StreamElement> {

        public SingleElementFragment() {}

        /**
         * The user's stream narrowed to the one element.
         */
        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            Intent intent = getActivity().getIntent();
            return API.getUserStream(intent.getStringExtra(USER_ID), intent.getStringExtra(ELEMENT_ID)).limit(start, items);
        }
    }
}
