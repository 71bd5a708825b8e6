/*
 * Shows a chat as a list in which messages from the signed-in user use the sent layout and all
 * others use the received layout. The constructor starts background loads of the passed user's
 * icon and, when a user is signed in, of that user's own icon. Each finished load stores its
 * bitmap and calls notifyDataSetChanged so that visible rows pick it up. getView turns message
 * HTML into clickable text and formats the timestamp with more detail the further it lies from
 * now. The constructor does not set the public data list, and getCount reports zero until that
 * list is assigned.
 */
package com.brirenex.fuudly.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.MessageElement;
import com.brirenex.fuudly.objects.UsersElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Chat Adapter.
 */
public class ChatAdapter extends BaseAdapter {


    /**
     * Messages indexed by list position. getItem and getView read it directly, so it must be
     * non-null once the list reports rows.
     */
    public List<MessageElement> data;
    /**
     * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount()-1
     * so that recycled views match their layout.
     */
    public static final int MY_MESSAGE = 0, OTHERS_MESSAGE = 1;
    /**
     * Filled in asynchronously by the constructor's loads: imageLeft for received rows and
     * imageRight for sent rows. Until a load completes the bitmap stays null and those rows show
     * no photo.
     */
    Bitmap imageLeft;
    Bitmap imageRight;
    UsersElement p;

