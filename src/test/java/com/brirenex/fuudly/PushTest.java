/*
 * Robolectric tests for push handling: Live.push delivers JSON payloads such as the two constants,
 * and the tests check the status bar through a shadow NotificationManager, the in-app unread count
 * and the notifications list. Static state in Base and Push is reset before each test and the
 * session is stopped after it. Other tests check that the Firebase token reaches user 1's record
 * on the server, and that tapping or deleting a row in NotificationsActivity changes the server's
 * list too.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brirenex.fuudly.activitys.MessagesUsersActivity;
import com.brirenex.fuudly.activitys.NotificationsActivity;
import com.brirenex.fuudly.activitys.SingleElementViewActivity;
import com.brirenex.fuudly.objects.NotifyElement;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes and the token, the notifications list. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * A like by user 2 on picture 40, sent to user 1: its sender title and alert are expected as
     * the notification's title and text, and its item_id as the ELEMENT_ID to open.
     */
    private static final String LAURA_LIKES = "{\"id\":\"150\",\"type\":\"LIKE\",\"item_type\":\"PICTURE\",\"item_id\":\"40\",\"target_uid\":\"1\","
            + "\"user_id\":\"2\",\"alert\":\"A Laura Bianchi piace la tua foto\",\"sender\":{\"picture\":\"/data/users/2/picture.png\",\"title\":\"Laura Bianchi\"}}";
    /**
     * A follow by user 5, with no item fields.
     */
    private static final String CHIARA_FOLLOWS = "{\"id\":\"151\",\"type\":\"FOLLOW\",\"user_id\":\"5\",\"alert\":\"Chiara Esposito ha iniziato a seguirti\","
            + "\"sender\":{\"picture\":\"/data/users/5/picture.png\",\"title\":\"Chiara Esposito\"}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's notification manager, read to count and inspect what was posted to the
     * status bar.
     */
    private final ShadowNotificationManager bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // Statics outlive a test: screens earlier tests left open, pushes they received.
        Base.runningInstances = 0;
        // Drops the pushes and the listener left over from earlier tests.
        Push.notifications.clear();
        Push.setNotifyElementListener(null);
    }

    @After
    public void tearDown() {
        Live.stop();
    }

    /**
     * The content intent is a PendingIntent; its shadow gives back the Intent it was made from, so
     * a test can see which activity it opens.
     */
    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void statusBarNotificationWhenNoScreenIsOpen() throws Exception {
        Live.start("mario@fuudly.it");
        Live.push(LAURA_LIKES);
        // With Base.runningInstances reset to 0 the push goes to the status bar; the test waits
        // for the single entry.
        assertTrue(Live.waitFor(() -> bar.size() == 1));
        Notification n = bar.getAllNotifications().get(0);
        assertEquals("Laura Bianchi", shadowOf(n).getContentTitle().toString());
        assertEquals("A Laura Bianchi piace la tua foto", shadowOf(n).getContentText().toString());
        assertEquals(SingleElementViewActivity.class.getName(), opens(n).getComponent().getClassName());
        assertEquals("40", opens(n).getStringExtra(SingleElementViewActivity.ELEMENT_ID));

        // A second one takes its place: both in one inbox that opens the notifications list.
        Live.push(CHIARA_FOLLOWS);
        // The follow replaces the like in the same entry, with number 2, and now opens the whole
        // list instead of one element.
        assertTrue(Live.waitFor(() -> bar.getAllNotifications().get(0).number == 2));
        assertEquals(1, bar.size());
        assertEquals(NotificationsActivity.class.getName(), opens(bar.getAllNotifications().get(0)).getComponent().getClassName());
    }

    /** With a screen open the push is counted in the app and the open list reloads. */
    @Test
    public void openAppUpdatedInPlace() throws Exception {
        Live.start("mario@fuudly.it");
        // Waits for info that is not from the cache, so the unread count taken below is the
        // server's.
        assertTrue(Live.waitFor(() -> API.getUserInfo() != null && !API.getUserInfo().fromCache));
        Activity list = Live.open(NotificationsActivity.class, new Intent(app, NotificationsActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.list_1);
        assertTrue(Live.waitFor(() -> rows.getCount() > 5));
        int unread = API.getUserInfo().unreadNotifications;
        assertTrue(API.welcomeNotify().dai()); // meanwhile the server has one more

        Live.push(CHIARA_FOLLOWS);
        // Checked right after push with no waiting: the in-app unread count has already gone up by
        // one.
        assertEquals(unread + 1, (int) API.getUserInfo().unreadNotifications);
        // The open list reloads and shows the server's new welcome notification first, with more
        // than six rows.
        assertTrue(Live.waitFor(() -> rows.getCount() > 6 && "Benvenuto su Fuudly, Mario!".equals(String.valueOf(rows.getItemAtPosition(0)))));
        // While a screen is open nothing goes to the status bar.
        assertEquals(0, bar.size());
    }

    /**
     * Reads user 1's token as the server stores it; any error becomes an AssertionError so the
     * lambdas that call it need no throws clause.
     */
    private static String serverToken() {
        try {
            return API.getUser("1").dai().nodeToken;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void tokenRefreshReachesTheServer() throws Exception {
        Live.start("mario@fuudly.it");
        String first = FirebaseInstanceId.getInstance().getToken();
        // The first token reaches the server on its own once the session starts.
        assertTrue(Live.waitFor(() -> first.equals(serverToken())));

        // Clears Firebase's stored instance-id data; the value getToken returns next is taken as
        // the fresh token.
        app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE).edit().clear().commit();
        String fresh = FirebaseInstanceId.getInstance().getToken();
        Intent refresh;
        // Takes started services off Robolectric's queue, skipping all but the first one with the
        // INSTANCE_ID_EVENT action.
        do
            refresh = shadowOf(app).getNextStartedService();
        while (!"com.google.firebase.INSTANCE_ID_EVENT".equals(refresh.getAction()));
        // Hands the refresh event to the app; the server must then hold the fresh token.
        Live.serve(refresh);
        assertTrue(Live.waitFor(() -> fresh.equals(serverToken())));
    }

    /** Opened from the notifications item of a screen's menu. */
    @Test
    public void notificationsListTapMarksReadAndOpens() throws Exception {
        Live.start("mario@fuudly.it");
        Activity screen = Live.open(MessagesUsersActivity.class, new Intent(app, MessagesUsersActivity.class));
        shadowOf(screen).clickMenuItem(R.id.notifyMenu);
        // The menu click only records the started intent; Live.next gives the list activity it
        // opens.
        Activity list = Live.next(screen);
        View d = list.getWindow().getDecorView();
        ListView rows = (ListView) list.findViewById(R.id.list_1);
        assertTrue(Live.waitFor(() -> rows.getCount() > 5 && Live.texts(d).contains("A Laura Bianchi piace la tua foto")));
        // The top row is Giulia Verdi's follow request, compared through the item's toString.
        assertEquals("Giulia Verdi vorrebbe seguirti", rows.getItemAtPosition(0).toString());
        View row = Live.withText(d, "A Laura Bianchi piace la tua foto");
        // withText returns the text view; climbing its parents up to the first one holding
        // readView finds the row itself.
        while (row.findViewById(R.id.readView) == null)
            row = (View) row.getParent();
        // A visible readView marks the row as unread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.readView).getVisibility());

        // Tapping opens picture 40 and hides the row's readView at once.
        Live.tap(d, "A Laura Bianchi piace la tua foto");
        Intent target = shadowOf(list).getNextStartedActivity();
        assertEquals(SingleElementViewActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("40", target.getStringExtra(SingleElementViewActivity.ELEMENT_ID));
        assertEquals(View.GONE, row.findViewById(R.id.readView).getVisibility());
        // Polls the server list until notification "140" is read; while it is missing the lambda
        // returns false and waitFor keeps trying.
        assertTrue(Live.waitFor(() -> {
            try {
                for (NotifyElement n : API.getNotifications().dai())
                    if ("140".equals(n.id))
                        return n.read;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return false;
        }));
    }

    @Test
    public void notificationDeleteRemovesItsRowAndTheServersOne() throws Exception {
        Live.start("laura@fuudly.it");
        // Laura receives two welcome notifications, and the list must show exactly those two rows,
        // footers aside.
        assertTrue(API.welcomeNotify().dai() && API.welcomeNotify().dai());
        Activity list = Live.open(NotificationsActivity.class, new Intent(app, NotificationsActivity.class));
        ListView rows = (ListView) list.findViewById(R.id.list_1);
        // getCount includes the footer views, so they are subtracted to count notification rows.
        assertTrue(Live.waitFor(() -> rows.getCount() - rows.getFooterViewsCount() == 2));
        // Keeps the id of the second row, the one not deleted.
        String kept = ((NotifyElement) rows.getItemAtPosition(1)).id;

        // Deleting the first row must leave only the kept notification, both in the list and on
        // the server.
        rows.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertTrue(Live.waitFor(() -> rows.getCount() - rows.getFooterViewsCount() == 1));
        assertEquals(kept, ((NotifyElement) rows.getItemAtPosition(0)).id);
        NotifyElement[] server = API.getNotifications().dai();
        assertEquals(1, server.length);
        assertEquals(kept, server[0].id);
    }
}
