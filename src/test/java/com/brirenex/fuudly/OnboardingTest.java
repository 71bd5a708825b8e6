/*
 * Walks the onboarding that WelcomeActivity shows after sign-up, page by page: photo, bio with
 * birth date, users to follow, interests, and finally the start of MainActivity, then checks
 * through API what reached the server. Each page is fetched anew with page(), because every step
 * replaces the fragment in R.id.container. Other tests run the same pages with the fixture
 * stopped, leave a page by going back, and turn on the two demo flags of API. Those flags are
 * static, so tearDown resets them.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.LoginActivity;
import com.brirenex.fuudly.activitys.WelcomeActivity;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;

/** The onboarding after sign-up, the demo modes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class OnboardingTest {

    @After
    public void tearDown() {
        // Both flags are static on API; one left set would change how later tests load their data.
        API.DEMO_MODE_OBJECT = API.DEMO_MODE_JSON = false;
        Live.stop();
    }

    static View page(WelcomeActivity w) {
        // Runs pending main-looper work first, so a page change just requested is committed before
        // its fragment is read.
        Live.idle();
        return w.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** Picks the date in the birth date's picker. */
    static void birthDate(View bio, int year) {
        bio.findViewById(R.id.bornDate).performClick();
        Live.idle();
        // The click opens a DatePickerDialog, taken here as the latest dialog shown.
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 sets the first of May of the given year.
        d.updateDate(year, 4, 1);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.idle();
    }

    @Test
    public void signupThenPhotoBioFuudlersAndInterests() throws Exception {
        Live.start(null);
        LoginActivity login = Live.open(LoginActivity.class, new Intent());
        // Signup is clicked once before the fields are filled and again after; the second click is
        // the one whose result is awaited.
        login.findViewById(R.id.signup).performClick();
        String[] values = {"nina@fuudly.it", "segreta", "Nina", "Verdi"};
        int[] fields = {R.id.email, R.id.password, R.id.firstName, R.id.lastName};
        for (int i = 0; i < 4; i++)
            ((EditText) login.findViewById(fields[i])).setText(values[i]);
        login.findViewById(R.id.signup).performClick();
        // Waits both for the login screen to finish and for user info to be set, so the next
        // activity is read only after sign-up succeeded.
        assertTrue(Live.waitFor(() -> login.isFinishing() && API.getUserInfo() != null));
        WelcomeActivity welcome = Live.next(login);

        View v = page(welcome);
        assertEquals("Benvenuto, Nina!", ((TextView) v.findViewById(R.id.title)).getText().toString());
        v.findViewById(R.id.photo).performClick();
        Live.choosePhoto(welcome, Live.jpeg("nina"));
        v.findViewById(R.id.nextBtn).performClick();

        v = page(welcome);
        ((EditText) v.findViewById(R.id.bio)).setText("Cucino ogni domenica");
        ((EditText) v.findViewById(R.id.city)).setText("Catania, Italia");
        // A birth year five years back fails the age rule: next must stay on this page and set the
        // field's error. 1990 then passes.
        birthDate(v, new GregorianCalendar().get(GregorianCalendar.YEAR) - 5);
        v.findViewById(R.id.nextBtn).performClick();
        assertEquals("Devi avere almeno 13 anni", ((EditText) v.findViewById(R.id.bornDate)).getError().toString());
        birthDate(v, 1990);
        v.findViewById(R.id.nextBtn).performClick();
        // The fuudlers page is recognised by its container, since the page index is not exposed.
        assertTrue(Live.waitFor(() -> page(welcome).findViewById(R.id.fuudlersContainer) != null));

        View fuudlers = page(welcome);
        assertTrue(Live.waitFor(() -> Live.texts(fuudlers).contains("Laura Bianchi")));
        View laura = MainScreenTest.find(fuudlers, "Laura Bianchi");
        // Climbs from the name's view to the direct child of the container, so the follow button
        // found belongs to this user's row.
        while (laura.getParent() != fuudlers.findViewById(R.id.fuudlersContainer))
            laura = (View) laura.getParent();
        laura.findViewById(R.id.follow).performClick();
        UsersElement l = new UsersElement("2");
        // Following is checked for user id 2, the row tapped above.
        assertTrue(Live.waitFor(() -> API.isFollowing(l)));
        fuudlers.findViewById(R.id.nextBtn).performClick();

        View interests = page(welcome);
        ListView list = (ListView) interests.findViewById(R.id.listView);
        assertTrue(Live.waitFor(() -> MainScreenTest.find(list, "#pizza") != null));
        ((View) MainScreenTest.find(list, "#pasta").getParent()).performClick();
        ((View) MainScreenTest.find(list, "#pizza").getParent()).performClick();
        interests.findViewById(R.id.nextBtn).performClick();
        // The last next must start MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and only once, so a
        // second queued start fails the null check.
        assertTrue(Live.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null));
        Intent main = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull("MainActivity once", shadowOf(welcome).getNextStartedActivity());

        UserElement nina = API.getUser(API.getUserId()).dai();
        assertEquals("Cucino ogni domenica", nina.bio);
        // The city field "Catania, Italia" is stored split at the comma: city "Catania", nation
        // "Italia".
        assertEquals("Catania", nina.city);
        assertEquals("Italia", nina.nation);
        assertEquals(1990, nina.birthdate.get(GregorianCalendar.YEAR));
        assertEquals(Arrays.asList("pasta", "pizza"), nina.hashTags);
        // The chosen photo must have been uploaded under the server's data path; the URL itself is
        // the failure message.
        assertTrue(nina.icon_url, nina.icon_url.startsWith(API.BASE_URL + "/data/"));
    }

    /** With the server gone the onboarding still ends, with no fuudlers nor interests to pick. */
    @Test
    public void withTheServerGoneTheOnboardingEnds() throws Exception {
        Live.start("paolo@fuudly.it");
        // Waits for user info so the welcome screen opens on a logged-in account.
        assertTrue(Live.waitFor(() -> API.getUserInfo() != null));
        WelcomeActivity welcome = Live.open(WelcomeActivity.class, new Intent());
        // The fixture stops after the screen opens, so every page from here meets a failing
        // server.
        Live.stop();
        // Next on the photo page, then skip on the bio page.
        page(welcome).findViewById(R.id.nextBtn).performClick();
        page(welcome).findViewById(R.id.skip).performClick();
        long shown = System.currentTimeMillis();
        // Gives the fuudlers page two seconds for its failing load; the wait's result is not
        // checked.
        Live.waitFor(() -> System.currentTimeMillis() > shown + 2000);
        // Skip on the fuudlers page, then next on an interests page with nothing to pick, which
        // must still start MainActivity.
        page(welcome).findViewById(R.id.skip).performClick();
        page(welcome).findViewById(R.id.nextBtn).performClick();
        assertTrue(Live.waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    /** A page left stops its work: the first page its animations, the second its move on after saving. */
    @Test
    public void leftPagesStopTheirWork() throws Exception {
        Live.start("paolo@fuudly.it");
        assertTrue(Live.waitFor(() -> API.getUserInfo() != null));
        WelcomeActivity welcome = Live.open(WelcomeActivity.class, new Intent());
        page(welcome).findViewById(R.id.nextBtn).performClick();
        // After the first page is left, seven seconds of main-looper time run; a zero next-task
        // time means nothing is left scheduled, so the page stopped its animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        View bio = page(welcome);
        ((EditText) bio.findViewById(R.id.bio)).setText("Cucino ogni domenica");
        birthDate(bio, 1990);
        bio.findViewById(R.id.nextBtn).performClick();
        // Back comes right after next: the save must still reach the server, but the page must not
        // move on, so the page with add_photo is shown again.
        welcome.onBackPressed();
        assertTrue(Live.waitFor(() -> "Cucino ogni domenica".equals(API.getUserInfo().bio)));
        assertTrue(page(welcome).findViewById(R.id.add_photo) != null);
    }

    @Test
    public void objectDemoModeShowsTheSampleHomeAndFeed() throws Exception {
        Live.start(null);
        // The flag is set before logging out and back in, so the demo account runs in object demo
        // mode from its login on.
        API.DEMO_MODE_OBJECT = true;
        API.logOut();
        assertTrue(API.login("demo@fuudly.it", "demo").dai());
        Live.idle();
        MainActivity main = Live.open(MainActivity.class, new Intent());
        // Reads the pager adapter's fragments list directly; index 0 is the home page.
        View home = ((MainActivity.ViewPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.viewPager))
                .getAdapter()).fragments.get(0).getView();
        assertTrue(Live.waitFor(() -> Live.texts(home).contains("Da provare tutti i giorni!!")));
        assertTrue(Live.texts(home).contains("Crepes di grano saraceno"));
        android.support.v4.app.Fragment feed = ((MainActivity.ViewPagerAdapter) ((android.support.v4.view.ViewPager) main
                .findViewById(R.id.viewPager)).getAdapter()).fragments.get(1);
        // Index 1 is the feed, which must show seven items.
        assertTrue(Live.waitFor(() -> MainScreenTest.items(feed).size() == 7));
        assertTrue(Live.texts(feed.getView()).contains("Wow O.O !"));
        ((android.view.ViewGroup) main.findViewById(R.id.viewPagerIndicator)).getChildAt(5).performClick();
        Live.idle();
        View other = ((MainActivity.ViewPagerAdapter) ((android.support.v4.view.ViewPager) main
                .findViewById(R.id.viewPager)).getAdapter()).fragments.get(5).getView();
        assertTrue(Live.texts(other).contains("Laura Bianchi"));
        other.findViewById(R.id.goToProfile).performClick();
        android.app.Activity profile = Live.next(main);
        // The profile opened from that page must show 12 followers once it has loaded.
        assertTrue(Live.waitFor(() -> "12".equals(((TextView) profile.findViewById(R.id.followerCount)).getText().toString())));
    }

    @Test
    public void jsonDemoModeListsTheBundledInterests() throws Exception {
        Live.start("mario@fuudly.it");
        // Set after Live.start, so the interests list is read from the bundled file.
        API.DEMO_MODE_JSON = true;
        WelcomeActivity welcome = Live.open(WelcomeActivity.class, new Intent());
        // Next, skip, skip moves from the photo page past bio and fuudlers to interests.
        page(welcome).findViewById(R.id.nextBtn).performClick();
        page(welcome).findViewById(R.id.skip).performClick();
        page(welcome).findViewById(R.id.skip).performClick();
        ListView list = (ListView) page(welcome).findViewById(R.id.listView);
        // "vino" is in the bundled file only, not on the server
        assertTrue(Live.waitFor(() -> MainScreenTest.find(list, "#vino") != null));
    }
}
