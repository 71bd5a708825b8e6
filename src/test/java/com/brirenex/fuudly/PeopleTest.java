/*
 * Exercises the people screens under Robolectric against the Live fixture: a profile and where its
 * counters, photo, message and follow buttons lead, private and own profiles, the suggested users
 * list and its map, the visual book, follow requests and the new users list. Most tests check
 * navigation by taking the intent an activity started from Robolectric's shadow, through
 * started(), without running the next activity; some then open that intent with Live.open to check
 * the next screen. Tests switch accounts with API.login to see a change from the other side, and
 * stop the fixture midway to test failed loads. Helpers climb from a view found by its text to the
 * enclosing row, so buttons are looked up within one user's row.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirenex.cavagrande.ImageViewActivity;
import com.brirenex.fuudly.activitys.FollowRequestActivity;
import com.brirenex.fuudly.activitys.MessagesUserActivity;
import com.brirenex.fuudly.activitys.NewUsersActivity;
import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.activitys.SearchActivity;
import com.brirenex.fuudly.activitys.SingleElementViewActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.activitys.UsersActivity;
import com.brirenex.fuudly.activitys.VisualBook;
import com.brirenex.fuudly.objects.ConversationElement;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.StreamElement;
import com.brirenex.fuudly.objects.UsersElement;
import com.brirenex.fuudly.widget.CustomSwitch;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Profiles, user lists and their map, the visual book, follow requests, new fuudlers. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @After
    public void tearDown() {
        Live.stop();
    }

    private static Activity profile(String uid) throws Exception {
        // Fetches the user from the server first, since the start intent is built from the user
        // object.
        return Live.open(UserActivity.class, UserActivity.getStartIntent(RuntimeEnvironment.getApplication(), API.getUser(uid).dai()));
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call reads
        // the next start in order; a null fails the test.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertTrue(i != null);
        return i;
    }

    /** Taps the block of a profile counter. */
    private static Intent counter(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
        return started(a);
    }

    @Test
    public void profileOfAnotherUser() throws Exception {
        Live.start("mario@fuudly.it");
        Activity a = profile("2");
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("vi aspetto a Treviso!")));
        String shown = Live.texts(d);
        // Each expected string pairs texts that appear next to each other, such as a count and its
        // label, so a value shown under the wrong label fails.
        for (String s : new String[]{"Laura Bianchi", "Treviso Italia\nChef", "2\nRicette", "1\nFoto e video", "3\nFollower",
                "2\nFollowing", "Scopri il visual book di Laura", "Following\nMessaggio"})
            assertTrue(s, shown.contains(s));

        Intent i = counter(a, R.id.countMedia);
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        // The search kind joins the listing type with the user's handle.
        assertEquals("media_of:laurab", i.getStringExtra(SearchActivity.KIND));
        assertEquals("recipes_of:laurab", counter(a, R.id.recipesCount).getStringExtra(SearchActivity.KIND));
        // The default of true makes a missing extra fail as well as a true one.
        assertFalse(counter(a, R.id.followingCount).getBooleanExtra(UsersActivity.FOLLOWERS, true));
        i = counter(a, R.id.followerCount);
        assertEquals("2", i.getStringExtra(UsersActivity.UID));
        // Opens the followers list from that intent, to check that it loads for user 2.
        Activity followers = Live.open(UsersActivity.class, i);
        assertTrue(Live.waitFor(() -> Live.texts(followers.getWindow().getDecorView()).contains("Chiara Esposito")));
        assertTrue(Live.texts(followers.getWindow().getDecorView()).contains("Followers\n"));

        a.findViewById(R.id.user_photo).performClick();
        i = started(a);
        assertEquals(ImageViewActivity.class.getName(), i.getComponent().getClassName());
        // The photo opens the image viewer on the profile picture URL of the running backend.
        assertEquals(Live.backend.url() + "/data/users/2/picture.png", i.getStringArrayExtra(ImageViewActivity.EXTRA_URLS)[0]);

        a.findViewById(R.id.messages).performClick();
        // The message button starts the chat only after an asynchronous step, so the test waits
        // for the start before reading it.
        assertTrue(Live.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
        i = started(a);
        assertEquals(MessagesUserActivity.class.getName(), i.getComponent().getClassName());
        // The chat receives a conversation object, and its id must be 90, the conversation shared
        // with this user.
        assertEquals("90", ((ConversationElement) i.getSerializableExtra(MessagesUserActivity.CONVERSATION_ELEMENT)).id);

        Button follow = (Button) a.findViewById(R.id.follow);
        // The account already follows user 2, so the click unfollows: the label turns to Follow
        // and the server must agree.
        follow.performClick();
        assertTrue(Live.waitFor(() -> "Follow".contentEquals(follow.getText())));
        assertFalse(API.isFollowing(API.getUser("2").dai()));
    }

    /** A private profile hides its stream and takes a follow as a request; one's own offers posting. */
    @Test
    public void privateAndOwnProfile() throws Exception {
        Live.start("laura@fuudly.it");
        Activity a = profile("3");
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Questo profilo è privato")));
        // A known post of user 3 must not appear on the private profile.
        assertFalse(Live.texts(d).contains("Dieci verdure di stagione"));
        a.findViewById(R.id.follow).performClick();
        API.login("giulia@fuudly.it", "fuudly").dai();
        // The follow is sent as the first account; after logging in as user 3, two pending
        // requests must be listed. The id check waits until user info belongs to the new login.
        assertTrue(Live.waitFor(() -> requests() == 2 && "3".equals(API.getUserInfo().id)));

        // Without a user extra the profile opens for the logged-in account.
        Activity own = Live.open(UserActivity.class, new Intent(RuntimeEnvironment.getApplication(), UserActivity.class));
        View o = own.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(o).contains("Giulia Verdi")));
        assertTrue(Live.texts(o).contains("Scrivi un post\nFoto / video"));
        assertEquals(View.GONE, own.findViewById(R.id.follow).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.messages).getVisibility());
    }

    private static int requests() {
        try {
            // Rethrows any failure as AssertionError, which is unchecked, so the call can sit
            // inside the waitFor condition above.
            return API.getFollowRequests().dai().length;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> markers(ViewGroup map) {
        List<String> titles = new ArrayList<>();
        // Only children tagged with a Marker count, and their titles are collected in child order.
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i).getTag() instanceof Marker)
                titles.add(((Marker) map.getChildAt(i).getTag()).getTitle());
        return titles;
    }

    /** Suggested users as a list, then on the map, grouped when zoomed out; a marker opens the profile. */
    @Test
    public void suggestedUsersOnTheMap() throws Exception {
        Live.start("giulia@fuudly.it");
        Activity a = Live.open(UsersActivity.class, new Intent(RuntimeEnvironment.getApplication(), UsersActivity.class));
        assertTrue(Live.waitFor(() -> Live.texts(a.getWindow().getDecorView()).contains("Paolo Neri")));
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
        // The map is brought up by clicking each CustomSwitch in the toolbar.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof CustomSwitch)
                toolbar.getChildAt(i).performClick();
        ViewGroup map = (ViewGroup) a.findViewById(R.id.map);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The markers come as the avatars load, without the camera moving.
        assertTrue(Live.waitFor(() -> markers(map).size() == 3));
        // Compared as sets, so the order of markers among the map's children does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Laura", "Chiara", "Paolo")), new HashSet<>(markers(map)));

        Fragment list = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) list.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> m[0] = g);
        Live.idle();
        // Zooming out to level 3 around 41, 13 must group two users into one marker titled with
        // its count, 2, and leave one user's marker on its own.
        m[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41, 13), 3));
        assertEquals(new HashSet<>(Arrays.asList("Laura", "2")), new HashSet<>(markers(map)));

        // Clicks the view of the marker that still stands for a single user.
        for (int i = 0; i < map.getChildCount(); i++)
            if (map.getChildAt(i).getTag() instanceof Marker && "Laura".equals(((Marker) map.getChildAt(i).getTag()).getTitle()))
                map.getChildAt(i).performClick();
        // That marker must open the profile of user 2.
        assertEquals("2", ((UsersElement) started(a).getSerializableExtra(UserActivity.USER_ELEMENT)).id);
    }

    @Test
    public void visualBookPagesOpenTheirElements() throws Exception {
        Live.start("mario@fuudly.it");
        Activity p = profile("2");
        assertTrue(Live.waitFor(() -> Live.texts(p.getWindow().getDecorView()).contains("Scopri il visual book")));
        Live.tap(p.getWindow().getDecorView(), "Scopri il visual book di Laura");
        Activity book = Live.next(p);
        View d = book.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Laura\nvisual book")));
        // The first page's button opens the single element view for element 41 of user 2; opening
        // that intent then checks the element's caption.
        Live.tap(d, "Vedi la foto");
        Intent i = started(book);
        assertEquals("41", i.getStringExtra(SingleElementViewActivity.ELEMENT_ID));
        assertEquals("2", i.getStringExtra(SingleElementViewActivity.USER_ID));
        Activity single = Live.open(SingleElementViewActivity.class, i);
        assertTrue(Live.waitFor(() -> Live.texts(single.getWindow().getDecorView()).contains("Il tagliere di oggi")));

        ((ViewPager) book.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        Live.idle();
        Live.tap(d, "Vai alla ricetta");
        assertEquals(RecipeActivity.class.getName(), started(book).getComponent().getClassName());
    }

    /** The cover's arrow leads on whenever a page follows it, a single one too. */
    @Test
    public void visualBookOfOneElement() throws Exception {
        Live.start("chiara@fuudly.it");
        // Deletes every media element in user 5's stream, so the book is left with one page after
        // its cover.
        for (StreamElement e : API.getUserStream("5", null).dai())
            if (e instanceof MediaElement)
                assertTrue(API.deleteStreamElement(e).dai());
        Activity book = Live.open(VisualBook.class, new Intent(RuntimeEnvironment.getApplication(), VisualBook.class)
                .putExtra(VisualBook.USER_ELEMENT, API.getUser("5").dai()));
        ViewPager pager = (ViewPager) book.findViewById(R.id.viewPager);
        // Two pager children are the cover and that single page.
        assertTrue(Live.waitFor(() -> pager.getChildCount() == 2));
        for (int i = 0; i < 2; i++) {
            View page = pager.getChildAt(i);
            // A page showing the cover title is the cover, and only the cover must show its next
            // arrow.
            boolean isCover = Live.withText(page, "Chiara\nvisual book") != null;
            assertEquals(isCover ? View.VISIBLE : View.GONE, page.findViewById(R.id.next).getVisibility());
        }
    }

    /** A book with nothing in it comes without a cover, and one that can't load: both open empty. */
    @Test
    public void visualBookEmptyOrNotLoaded() throws Exception {
        Live.start("mario@fuudly.it");
        // User 4 has nothing to show; user 2 is opened after the fixture stops, so that book
        // cannot load.
        for (UsersElement u : new UsersElement[]{API.getUser("4").dai(), API.getUser("2").dai()}) {
            if (u.id.equals("2"))
                Live.stop();
            Activity book = Live.open(VisualBook.class, new Intent(RuntimeEnvironment.getApplication(), VisualBook.class)
                    .putExtra(VisualBook.USER_ELEMENT, u));
            long opened = System.currentTimeMillis();
            // Two seconds of waiting, result ignored, so any load has finished before the pager is
            // checked for zero children.
            Live.waitFor(() -> System.currentTimeMillis() > opened + 2000);
            assertEquals(0, ((ViewPager) book.findViewById(R.id.viewPager)).getChildCount());
        }
    }

    @Test
    public void followRequestsAcceptedAndRefused() throws Exception {
        Live.start("mario@fuudly.it");
        Activity a = Live.open(FollowRequestActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowRequestActivity.class));
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Giulia Verdi")));
        Live.tap(d, "Accetta");
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Accettata")));
        // Accepting must raise user 1's followers to 3.
        assertEquals(3, API.getUserFollowers("1").dai().length);

        API.login("giulia@fuudly.it", "fuudly").dai();
        Activity g = Live.open(FollowRequestActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowRequestActivity.class));
        View gd = g.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(gd).contains("Paolo Neri")));
        // As user 3, refusing the remaining request must empty the list and leave one follower.
        Live.tap(gd, "Rifiuta");
        assertTrue(Live.waitFor(() -> Live.texts(gd).contains("Rifiutata")));
        assertEquals(0, API.getFollowRequests().dai().length);
        assertEquals(1, API.getUserFollowers("3").dai().length);
    }

    /** The row of the list showing this user, as the list's adapter made it. */
    private static View row(View root, String name) {
        View v = Live.withText(root, name);
        // Climbs until the parent is the GridView, so the view returned is the adapter's row, the
        // unit it rebinds.
        while (!(v.getParent() instanceof GridView))
            v = (View) v.getParent();
        return v;
    }

    /** Taps the button on the row, which then scrolls to show the other row's user before the server answers. */
    private static void tapThenScroll(View row, int button, View other) {
        // A paused executor holds the AsyncTask requests started by the click, so they have not
        // run when the row is rebound.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        row.findViewById(button).performClick();
        GridView grid = (GridView) row.getParent();
        // Asks the adapter to rebind this row to the other user's position, passing the row as the
        // view to reuse, as a scroll would; only then do the held requests run, and their answer
        // must still land on the user that was tapped.
        grid.getAdapter().getView(grid.getPositionForView(other), row, grid);
        requests.runAll();
        // Clearing the override brings back the normal executor for later steps.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Live.idle();
    }

    @Test
    public void followRequestAnswersStayWithTheirUsers() throws Exception {
        Live.start("laura@fuudly.it");
        // The request to user 3 is made before logging in as user 3, so two requests are listed.
        API.follow(API.getUser("3").dai()).dai(); // Giulia is private: a request
        API.login("giulia@fuudly.it", "fuudly").dai();
        Activity a = Live.open(FollowRequestActivity.class, new Intent(RuntimeEnvironment.getApplication(), FollowRequestActivity.class));
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Paolo Neri") && Live.texts(d).contains("Laura Bianchi")));
        tapThenScroll(row(d, "Paolo Neri"), R.id.acceptRequest, row(d, "Laura Bianchi"));
        // The row is looked up again by name, because row views may have been rebound.
        assertTrue(Live.waitFor(() -> Live.texts(row(d, "Paolo Neri")).contains("Accettata")));
        tapThenScroll(row(d, "Laura Bianchi"), R.id.refuseRequest, row(d, "Paolo Neri"));
        assertTrue(Live.waitFor(() -> Live.texts(row(d, "Paolo Neri")).contains("Accettata")
                && Live.texts(row(d, "Laura Bianchi")).contains("Rifiutata")));
        // The accepted request brings user 3 to two followers; the refused one adds none.
        assertEquals(2, API.getUserFollowers("3").dai().length);
    }

    @Test
    public void newFuudlers() throws Exception {
        Live.start("paolo@fuudly.it");
        Activity a = Live.open(NewUsersActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewUsersActivity.class));
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Chiara Esposito")));
        assertTrue(Live.texts(d).contains("Laura Bianchi"));
        Live.tap(d, "Laura Bianchi");
        // Tapping a row must start the profile of that user, id 2.
        assertEquals("2", ((UsersElement) started(a).getSerializableExtra(UserActivity.USER_ELEMENT)).id);
    }

    /** The follow icon of the row showing this name. */
    private static ImageView followIcon(View root, String name) {
        View v = Live.withText(root, name);
        // Climbs until the subtree holds a follow view, the smallest ancestor that is the user's
        // row.
        while (v.findViewById(R.id.follow) == null)
            v = (View) v.getParent();
        return (ImageView) v.findViewById(R.id.follow);
    }

    private static int icon(ImageView v) {
        // Robolectric's shadow reports the drawable resource the icon was created from.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void newFuudlerFollowIconShowsEachTap() throws Exception {
        Live.start("paolo@fuudly.it");
        Activity a = Live.open(NewUsersActivity.class, new Intent(RuntimeEnvironment.getApplication(), NewUsersActivity.class));
        View d = a.getWindow().getDecorView();
        assertTrue(Live.waitFor(() -> Live.texts(d).contains("Chiara Esposito")));
        assertEquals(R.drawable.segui, icon(followIcon(d, "Chiara Esposito")));
        // Each tap must flip the icon, to accetta_richiesta after following and back to segui
        // after unfollowing; the icon is looked up again every time.
        followIcon(d, "Chiara Esposito").performClick();
        assertTrue(Live.waitFor(() -> icon(followIcon(d, "Chiara Esposito")) == R.drawable.accetta_richiesta));
        followIcon(d, "Chiara Esposito").performClick();
        assertTrue(Live.waitFor(() -> icon(followIcon(d, "Chiara Esposito")) == R.drawable.segui));
    }
}
