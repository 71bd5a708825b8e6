/*
 * Checks the event and lesson detail screen against the Live backend. open starts the screen with
 * an element id and type and waits for the buy button's label, which appears once the element is
 * loaded; the tests then read labels and follow the screens that button starts. Both the label and
 * the tap depend on the element and the user. A free event leads to ticket generation, a free or
 * bought lesson to the player, and an ended or sold-out event only shows a toast. CartTest calls
 * open and text from here.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.activitys.CommentsActivity;
import com.brirenex.fuudly.activitys.EventLessonActivity;
import com.brirenex.fuudly.activitys.GenerateTicketActivity;
import com.brirenex.fuudly.activitys.GeneratedTicketsActivity;
import com.brirenex.fuudly.activitys.PlayerActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.fragments.ElementViewerFragment;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** An event or a lesson, a free event's ticket, a lesson's video; events that can't be bought. */
@RunWith(RobolectricTestRunner.class)
public class EventLessonTest {

    @After
    public void tearDown() {
        // Also stopped early by aFailedFreeLessonClaimPlaysNothing, which then needs the server
        // gone.
        Live.stop();
    }

    /** Opens the detail screen as a card does, and waits for its buy button. */
    static EventLessonActivity open(String id, String type) {
        Intent i = new Intent(Base.getContext(), EventLessonActivity.class);
        // The id and the type go in under ElementViewerFragment's keys, as a card passes them.
        i.putExtra(ElementViewerFragment.ELEMENT_ID, id);
        i.putExtra(ElementViewerFragment.ELEMENT_TYPE, type);
        final EventLessonActivity a = Live.open(EventLessonActivity.class, i);
        // An empty buy label means the element has not loaded yet.
        assertTrue(Live.waitFor(() -> text(a, R.id.buyBtn).length() > 0));
        return a;
    }