    public ChatAdapter(final UsersElement p, Context c) {
        super();
        this.p = p;
        ImageLoader iml = ImageLoader.getInstance();

        iml.loadImage(p.icon_url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageLeft = (loadedImage);
                notifyDataSetChanged();
            }
        });
        {
            UsersElement u = API.getUserInfo();
            // With no signed-in user the sent-side icon is never loaded. This matches
            // getItemViewType, which treats every message as received in that case.
            if (u != null)
                iml.loadImage(API.getUserInfo().icon_url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        imageRight = (loadedImage);
                        notifyDataSetChanged();
                    }
                });

        }

    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the message's hashCode, which hasStableIds declares to stay tied to the
        // same item across data changes.
        return data.get(i).hashCode();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        UsersElement user = API.getUserInfo();
        // Without a signed-in user no message can be matched to the current user, so every row is
        // drawn as received.
        if (user == null)
            return OTHERS_MESSAGE;
        MessageElement e = (MessageElement) getItem(position);
        // A message is "mine" when its uid matches the current user's id; a null uid would throw
        // here.
        if (e.uid.equals(user.id))
            return MY_MESSAGE;
        return OTHERS_MESSAGE;
    }

    /**
     * Converts HTML to styled text, then adds links for the plain-text patterns selected by
     * linkifyMask, keeping the anchors the HTML already had.
     */
    public static Spannable linkifyHtml(String html, int linkifyMask) {
        Spanned text = Html.fromHtml(html);
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

        SpannableString buffer = new SpannableString(text);
        // Linkify.addLinks drops URLSpans already present in the buffer, so the anchors captured
        // above are put back afterwards at their original ranges.
        Linkify.addLinks(buffer, linkifyMask);

        for (URLSpan span : currentSpans) {
            int end = text.getSpanEnd(span);
            int start = text.getSpanStart(span);
            buffer.setSpan(span, start, end, 0);
        }
        return buffer;
    }

    @Override
    public View getView(int position, View view, ViewGroup v) {

        int type = getItemViewType(position);
        ViewHolder vh = null;
        Calendar now;
        // Because getViewTypeCount is 2, a recycled view always comes from a row of the same type,
        // so its layout and holder can be reused as they are.
        if (view == null) {
            vh = new ViewHolder();

            switch (type) {
                case MY_MESSAGE:
                    view = LayoutInflater.from(v.getContext())
                            .inflate(R.layout.message_sent_item, v, false);
                    vh.image = (ImageView) view.findViewById(R.id.photo);

                    break;
                case OTHERS_MESSAGE:
                    view = LayoutInflater.from(v.getContext())
                            .inflate(R.layout.message_received_item, v, false);
                    vh.image = (ImageView) view.findViewById(R.id.photo);

                    break;
            }
            vh.message = (TextView) view.findViewById(R.id.text);
            // Lets taps on the URLSpans inside the message open their links.
            vh.message.setMovementMethod(LinkMovementMethod.getInstance());
            vh.date = (TextView) view.findViewById(R.id.time);

            view.setTag(vh);
        } else
            vh = (ViewHolder) view.getTag();
        // The image is set on every bind because a recycled row may still hold the bitmap of the
        // message it showed before.
        switch (type) {
            case MY_MESSAGE:
                vh.image.setImageBitmap(imageRight);
                break;
            case OTHERS_MESSAGE:
                vh.image.setImageBitmap(imageLeft);
                break;
        }
        vh.message.setText(linkifyHtml(data.get(position).message, Linkify.ALL));
        long date = data.get(position).date.getTimeInMillis();
        now = Calendar.getInstance();

        Calendar mas = Calendar.getInstance();
        mas.setTimeInMillis(date);

        now.setTimeInMillis(System.currentTimeMillis());
        Calendar now2 = (Calendar) now.clone();
        Calendar mas2 = (Calendar) mas.clone();
        SimpleDateFormat sdf = null;
        // Coarsen both dates step by step until they match, picking a more detailed format the further apart they are
        for (int i = 0; i < 6; i++) {
            boolean exit = false;
            switch (i) {
                // Step 0 sets hour, minute, second and millisecond to the same value on both
                // copies, so they compare equal only when the message is from today. For example,
                // a message sent today at 9:05 shows as 9:05.
                case 0:
                    sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
                    mas2.set(Calendar.MINUTE, 1);
                    now2.set(Calendar.MINUTE, 1);
                    mas2.set(Calendar.SECOND, 1);
                    now2.set(Calendar.SECOND, 1);
                    mas2.set(Calendar.MILLISECOND, 1);
                    now2.set(Calendar.MILLISECOND, 1);
                    mas2.set(Calendar.HOUR_OF_DAY, 1);
                    now2.set(Calendar.HOUR_OF_DAY, 1);
                    break;
                // Step 1 also moves both copies to the first day of their week. A message from
                // earlier this week therefore matches here and shows its weekday and time.
                case 1:
                    mas2.set(Calendar.DAY_OF_WEEK, 1);
                    now2.set(Calendar.DAY_OF_WEEK, 1);
                    sdf = new SimpleDateFormat("EEEE H:mm", Locale.getDefault());

                    break;
                // Step 2 moves both copies to the first of the month, so an older message from
                // this month also gets the day number.
                case 2:
                    mas2.set(Calendar.DAY_OF_MONTH, 1);
                    now2.set(Calendar.DAY_OF_MONTH, 1);
                    sdf = new SimpleDateFormat("EEEE d, H:mm", Locale.getDefault());

                    break;
                // Step 3 puts both copies in the same month, so they match whenever the message is
                // from this year, and the month name is added.
                case 3:
                    mas2.set(Calendar.MONTH, 1);
                    now2.set(Calendar.MONTH, 1);
                    sdf = new SimpleDateFormat("EEEE d MMMM, H:mm", Locale.getDefault());

                    break;
                // Step 4 overwrites the year on both copies and sets exit, so any message from an
                // earlier year stops here with the full date and no time. The loop never reaches
                // the default branch.
                case 4:
                    mas2.set(Calendar.YEAR, 2000);
                    now2.set(Calendar.YEAR, 2000);
                    sdf = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault());
                    exit = true;
                    break;
                default:
                    break;
            }
            // sdf was replaced in the same iteration before this check, so the chosen format
            // matches the finest level at which both dates agree. The formatted value is the
            // untouched mas, not the coarsened copy.
            if (now2.compareTo(mas2) == 0 || exit) {
                sdf.setTimeZone(TimeZone.getDefault());

                String fdate = sdf.format(mas.getTime());
                vh.date.setText(fdate);

                break;
            }
        }

        return view;

    }


    /**
     * Caches a row's child views. It is stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        ImageView image;
        TextView message, date;
    }
}
