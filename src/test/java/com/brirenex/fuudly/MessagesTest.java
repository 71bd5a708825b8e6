/*
 * Drives the messaging screens end to end under Robolectric against the Live fixture: each test
 * starts it with an account, opens the conversation list or a chat, acts on the views and then
 * checks both the screen, through Live.texts, and the server, through API calls. Tests log in as a
 * different account between steps, to write as one user and read as another. Push.notifications
 * grows when a push is told, so its size before and after Live.push shows whether an open chat
 * took the message itself.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.brirenex.fuudly.activitys.MessagesUserActivity;
import com.brirenex.fuudly.activitys.MessagesUsersActivity;
import com.brirenex.fuudly.objects.ConversationElement;
import com.brirenex.fuudly.objects.NotifyElement;
import com.brirenex.fuudly.widget.SwipeLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Conversations and the chat: history, older pages, sending, a message arriving by push. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * A message push for conversation 90 from user 2; it is parsed to build the intent that opens
     * the chat, and it is also delivered through Live.push.
     */
    private static final String LAURA_WROTE = "{\"id\":\"900\",\"notification_type\":\"MESSAGE\",\"cid\":\"90\",\"user_id\":\"2\","
            + "\"alert\":\"Laura Bianchi: Arrivo!\",\"text\":\"Arrivo!\"}";

    @After
    public void tearDown() {
        // Runs after every test, so each one starts from its own Live.start; whenTheServerIsGone
        // also calls it midway.
        Live.stop();
    }

    private static Activity conversations() {
        Activity a = Live.open(MessagesUsersActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessagesUsersActivity.class));
        // Uses one known row as the sign that the list has loaded before callers read it.
        assertTrue(Live.waitFor(() -> Live.texts(a.getWindow().getDecorView()).contains("Chiara Esposito")));
        return a;
    }

    /** The "Elimina" action a swipe uncovers on the row of this user. */
    private static void swipeDelete(Activity a, String user) {
        // Starts at the view showing the user's name and climbs parents to the enclosing
        // SwipeLayout, so the tap below looks for "Elimina" only within that one row.
        View row = Live.withText(a.getWindow().getDecorView(), user);
        while (!(row instanceof SwipeLayout))
            row = (View) row.getParent();
        Live.tap(row, "Elimina");
    }

    private static EditText input(Activity chat) {
        // The text field is taken as the first child of the send button's parent, so this relies
        // on the layout keeping the field first beside the button.
        return (EditText) ((ViewGroup) chat.findViewById(R.id.send).getParent()).getChildAt(0);
    }

    @Test
    public void conversationsOpenAndSwipeDelete() throws Exception {
        Live.start("mario@fuudly.it");
        Activity a = conversations();
        View d = a.getWindow().getDecorView();
        // The first name must come before the second in the collected text, which fixes the list
        // order.
        assertTrue(Live.texts(d).indexOf("Chiara Esposito") < Live.texts(d).indexOf("Laura Bianchi"));
        Live.tap(d, "Laura Bianchi");
        Activity chat = Live.next(a);
        // The chat loads asynchronously; a known message appearing shows that its history has
        // arrived.
        assertTrue(Live.waitFor(() -> Live.texts(chat.getWindow().getDecorView()).contains("Ottimo, a presto")));
        assertTrue(Live.texts(chat.getWindow().getDecorView()).contains("Laura Bianchi"));

        // Deleting the other conversation must drop its row and leave only conversation 90 on the
        // server.
        swipeDelete(a, "Chiara Esposito");
        assertTrue(Live.waitFor(() -> !Live.texts(d).contains("Chiara Esposito")));
        ConversationElement[] left = API.getConversations().dai();
        assertEquals(1, left.length);
        assertEquals("90", left[0].id);
    }

    /** Opened from a chat notification, by its cid alone. */
    @Test
    public void chatHistoryOlderPagesSendAndPush() throws Exception {
        Live.start("laura@fuudly.it");
        // Writes 22 messages as the second user, so the chat holds more than one page.
        for (int i = 0; i < 22; i++)
            assertTrue(API.sendMessage("90", "msg " + i).dai());
        // Switches to the reading account before the chat opens, so the history loads for that
        // account.
        API.login("mario@fuudly.it", "fuudly").dai();
        // The intent is built from the parsed push, so the chat has only the cid to find its
        // conversation.
        Intent byCid = new NotifyElement(new JSONObject(LAURA_WROTE)).getIntent(RuntimeEnvironment.getApplication());
        Activity chat = Live.open(MessagesUserActivity.class, byCid);
        View d = chat.getWindow().getDecorView();
        ListView list = (ListView) chat.findViewById(R.id.list_1);
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("msg 21")));
        // 20 rows is the first page even though more messages exist; selecting row 0 reaches the
        // top, which must fetch the older page and bring the count to 25.
        assertEquals(20, list.getCount());
        list.setSelection(0);
        assertTrue(Live.waitFor(() -> list.getCount() == 25));

        input(chat).setText("Eccomi");
        chat.findViewById(R.id.send).performClick();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Eccomi")));
        // The first message the server returns must be the one just sent.
        assertEquals("Eccomi", API.getMessages("90", null, false).dai()[0].message);

        // The reply is written as the other user, and the reader logs back in before the push is
        // delivered.
        API.login("laura@fuudly.it", "fuudly").dai();
        assertTrue(API.sendMessage("90", "Arrivo!").dai());
        API.login("mario@fuudly.it", "fuudly").dai();
        // With the chat open on conversation 90, the push must show the message in place and add
        // no notification, so the count stays at told.
        int told = Push.notifications.size();
        Live.push(LAURA_WROTE);
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Arrivo!")));
        assertEquals(told, Push.notifications.size());
    }

    /** A chat notification of a conversation the server no longer has opens an empty chat. */
    @Test
    public void unknownConversationOpensEmpty() throws Exception {
        Live.start("mario@fuudly.it");
        Activity chat = Live.open(MessagesUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessagesUserActivity.class)
                .putExtra(MessagesUserActivity.CID, "99"));
        // The wait's result is ignored: its condition only turns true after two seconds, which
        // gives the chat time to finish loading before its empty list is checked.
        long opened = System.currentTimeMillis();
        Live.waitFor(() -> System.currentTimeMillis() > opened + 2000);
        assertEquals(0, ((ListView) chat.findViewById(R.id.list_1)).getCount());
    }

    /** A failed send or delete says so and keeps what was there; a chat push still reaches the app. */
    @Test
    public void whenTheServerIsGone() throws Exception {
        Live.start("mario@fuudly.it");
        Activity a = conversations();
        Live.tap(a.getWindow().getDecorView(), "Laura Bianchi");
        Activity chat = Live.next(a);
        assertTrue(Live.waitFor(() -> Live.texts(chat.getWindow().getDecorView()).contains("Ottimo, a presto")));
        // From here on the fixture is stopped while both screens stay open, so every action below
        // meets a failing server.
        Live.stop();

        input(chat).setText("Ci sei?");
        chat.findViewById(R.id.send).performClick();
        // The field becoming enabled again marks the end of the failed send; the typed text must
        // still be in it.
        assertTrue(Live.waitFor(() -> input(chat).isEnabled()));
        assertEquals("Errore durante l'invio del messaggio, riprovare", ShadowToast.getTextOfLatestToast());
        assertEquals("Ci sei?", input(chat).getText().toString());

        swipeDelete(a, "Laura Bianchi");
        // The failed delete must show the error toast and keep the row.
        assertTrue(Live.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Errore: non è stato possibile")));
        assertTrue(Live.texts(a.getWindow().getDecorView()).contains("Laura Bianchi"));

        // Opened by cid, the conversation can't load; the push for it is told, not lost.
        Live.open(MessagesUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessagesUserActivity.class)
                .putExtra(MessagesUserActivity.CID, "90"));
        int told = Push.notifications.size();
        Live.push(LAURA_WROTE);
        // This chat never loaded, so it does not take the push, which becomes one more
        // notification.
        assertEquals(told + 1, Push.notifications.size());
    }
}