    static String text(EventLessonActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean toasted(String text) {
        // String.valueOf turns a missing toast into the text "null", so the check can run before
        // any toast without throwing and keeps being retried by waitFor.
        return Live.waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void eventAndLessonShowTheirData() throws Exception {
        Live.start("mario@fuudly.it");
        EventLessonActivity a = open("20", "EVENT");
        String shown = Live.texts(a.getWindow().getDecorView());
        // Each expected text is also the failure message, so a miss names the text that is
        // missing.
        for (String s : new String[]{"Formaggio in Villa", "9 May 2031", "Treviso", "Laura Bianchi", "0 partecipanti",
                "Acquista a € 32,00", "Rimuovi dai preferiti", "https://events.example.org/formaggio"})
            assertTrue(s, shown.contains(s));

        a.findViewById(R.id.likesCounter).performClick();
        // The like shows once the server has taken it, taking the counter to 1.
        assertTrue(Live.waitFor(() -> text(a, R.id.likesCounter).equals("1")));
        a.findViewById(R.id.add_favourite).performClick();
        // The event starts as a favourite, so this tap removes it.
        assertTrue(toasted("Rimosso dai preferiti"));
        a.findViewById(R.id.instructor_name).performClick();
        Intent author = shadowOf(a).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), author.getComponent().getClassName());
        // The author's screen receives the whole user as user_element; the event's author has id
        // 2.
        assertEquals("2", ((UsersElement) author.getSerializableExtra("user_element")).id);
        a.findViewById(R.id.commentCounter).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), comments.getComponent().getClassName());
        // The comments screen receives the event itself under element.
        assertEquals("20", ((StreamElement) comments.getSerializableExtra("element")).id);

        // a lesson: its buyer in the participants dialog
        EventLessonActivity l = open("31", "LESSON");
        assertEquals("Pasta fresca fatta in casa", text(l, R.id.name));
        assertEquals("Chiara Esposito", text(l, R.id.instructor_name));
        assertEquals("Acquista a € 25,00", text(l, R.id.buyBtn));
        // Lesson 31 has one buyer, so it shows 1 partecipanti; tapping the counter opens the
        // participants dialog.
        assertEquals("1 partecipanti", text(l, R.id.partecipantCounter));
        l.findViewById(R.id.partecipantCounter).performClick();
        Live.idle();
        // The dialog is a child fragment of the screen's first fragment, not a top-level fragment.
        DialogFragment d = (DialogFragment) l.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(0);
        assertTrue(Live.waitFor(() -> Live.texts(d.getView()).contains("Laura Bianchi")));
    }

    @Test
    public void freeEventTicketIsGeneratedListedAndEmailed() throws Exception {
        Live.start("mario@fuudly.it");
        EventLessonActivity a = open("21", "EVENT");
        assertEquals("Richiedi il biglietto gratuito", text(a, R.id.buyBtn));
        a.findViewById(R.id.buyBtn).performClick();
        GenerateTicketActivity g = Live.next(a);
        // The last name is filled in from the signed-in user; only the first name is changed, so
        // the ticket reads Anna Rossi.
        assertEquals("Rossi", ((EditText) g.findViewById(R.id.lastName)).getText().toString());
        ((EditText) g.findViewById(R.id.firstName)).setText("Anna");
        g.findViewById(R.id.generate).performClick();
        assertTrue(Live.waitFor(g::isFinishing));
        assertEquals("Biglietto generato", ShadowToast.getTextOfLatestToast());

        GeneratedTicketsActivity t = Live.next(g);
        ListView list = (ListView) t.findViewById(R.id.ticketList);
        // A free event gives exactly one ticket, so the list holds one row and generateMore stays
        // hidden.
        assertTrue(Live.waitFor(() -> list.getChildCount() == 1));
        assertTrue(Live.texts(list).startsWith("Anna Rossi\nTK21-"));
        assertEquals(View.GONE, t.findViewById(R.id.generateMore).getVisibility());
        list.getChildAt(0).findViewById(R.id.email).performClick();
        assertTrue(toasted("Email inviata"));

        // the event now opens its tickets, and no second free ticket is given
        EventLessonActivity again = open("21", "EVENT");
        assertTrue(Live.waitFor(() -> text(again, R.id.buyBtn).equals("Apri i tuoi biglietti")));
        // Asking the API for a second free ticket gives null.
        assertNull(API.generateTicket("21", "Anna", "Rossi").dai());
    }

    @Test
    public void freeLessonIsGotThenPlayedAndABoughtOnePlaysAtOnce() throws Exception {
        Live.start("mario@fuudly.it");
        EventLessonActivity l = open("30", "LESSON");
        assertEquals("Guarda gratis", text(l, R.id.buyBtn));
        l.findViewById(R.id.buyBtn).performClick();
        // Claiming the free lesson shows a toast and then starts the player.
        assertTrue(Live.waitFor(() -> shadowOf(l).peekNextStartedActivity() != null));
        assertEquals("Videolezione aggiunta al tuo FuudlyBook", ShadowToast.getTextOfLatestToast());
        PlayerActivity p = Live.next(l);
        ShadowVideoView video = shadowOf((VideoView) p.findViewById(R.id.playerView));
        // The video path is the backend's base URL plus the lesson's id.
        assertEquals(API.BASE_URL + "/data/lessons/30/video.mp4", video.getVideoPath());
        // The player starts playing once the video is prepared, and the end of the video alone
        // doesn't close this player.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(((VideoView) p.findViewById(R.id.playerView)).isPlaying());
        video.getOnCompletionListener().onCompletion(null);
        assertFalse(p.isFinishing());

        // a video opened to close at its end
        PlayerActivity.startActivity(p, "http://localhost/v.mp4", true);
        PlayerActivity auto = Live.next(p);
        shadowOf((VideoView) auto.findViewById(R.id.playerView)).getOnCompletionListener().onCompletion(null);
        assertTrue(auto.isFinishing());

        // a lesson bought before plays at once
        API.logOut();
        assertTrue(API.login("laura@fuudly.it", "fuudly").dai());
        EventLessonActivity bought = open("31", "LESSON");
        assertEquals("Guarda ora", text(bought, R.id.buyBtn));
        bought.findViewById(R.id.buyBtn).performClick();
        assertTrue(Live.waitFor(() -> shadowOf(bought).peekNextStartedActivity() != null));
        // A bought lesson starts the player at once and passes the video's URL as url.
        assertEquals(API.BASE_URL + "/data/lessons/31/video.mp4",
                shadowOf(bought).getNextStartedActivity().getStringExtra("url"));
    }

    /** A free lesson that can't be got (the server is gone) is neither announced nor played. */
    @Test
    public void aFailedFreeLessonClaimPlaysNothing() throws Exception {
        Live.start("mario@fuudly.it");
        EventLessonActivity l = open("30", "LESSON");
        // The server stops after the screen has loaded, so claiming the lesson fails.
        Live.stop();
        l.findViewById(R.id.buyBtn).performClick();
        long tapped = System.currentTimeMillis();
        // A fixed two-second wait; waitFor's result is ignored.
        Live.waitFor(() -> System.currentTimeMillis() > tapped + 2000);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(l).getNextStartedActivity());
    }

    @Test
    public void endedOrSoldOutEventsAreNotBought() throws Exception {
        Live.start("mario@fuudly.it");
        EventLessonActivity ended = open("22", "EVENT");
        ended.findViewById(R.id.buyBtn).performClick();
        // An ended event only shows a toast and starts nothing.
        assertEquals("Questo evento non è acquistabile", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(ended).getNextStartedActivity());

        // every ticket of the event is sold (a faked payment)
        StreamElement e = API.getEvent("20").dai();
        API.getCart().addToCart(e);
        // The quantity is put straight into the cart's map as 50, enough to sell every ticket, and
        // an order is made from it.
        API.getCart().getQuantitys().put(e, 50);
        String order = API.createOrder(API.getCart()).dai();
        // The event leaves the cart right after the order is made, so the cart is empty again for
        // the check at the end.
        API.getCart().removeFromCart(e, -1);
        // Registered so that verifying the order's payment succeeds.
        Live.backend.fakePaypalPayment("PAY-50");
        // A one-slot array, because the anonymous listener can't assign a local variable; it
        // writes the answer here for waitFor to read.
        final Boolean[] paid = new Boolean[1];
        // The PayPal answer is given as JSON with the payment id under response.id, together with
        // the order it pays.
        API.verifyPaypalPayment("{\"response\":{\"id\":\"PAY-50\"}}", order, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean ok) {
                paid[0] = ok;
            }
        });
        assertTrue(Live.waitFor(() -> Boolean.TRUE.equals(paid[0])));

        EventLessonActivity soldOut = open("20", "EVENT");
        soldOut.findViewById(R.id.buyBtn).performClick();
        // A sold-out event shows a toast, starts nothing and puts nothing in the cart.
        assertEquals("Biglietti esauriti", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(soldOut).getNextStartedActivity());
        assertTrue(API.getCart().getElements().isEmpty());
    }
}
