/*
 * Models a comment, with its text, author, timestamp, like state and mention placeholders, parsed
 * from JSON or built directly, and the list row that shows it. CommentViewHolder.bindToView wires
 * the like, author, menu and expand listeners once; each reads bindedElement when clicked.
 * bindElement then fills the views from the current comment and cuts long text unless the comment
 * is expanded. The menu is shown only on the current user's own comments. It can delete through
 * API and drop the comment from the adapter, or open EditDialog, which sends the new text and, on
 * success, updates the same CommentElement in place.
 */
package com.brirenex.fuudly.objects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.PopupMenu;
import android.text.method.LinkMovementMethod;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.adapters.GenericAdapterInterface;
import com.brirenex.fuudly.widget.MentionEditText;

import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentElement extends GenericObject implements GenericObject.HolderInterface{

    public static final String COMMENT = "text",USER = "user",DATE="timestamp";
    public String comment;
    public UsersElement user;
    public GregorianCalendar date;
    /**
     * expanded is never read from JSON; it is set on the element when the text is tapped, so it
     * survives rebinding and recycling.
     */
    public boolean liked = false, expanded = false;
    public static final String LIKE = "liked";
    public static final String PLACEHOLDERS = "placeholders";
    /**
     * Starts as an empty array so bindElement and EditDialog can pass placeholders even when the
     * JSON has none.
     */
    public Placeholder[] placeholders = new Placeholder[0];

    /**
     * Local constructor: liked stays false, placeholders stay empty, and date may be passed as
     * null.
     */
    public CommentElement(String id, String comment, UsersElement user, GregorianCalendar date) {
        super(id);
        objectType = "COMMENT";
        this.comment = comment;
        this.user = user;
        this.date = date;
    }

    /**
     * The author is required: getJSONObject throws JSONException when "user" is missing, so the
     * whole comment fails. Only liked == 1 counts as liked; a missing key defaults to 0. date is
     * set only when "timestamp" is present and not JSON null, otherwise it stays null.
     */
    public CommentElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        objectType = "COMMENT";
        comment = J.getString(jsonObject,COMMENT);
        user = new UsersElement(jsonObject.getJSONObject(USER));
        liked = jsonObject.optInt(LIKE,0) == 1;
        JSONArray jsonArray = jsonObject.optJSONArray(PLACEHOLDERS);
        if (jsonArray!=null)
            placeholders = Placeholder.getElements(jsonArray);
        if (!jsonObject.isNull(DATE)) {
            date = DateUtils.getGC(jsonObject.getString(DATE));
        }
    }

    /**
     * The result has one slot per JSON item; an item that throws, for example one without a "user"
     * object, leaves null at its index.
     */
    public static CommentElement[] getElements(JSONArray jsonArray) {
        CommentElement[] elements = new CommentElement[jsonArray.length()];
        for (int i = 0; i<jsonArray.length();i++){
            try {
                elements[i] = new CommentElement(jsonArray.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return elements;
    }

    @Override
    public ObjectViewHolder newViewHolder(int newMode,
                                          GenericAdapterInterface adapterInterface,
                                          ViewGroup parent, boolean isAdapter,
                                          boolean bind) {
        return new CommentViewHolder(bind?this:null, adapterInterface, parent, isAdapter);
    }

    public static class CommentViewHolder extends GenericObject.ObjectViewHolder<CommentViewHolder> {
        public TextView comment, username, date, iEatIt;
        public ImageView photo;
        public View menu;
        public CommentViewHolder(GenericObject bindedElement, GenericAdapterInterface mAdapter,
                                 ViewGroup parent, boolean isAdapter) {
            super(bindedElement, mAdapter, parent, isAdapter);
        }

        public CommentViewHolder() {
            super();
        }

        public CommentViewHolder(GenericAdapterInterface adapter) {
            super(adapter);
        }

        @Override
        public void bindToView(View rootView) {
            super.bindToView(rootView);
            this.comment = (TextView) rootView.findViewById(R.id.comment);
            this.username = (TextView) rootView.findViewById(R.id.user_name);
            this.date = (TextView) rootView.findViewById(R.id.date);
            this.iEatIt = (TextView) rootView.findViewById(R.id.i_eat_it);
            this.photo = (ImageView) rootView.findViewById(R.id.photo);
            menu = rootView.findViewById(R.id.menuBtn);

            // The like label is made unclickable while the request runs, so repeated taps cannot
            // start overlapping requests. onComplete makes it clickable again whatever the result
            // is, including null.
            iEatIt.setClickable(true);
            iEatIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentViewHolder.this.iEatIt.setClickable(false);
                    API.likeObject(bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                        @Override
                        public void onComplete(Boolean result) {
                            CommentViewHolder.this.iEatIt.setClickable(true);
                        }
                    });
                }
            });

            // One listener serves both the author name and the avatar. It reads the user from
            // bindedElement when tapped.
            View.OnClickListener userTouch = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserActivity.startActivity(root.getContext(), ((CommentElement)bindedElement).user);
                }
            };
            username.setOnClickListener(userTouch);
            photo.setOnClickListener(userTouch);
            menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    PopupMenu popup = new PopupMenu(v.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.my_comment_item, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Delete returns true to mark the click handled. Edit only opens the
                            // dialog, and it and any other item fall through to return false.
                            if (item.getItemId() == R.id.delete){
                                API.deleteComment((CommentElement)bindedElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                                    @Override
                                    public void onComplete(Boolean result) {
                                        // A deleted comment is removed locally at once; the
                                        // lists reload in every case, so the element's own page
                                        // drops it from its last comment too.
                                        if (mAdapter!=null && result != null && result) {
                                            mAdapter.remove(bindedElement);
                                            mAdapter.notifyDataSetChanged();
                                        }
                                        API.reloadLists();
                                    }
                                });
                                return true;
                            } else if (item.getItemId() == R.id.edit){
                                // EditDialog is an inner class, so it reads this holder's
                                // bindedElement while it is built. The dialog edits the comment
                                // bound when the menu item was tapped.
                                new EditDialog(v.getContext()).show();
                            }
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            // LinkMovementMethod makes the clickable spans produced by Placeholder.getSpannable
            // respond to taps.
            comment.setMovementMethod(LinkMovementMethod.getInstance());
            // Tapping the text only ever sets expanded to true; there is no collapse. The full
            // text shows once the adapter rebinds. Without an adapter nothing redraws until the
            // next bind.
            comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CommentElement)bindedElement).expanded = true;
                    if(mAdapter!=null) mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void bindElement(GenericObject obj) {
            super.bindElement(obj);
            final CommentElement element = (CommentElement) obj;
            // Visibility is restored on every bind because hide() may have set the reused root to
            // GONE.
            show();
            // Only a comment longer than 100 characters that is not expanded is cut. For example,
            // a 250-character comment shows its first 100 characters plus "...", 103 in all; at
            // exactly 100 characters it is shown whole. The placeholders are applied to whichever
            // string is shown.
            if (!element.expanded && element.comment.length() > 100) {
                comment.setText(Placeholder.getSpannable(
                        element.comment.substring(0, 100) + "...", element.placeholders));
            }else comment.setText(Placeholder.getSpannable(element.comment, element.placeholders));
            this.username.setText(element.user.first_name + " " + element.user.last_name);
            // The edit/delete menu appears only when the logged-in user's id equals the author's
            // id.
            if (API.getUserId().equals(element.user.id)){
                menu.setVisibility(View.VISIBLE);
            }else menu.setVisibility(View.GONE);
            // The like label's color reflects liked as parsed or as last set; the like click above
            // does not change it.
            if (element.liked){
                iEatIt.setTextColor(root.getResources().getColor(R.color.primary));
            }else iEatIt.setTextColor(root.getResources().getColor(R.color.gray_dark));
            // When date is null the date text is not set for this bind. The pattern gives hours
            // and minutes, then the day and abbreviated month.
            if (element.date != null)
                date.setText(DateUtils.getSimpleTime(element.date, "HH:mm - d MMM"));
            setImageUrl(photo,element.user.icon_url);
        }

        /**
         * hide() and show() switch the whole row's visibility; bindElement always calls show().
         */
        public void hide(){
            root.setVisibility(View.GONE);
        }
        public void show(){
            root.setVisibility(View.VISIBLE);
        }

        @Override
        public int getLayout() {
            return R.layout.comment_item;
        }

        /**
         * A dialog for editing the bound comment's text in a MentionEditText, with confirm and
         * discard buttons.
         */
        class EditDialog extends Dialog{

            MentionEditText text;
            Button ok, discar;

            public EditDialog(Context context) {
                super(context);
                init();
            }

            public EditDialog(Context context, int themeResId) {
                super(context, themeResId);
                init();
            }

            protected EditDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
                super(context, cancelable, cancelListener);
                init();
            }

            /**
             * Every constructor calls init. The editor is filled with the stored text and its
             * placeholders, and the cursor is placed at the end of the text.
             */
            private void init(){
                setTitle("Modifica commento");
                setContentView(R.layout.edit_dialog);
                text = (MentionEditText) findViewById(R.id.editText);
                ok = (Button) findViewById(R.id.ok);
                discar = (Button) findViewById(R.id.discard);
                final CommentElement comment = (CommentElement) bindedElement;
                text.setText(comment.comment);
                text.setHolders(comment.placeholders);
                text.setSelection(comment.comment.length());
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The server receives getParsedMentionText, not the plain visible text.
                        String comm = text.getParsedMentionText();
                        API.updateComment(comment, comm).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                            @Override
                            public void onComplete(Boolean result) {
                                // On failure or a null result, the dialog stays open and the
                                // comment is unchanged, so the user can retry or discard.
                                if (result!=null && result){
                                    // Locally the element keeps the editor's visible text and its
                                    // holders. bindElement later feeds that pair to
                                    // Placeholder.getSpannable.
                                    String editedComment = text.getText().toString();
                                    comment.comment = editedComment;
                                    comment.placeholders = text.getHolders();
                                    Toast.makeText(Base.getContext(), "Commento aggiornato", Toast.LENGTH_LONG).show();
                                    API.invalidateLists();
                                    dismiss();
                                }
                            }
                        });
                    }
                });
                // Discard closes the dialog without sending anything or touching the comment.
                discar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }
        }
    }
}
