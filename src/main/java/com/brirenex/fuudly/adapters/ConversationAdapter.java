/*
 * Lists conversations with one SwipeLayout row each, on top of OptimizedAdapter. getHolder builds
 * a row's holder and its listeners, and setHolderData fills that holder for a position. The
 * listeners are created once with the holder and read vh.element, which setHolderData sets on each
 * bind, so they act on the conversation the row currently shows. Swiping reveals a delete button
 * that asks the server to delete the conversation; the row is removed locally only when the reply
 * is true. Tapping the row opens the message screen for that conversation.
 */
package com.brirenex.fuudly.adapters;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.MessagesUserActivity;
import com.brirenex.fuudly.objects.ConversationElement;
import com.brirenex.fuudly.widget.SwipeLayout;

import java.util.List;

/**
 * Conversation list.
 */
public class ConversationAdapter extends OptimizedAdapter<ConversationElement>
        implements View.OnClickListener {
    ImageLoader iml = ImageLoader.getInstance();

    public ConversationAdapter(List<ConversationElement> e) {
        super(e);
    }


    @Override
    public void onClick(View v) {

        ViewHolder vh = ((ViewHolder) ((ObjectHolder) v.getTag()).viewHolder);
        ConversationElement e = vh.element;
        switch (v.getId()) {

        }
    }


    @Override
    protected ObjectHolder getHolder(View v, int position) {
        ObjectHolder oh = new ObjectHolder();
        final ViewHolder vh = new ViewHolder();
        oh.viewHolder = vh;

        // The row layout's root must be a SwipeLayout, or this cast fails.
        SwipeLayout swipeLayout = ((SwipeLayout) v);
        swipeLayout.addActionButton(0xFFFF0000, 0xFFFFFFFF, "Elimina", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                API.deleteConversation(vh.element.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
                    @Override
                    public void onComplete(Boolean data) {
                        // A null reply counts as failure just like false. The list stays unchanged
                        // and an error toast is shown.
                        if (data == null || data == false)
                            Toast.makeText(Base.getContext(), "Errore: non è stato possibile cancellare la conversazione", Toast.LENGTH_LONG).show();
                        else {
                            remove(vh.element);
                            notifyDataSetChanged();
                        }
                    }
                });

            }
        });
        vh.name = (TextView) v.findViewById(R.id.name);
        vh.photo = (ImageView) v.findViewById(R.id.photo);
        vh.date = (TextView) v.findViewById(R.id.date);
        vh.onlineDot = (ImageView) v.findViewById(R.id.onlineDot);
        vh.swipeLayout = swipeLayout;
        vh.swipeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConversationElement p = vh.element;
                Intent i = new Intent(v.getContext(), MessagesUserActivity.class);
                // The whole ConversationElement travels in the intent under conv_ele, so it must
                // be storable as an intent extra.
                i.putExtra("conv_ele", p);
                v.getContext().startActivity(i);
            }
        });
        return oh;
    }


    @Override
    protected void setHolderData(ObjectHolder oh, int position) {
        ConversationElement e = getItem(position);
        ViewHolder vh = (ViewHolder) oh.viewHolder;
        vh.element = e;
        vh.name.setText(e.user.first_name + " " + e.user.last_name);
        if (API.isOnline(e.user.id))
            vh.onlineDot.setImageResource(R.drawable.online_dot);
        else
            vh.onlineDot.setImageResource(R.drawable.offline_dot);
        // A recycled row may have been left swiped open, so every bind closes it.
        vh.swipeLayout.setOpen(false);
        vh.date.setText(DateUtils.timeAgo(e.lastUpdate));

        // Cancels any load still aimed at this ImageView and clears it. This keeps a recycled row
        // from briefly showing, or later receiving, the previous user's photo.
        iml.cancelDisplayTask(vh.photo);
        vh.photo.setImageBitmap(null);
        iml.displayImage(e.user.icon_url, vh.photo);
    }

    @Override
    protected int getLayout(int position) {
        // Every position uses the same row layout.
        return R.layout.messages_user_item;
    }


    class ViewHolder {
        TextView name, date;
        ImageView photo, onlineDot;
        ConversationElement element;
        SwipeLayout swipeLayout;

    }


}
