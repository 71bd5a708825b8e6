/*
 * Handles Firebase pushes: the JSON under the "message" data key becomes a NotifyElement, and
 * handleJson routes it. A MESSAGE push is offered first to the single registered listener, which
 * can consume it; a push with no target intent gives a toast; any other is put at the front of the
 * static notifications list. When the app is not running, a status-bar notification is built once
 * its large icon has loaded, grouped into an inbox view when more than one notification is stored;
 * when the app is running, the unread count and API listeners are updated instead. A separate
 * service sends refreshed instance tokens to the server for logged-in users.
 */
package com.brirenex.fuudly;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brirenex.cavagrande.utils.Utils;
import com.brirenex.fuudly.activitys.NotificationsActivity;
import com.brirenex.fuudly.objects.MessageElement;
import com.brirenex.fuudly.objects.NotifyElement;
import com.brirenex.fuudly.objects.UserElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Push {
    /**
     * Set as the action of every notification's intent, so the opened activity can tell that it
     * was launched from a notification.
     */
    public static final String NOTIFICATION_ACTION = "com.brirenex.fuudly.actions.NOTIFICATION";

    /**
     * Newest first, because handleJson inserts at index 0; its size decides between the single and
     * the grouped notification form.
     */
    public static List<NotifyElement> notifications = new ArrayList<>();

    /**
     * The notification is built inside the image callback, so posting waits until the large icon
     * has finished loading.
     */
    private static void createNotification(final Context context, final String title, final String message, String imgUrl, final int id, final Intent contentIntent) {
        Utils.convertDpToPixel(65, context);
        // Load the large icon asynchronously, then post the notification
        ImageLoader.getInstance().loadImage(imgUrl,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        //Crea notifica
                        Intent intent = contentIntent;
                        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                                .setContentTitle(title)
                                .setContentText(message)
                                .setSmallIcon(R.drawable.dettaglio_cottura)
                                .setLargeIcon(loadedImage)
                                .setLights(context.getResources().getColor(R.color.primary), 1000, 2000)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setAutoCancel(true);
                        mBuilder.setSound(sound);
                        mBuilder.setVibrate(new long[] { 500 });

                        // Groups once more than one notification is stored, for example 3 stored
                        // gives number 3. From API 16 the inbox style shows one line per element's
                        // toString and the tap opens NotificationsActivity instead of the push's
                        // own target.
                        if(notifications.size() > 1) {
                            mBuilder.setNumber(notifications.size());

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                                inbox.setBigContentTitle("Ultime notifiche");
                                for(NotifyElement e : notifications)
                                    inbox.addLine(e.toString());

                                mBuilder.setStyle(inbox);

                                intent = new Intent(context, NotificationsActivity.class);
                            } else {
                                if(notifications.size() == 1)
                                    mBuilder.setContentText("ed un'altra notifica");
                                else
                                    mBuilder.setContentText("ed altre " + notifications.size() + " notifiche");
                            }
                        }

                        // With CLEAR_TOP and SINGLE_TOP, an instance of the target activity that
                        // is already running is brought forward and reused rather than stacked
                        // again.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.setAction(NOTIFICATION_ACTION);

                        // Request code 0 with equal intents (same action and target) resolves to
                        // one shared PendingIntent, and these flags make it carry this latest
                        // intent.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_CANCEL_CURRENT);

                        mBuilder.setContentIntent(resultPendingIntent);

                        NotificationManager mNotificationManager =
                                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                        // handleJson passes id 0, so each new notification replaces the one
                        // already in the status bar instead of adding another.
                        mNotificationManager.notify(id, mBuilder.build());

                    }
                });
    }

    /**
     * At most one listener; a new call to setNotifyElementListener replaces it, and null removes
     * it.
     */
    private static OnNewMessage listener;

    public interface OnNewMessage {
        /**
         * Returning true means the message was handled, so no notification, toast or list entry
         * follows for it.
         */
        public boolean newMessage(MessageElement message);
    }

    public static void setNotifyElementListener(OnNewMessage listener) {
        Push.listener = listener;
    }

    public static class AppFirebaseMessagingService extends FirebaseMessagingService {
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            super.onMessageReceived(remoteMessage);
            try {
                // The payload must be a JSON string under the "message" key; a missing key or bad
                // JSON is caught below and only logged.
                Map data = remoteMessage.getData();
                String json = (String) data.get("message");
                JSONObject jsonObject = new JSONObject(json);
                Push.handleJson(jsonObject, this);
            } catch (Exception e) {
                Log.d(Push.class.getName(), "Error parsing firebase json notify");
                e.printStackTrace();
            }
        }
    }

    public static class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

        /**
         * Called when the InstanceID token is generated or updated.
         */
        @Override
        public void onTokenRefresh() {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.d("onTokenRefresh", "Refreshed token");

            // Send the Instance ID token to the app server.
            if(API.isLogged())
                API.updateToken(refreshedToken);

        }
    }

    private static void handleJson(JSONObject jsonObject, Context context) {

        try {
            // Parsing errors from the constructor reach the JSONException handler at the end, and
            // the push is then dropped.
            NotifyElement notifyElement = new NotifyElement(jsonObject);

            // Only MESSAGE pushes are offered to the listener; with no listener, or when it
            // returns false, they continue like any other push.
            if(notifyElement.notificationType.equals("MESSAGE") && listener != null) {
                if(listener.newMessage(MessageElement.fromNotifyElement(notifyElement)))
                    return;
            }

            // A null intent means there is no screen to open for this push; it gets a toast and is
            // not stored.
            Intent intent = notifyElement.getIntent(context);

            if(intent == null) {
                // Pushes arrive on the messaging service's worker thread; a toast needs the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Base.getContext(), "Notifica non gestita", Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }

            // Stored before posting, so the count includes it: the first push gives size 1 and a
            // single notification, and the second gives size 2 and the grouped form.
            notifications.add(0, notifyElement);

            // The push's id goes with the intent under "notify_id".
            intent.putExtra("notify_id", notifyElement.id);

            if(!Base.isRunning()) {
                //STATUS_BAR: Post notification
                createNotification(context, notifyElement.userName, notifyElement.toString(), notifyElement.imageURL, 0, intent);
            }else{
                // The unread counter is raised only when user info is already loaded;
                // API.notifyNotify runs either way.
                if(API.getUserInfo() != null) {
                    UserElement userInfo = API.getUserInfo();
                    userInfo.unreadNotifications++;
                    API.notifyUserDataChanged();
                }
                API.notifyNotify(notifyElement);
            }
        } catch (JSONException e) {
            Log.d(Push.class.getName(), "Error parsing json notify");
            e.printStackTrace();
        }
    }
}
