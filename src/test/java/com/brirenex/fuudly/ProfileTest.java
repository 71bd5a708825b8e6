/*
 * Robolectric tests that drive PreferencesActivity and NotifySettingsActivity against a session
 * started by Live, then read the result back through API. Most tests begin with openPreferences,
 * which logs Mario in, waits for his user info and opens the preferences screen, and tearDown
 * stops the session after every test. Form input goes through field, dialogs are reached through
 * ShadowDialog, and each save is checked by polling API inside Live.waitFor. The notification test
 * reopens the settings screen through settings(), stops it to save the switches, and compares them
 * with what saved() reads from the backend.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.activitys.NotifySettingsActivity;
import com.brirenex.fuudly.activitys.PreferencesActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.objects.UserElement;
import com.brirenex.fuudly.widget.CustomSwitch;

import widgets.TagEditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/** Editing the profile and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Runs after every test, including a failed one, so a session never carries over into the next
     * test.
     */
    @After
    public void tearDown() {
        Live.stop();
    }

    /** Mario opens his preferences from the Other menu. */
    private PreferencesActivity openPreferences() {
        // The screen is opened only once API.getUserInfo() is non-null, so the form is filled from
        // Mario's profile; editProfile relies on this when it expects the name field to read
        // "Mario".
        Live.start("mario@fuudly.it");
        assertTrue(Live.waitFor(() -> API.getUserInfo() != null));
        return Live.open(PreferencesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class));
    }

    /**
     * Returns the field so a test can later read the error that validation set on it.
     */
    private static EditText field(PreferencesActivity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        return e;
    }

    @Test
    public void editProfile() throws Exception {
        PreferencesActivity a = openPreferences();
        assertEquals("Mario", ((EditText) a.findViewById(R.id.name)).getText().toString());
        field(a, R.id.name, "Marco");
        field(a, R.id.overYou, "Cucino pasta");
        field(a, R.id.home_location, "Palermo, Italia");
        field(a, R.id.tags, "pasta,dolci,vegano");
        ((Spinner) a.findViewById(R.id.gender_spinner)).setSelection(2);
        a.findViewById(R.id.chef).performClick();
        field(a, R.id.chefName, "Trattoria Marco");
        a.findViewById(R.id.privacySwitch).performClick();
        // The click only asks for the dialog; Live.idle lets it be shown before getLatestDialog
        // reads it.
        a.findViewById(R.id.birth_day).performClick();
        Live.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May, and the saved date is expected as
        // 1990-05-01.
        picker.updateDate(1990, 4, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Puts a photo named "ritratto" on the device; each choosePhoto below picks it, first for
        // the profile picture and then for the cover, which are expected back as picture.jpg and
        // cover.jpg under user 1.
        Live.deviceMedia("ritratto", false);
        a.findViewById(R.id.selectPhoto).performClick();
        Live.choosePhoto(a);
        a.findViewById(R.id.selectCoverPhoto).performClick();
        Live.choosePhoto(a);

        a.findViewById(R.id.saveBtn).performClick();
        // The save is done only when the cached user info shows the new first name, so the server
        // checks below run after it.
        assertTrue(Live.waitFor(() -> "Marco".equals(API.getUserInfo().first_name)));
        UserElement me = API.getUser("1").dai();
        // Spinner position 2 is stored on the server as "UNDEFINED".
        assertEquals("UNDEFINED", me.gender);
        assertEquals("CHEF", me.type);
        assertEquals("Trattoria Marco", me.chefName);
        // The single location text "Palermo, Italia" comes back split at the comma into city and
        // nation.
        assertEquals("Palermo", me.city);
        assertEquals("Italia", me.nation);
        assertEquals("[pasta, dolci, vegano]", me.hashTags.toString());
        // The one click on the privacy switch turns the public profile off.
        assertFalse(me.publicProfile);
        assertEquals("1990-05-01", new SimpleDateFormat("yyyy-MM-dd").format(me.birthdate.getTime()));
        assertTrue(me.icon_url.endsWith("/data/users/1/picture.jpg"));
        assertTrue(me.cover.endsWith("/data/users/1/cover.jpg"));

        // The profile screen shows the new first name with the unchanged surname, and city, nation
        // and type on two lines.
        UserActivity profile = Live.open(UserActivity.class, new Intent(a, UserActivity.class));
        assertTrue(Live.waitFor(() -> Live.texts(profile.getWindow().getDecorView()).contains("Marco Rossi")));
        assertTrue(Live.texts(profile.getWindow().getDecorView()).contains("Palermo Italia\nChef"));
    }

    @Test
    public void formRules() throws Exception {
        PreferencesActivity a = openPreferences();
        // Choosing blogger shows the blogger fields and hides the chef fields.
        a.findViewById(R.id.blogger).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.bloggerExtra).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.chefExtra).getVisibility());

        EditText name = field(a, R.id.name, "");
        EditText surname = field(a, R.id.surname, "");
        EditText email = field(a, R.id.email, "mario@");
        EditText password = field(a, R.id.password, "corta");
        // Every field is checked in one save: empty name and surname, "mario@" as malformed email,
        // and "corta", five characters against a minimum of six; focus goes to the name field, the
        // first one in error.
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals("Inserisci nome", name.getError().toString());
        assertEquals("Inserisci cognome", surname.getError().toString());
        assertEquals("Inserisci un'email valida", email.getError().toString());
        assertEquals("La password deve essere lunga almeno 6 caratteri", password.getError().toString());
        assertTrue(name.hasFocus());

        // An empty email gets its own message, distinct from the one for a malformed address.
        field(a, R.id.email, "");
        a.findViewById(R.id.saveBtn).performClick();
        assertEquals("Inserisci un'email", email.getError().toString());
    }

    /** The form shows the profile as it is now: tags changed elsewhere replace the shown ones. */
    @Test
    public void theFormFollowsTheProfile() throws Exception {
        PreferencesActivity a = openPreferences();
        UserElement me = (UserElement) API.getUserInfo().clone();
        me.hashTags = new ArrayList<>(Arrays.asList("pizza"));
        // The tag change is saved straight through API, not through the open form.
        assertTrue(API.editProfile(me, null, null).dai());
        // After the cached info is refreshed, the form must replace its shown tags with the single
        // tag "pizza".
        API.updateUserInfo();
        TagEditText tags = a.findViewById(R.id.tags);
        assertTrue(Live.waitFor(() -> tags.getTags().equals(Arrays.asList("pizza"))));
    }

    /** A birth date picker closed without a date saves none. */
    @Test
    public void aCancelledBirthDateIsNotSaved() throws Exception {
        // Logs in as Paolo; the server record checked at the end is read as user "4".
        Live.start("paolo@fuudly.it");
        assertTrue(Live.waitFor(() -> API.getUserInfo() != null));
        PreferencesActivity a = Live.open(PreferencesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class));
        a.findViewById(R.id.birth_day).performClick();
        Live.idle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Changing the bio gives the save something to show: waiting for it proves the save
        // finished before the birth date is checked.
        field(a, R.id.overYou, "Cucino la domenica");
        a.findViewById(R.id.saveBtn).performClick();
        assertTrue(Live.waitFor(() -> "Cucino la domenica".equals(API.getUserInfo().bio)));
        assertNull(API.getUser("4").dai().birthdate);
    }

    /** The settings screen, opened as PreferencesActivity opens it; stopping it saves. */
    private static ActivityController<NotifySettingsActivity> settings(PreferencesActivity from) {
        // Robolectric only records the intent the click starts; it is taken from the shadow and
        // used to build the activity.
        from.findViewById(R.id.notifyManager).performClick();
        Intent i = shadowOf(from).getNextStartedActivity();
        // setup drives the activity through create, start and resume.
        ActivityController<NotifySettingsActivity> c = Robolectric.buildActivity(NotifySettingsActivity.class, i).setup();
        ViewGroup rows = c.get().findViewById(R.id.notify_switch_container);
        // the cached answer comes first; the checks read the server's
        BaseFragment f = (BaseFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // The seven rows are the categories that notificationSettings walks by index 0 to 6.
        assertTrue(Live.waitFor(() -> f.lastOriginHead == NetUtils.Origin.WEB && rows.getChildCount() == 7));
        return c;
    }

    /**
     * Returns the switch inside the i-th category row of the container.
     */
    private static CustomSwitch row(NotifySettingsActivity a, int i) {
        return ((ViewGroup) a.findViewById(R.id.notify_switch_container)).getChildAt(i).findViewById(R.id.switch_);
    }

    /** The settings as the backend keeps them. */
    private static JSONObject saved() {
        try {
            // A missing "values" object becomes an empty one so optInt falls back to its default;
            // any error becomes an AssertionError, which needs no throws clause.
            JSONObject v = API.getNotificationPreferences().dai().optJSONObject("values");
            return v == null ? new JSONObject() : v;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void notificationSettings() throws Exception {
        PreferencesActivity prefs = openPreferences();
        ActivityController<NotifySettingsActivity> c = settings(prefs);
        NotifySettingsActivity a = c.get();
        CustomSwitch all = a.findViewById(R.id.switch_all);
        // With nothing saved, the master switch is not on the left and the category rows are
        // hidden.
        assertFalse(all.isOnLeft());
        assertEquals(View.GONE, a.findViewById(R.id.notify_switch_container).getVisibility());

        // Moving the master switch to the left shows the seven category rows.
        all.performClick();
        Live.idle();
        assertTrue(all.isOnLeft());
        assertEquals(View.VISIBLE, a.findViewById(R.id.notify_switch_container).getVisibility());
        // nothing saved yet: every category is on
        for (int i = 0; i < 7; i++)
            assertFalse(row(a, i).isOnLeft());
        // Moves the first row, "like", to the left; pause and stop then save.
        row(a, 0).performClick();
        c.pause().stop();
        // A switch on the left is stored as 0 and one off it as 1; the default -1 makes sure
        // "like" was written and not just absent.
        assertTrue(Live.waitFor(() -> saved().optInt("like", -1) == 0 && saved().optInt("comment") == 1));

        // Reopening shows the saved state: master and first row on the left, second row not.
        c = settings(prefs);
        a = c.get();
        all = a.findViewById(R.id.switch_all);
        assertTrue(all.isOnLeft());
        assertTrue(row(a, 0).isOnLeft());
        assertFalse(row(a, 1).isOnLeft());
        all.performClick();
        Live.idle();
        assertFalse(all.isOnLeft());
        c.pause().stop();
        // Moving the master switch back is saved as enable_all 1.
        assertTrue(Live.waitFor(() -> saved().optInt("enable_all") == 1));

        // On the third opening the master switch is off the left and the category rows are hidden
        // again.
        a = settings(prefs).get();
        assertFalse(((CustomSwitch) a.findViewById(R.id.switch_all)).isOnLeft());
        assertEquals(View.GONE, a.findViewById(R.id.notify_switch_container).getVisibility());
    }
}
