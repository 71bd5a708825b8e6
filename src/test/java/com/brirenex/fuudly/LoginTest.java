package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.brirenex.fuudly.activitys.LoginActivity;
import com.brirenex.fuudly.activitys.PreferencesActivity;
import com.brirenex.fuudly.activitys.WelcomeActivity;
import com.brirenex.fuudly.objects.MainMenuObjects;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in / sign up through the login screen and its error paths; logout and account deletion back to it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity login;

    @Before
    public void setUp() {
        Live.start(null);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Live.stop();
    }

    /** Fills the fields in screen order, presses the button and waits for the server's answer. */
    private void send(int button, String... values) {
        // The fields are matched to values by position, so two values set only email and password
        // and leave the name fields as they are.
        int[] ids = {R.id.email, R.id.password, R.id.firstName, R.id.lastName};
        for (int i = 0; i < values.length; i++)
            ((EditText) login.findViewById(ids[i])).setText(values[i]);
        final View b = login.findViewById(button);
        b.performClick();
        // The wait ends once the button is enabled again or the screen is finishing; if neither
        // happens within Live.waitFor's 10 s, the test fails here.
        assertTrue(Live.waitFor(() -> b.isEnabled() || login.isFinishing()));
    }

    private static String started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so each call sees a different
        // intent, or null once none are left.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void loginWithASeededUserOpensTheMainScreen() throws Exception {
        send(R.id.login, "mario@fuudly.it", "fuudly");
        // peek leaves the intent in place, so started() on the next line can still consume it, and
        // its flags can be checked afterwards.
        Intent next = shadowOf(login).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started(login));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(login.isFinishing());
        assertEquals("1", API.getUserId());
    }

    @Test
    public void signupAsksTheNamesThenOpensTheOnboarding() throws Exception {
        // The first press, with no names, only reveals the name fields and starts nothing; the
        // second press, with names filled in, completes the signup.
        send(R.id.signup, "anna@fuudly.it", "segreta");
        assertEquals(View.VISIBLE, login.findViewById(R.id.firstName).getVisibility());
        assertNull(started(login));

        send(R.id.signup, "anna@fuudly.it", "segreta", "Anna", "Gialli");
        assertEquals(WelcomeActivity.class.getName(), started(login));
        assertTrue(API.isLogged());
    }

    @Test
    public void errorsKeepTheScreen() throws Exception {
        // An empty password is rejected on the field itself, and no toast appears.
        send(R.id.login, "mario@fuudly.it", "");
        assertEquals(login.getString(R.string.login_required), ((EditText) login.findViewById(R.id.password)).getError().toString());
        assertNull(ShadowToast.getLatestToast());

        send(R.id.login, "mario@fuudly.it", "sbagliata");
        assertEquals("E-mail o password errati", ShadowToast.getTextOfLatestToast());

        // With the backend stopped the request cannot reach a server, so the generic login_failed
        // toast replaces the server's own message.
        Live.stop();
        send(R.id.login, "mario@fuudly.it", "fuudly");
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(API.isLogged());
        assertFalse(login.isFinishing());
        assertNull(started(login));
    }

    /** The screen closed and restarted MainActivity, which hands over to the login screen. */
    private static void assertLandsOnLogin(Activity from) {
        assertFalse(API.isLogged());
        assertTrue(from.isFinishing());
        Intent restart = shadowOf(from).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // create() is enough here, because the redirect to login is already visible as the next
        // started activity.
        Activity again = Robolectric.buildActivity(MainActivity.class, restart).create().get();
        assertEquals(LoginActivity.class.getName(), started(again));
    }

    @Test
    public void logoutAndDeleteAccountLandOnLogin() throws Exception {
        // Statics outlive a test here, and every test's Base.onCreate appends the menu again.
        MainMenuObjects.menuElements.clear();
        MainMenuObjects.init();
        // Logging in through the API before building MainActivity keeps it from redirecting, as
        // the null check on the next line asserts.
        assertTrue(API.login("mario@fuudly.it", "fuudly").dai());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(started(main));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(MainMenuObjects.menuElements.indexOf(MainMenuObjects.altro), false);
        // Runs the looper so the page switch takes effect before logOut is clicked.
        Live.idle();
        main.findViewById(R.id.logOut).performClick();
        assertLandsOnLogin(main);

        assertTrue(API.login("laura@fuudly.it", "fuudly").dai());
        final PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        prefs.findViewById(R.id.deleteProfile).performClick();
        // Confirms the deletion dialog that deleteProfile opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion answer arrives from a background thread, so the test waits for the screen
        // to finish.
        assertTrue(Live.waitFor(prefs::isFinishing));
        assertLandsOnLogin(prefs);
        // Once the account is deleted, logging in as that user gives null.
        assertNull(API.login("laura@fuudly.it", "fuudly").dai());
    }
}
