/*
 * Shows the comments of one stream element and lets the user post a new one. The activity only
 * hosts a list fragment: the fragment reads the element from the launching intent in onAttach,
 * loads its comments page by page through listAPI, and posts the parsed text of the mention field
 * through sendComment. The sending flag keeps a second post from starting until the first request
 * answers. On success the field is cleared and both the shared lists and this list are reloaded.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.fragments.ElementsListFragment;
import com.brirenex.fuudly.objects.CommentElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.widget.MentionEditText;

public class CommentsActivity extends SuperActivity {

    public static final String ELEMENT = "element";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the old one and adding again would stack a second list.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    public static class PlaceholderFragment extends ElementsListFragment<CommentElement> {

        public static final String ID = "item_id";

        private StreamElement streamElement;
        MentionEditText text;
        boolean sending = false;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            Intent intent = activity.getIntent();
            // streamElement is set here, before any view or list request exists, because listAPI
            // and sendComment both build their requests from it.
            streamElement = (StreamElement) intent.getSerializableExtra(ELEMENT);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            text = (MentionEditText) view.findViewById(R.id.comment);
            view.findViewById(R.id.sendComment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendComment();
                }
            });
            // Focusing or tapping the comment field scrolls the list to its last item.
            text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus)
                        scrollToBottom();
                }
            });
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scrollToBottom();
                }
            });
        }

        void scrollToBottom(){
            // The Handler is bound to the calling thread's looper, which is the UI thread for
            // these view callbacks, and the scroll runs 500 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // With an empty adapter the target position would be -1, so the scroll is
                    // skipped.
                    if(adapter.getItemCount() > 0)
                        it(0).smoothScrollToPosition(adapter.getItemCount() - 1);

                }
            }, 500);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... params) {
            // Only start and items reach the request, as its limit; index and params are ignored.
            return API.getComments(streamElement).limit(start, items);
        }

        @Override
        protected int getFragmentID() {
            return R.layout.fragment_comments;
        }

        private void sendComment() {
            String mention = text.getParsedMentionText();
            // An empty parsed text, or a post still waiting for its answer, makes the tap do
            // nothing.
            if(!mention.equals("") && !sending) {
                sending = true;
                BaseDo baseDo = API.addComment(streamElement, mention);
                baseDo.vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean obj) {
                        // The flag is cleared on every answer, including null or false, so a
                        // failed post can be retried; the typed text is then kept.
                        sending = false;
                        if(obj != null && obj){
                            text.setText("");
                            // Shared lists are reloaded before this one so that the new comment
                            // shows here and in other lists.
                            API.reloadLists();
                            reload();
                        }
                    }
                });
            }
        }
    }
}
