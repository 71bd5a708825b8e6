/*
 * Exercises the points and prize screens against the test backend. It covers which prizes can be
 * requested with the points held; requesting a lesson or a gadget sent to an address; the points
 * history; prizes still showing once the backend is stopped; and invitations by email or through
 * the Facebook SDK. Prize rows are found by walking the RecyclerView's laid-out children for a
 * matching title, and dialog text is read from the latest dialog while it shows. tapThenClose
 * holds AsyncTask work in a paused executor, so an invite dialog can be closed before the server's
 * answer lands.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.PrizeActivity;
import com.brirenex.fuudly.activitys.PrizeAddressActivity;
import com.brirenex.fuudly.activitys.PrizeHistoryActivity;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Points and prize catalogue, prize requests, invitations, points history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class PrizeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Live.stop();
    }

    /** Mario (350 points) opens his points from the Other menu. */
    private PrizeActivity openPrizes() {
        Live.start("mario@fuudly.it");
        // The activity is opened directly with an explicit intent, not through the Other menu.
        PrizeActivity a = Live.open(PrizeActivity.class, new Intent(app, PrizeActivity.class));
        // The knife set row being bound shows the catalogue has loaded; request returns null until
        // then.
        assertTrue(Live.waitFor(() -> request(a, "Set di coltelli da chef") != null));
        return a;
    }

    /** The "request" button of the prize with this title. */
    private static View request(PrizeActivity a, String title) {
        // Only children currently laid out are searched, so a row scrolled off screen is not
        // found.
        RecyclerView list = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && title.equals(t.getText().toString()))
                return list.getChildAt(i).findViewById(R.id.requestPrize);
        }
        // No laid-out row has this title, for instance while the list is still loading.
        return null;
    }

    private static String points(PrizeActivity a) {
        return ((TextView) a.findViewById(R.id.points)).getText().toString();
    }

    private static String shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or the latest one was dismissed, so a test can assert
        // that nothing is showing.
        return d == null || !d.isShowing() ? "" : Live.texts(d.getWindow().getDecorView());
    }

    @Test
    public void lessonPrize() {
        PrizeActivity a = openPrizes();
        // Mario holds 350 points. The knife set costs more than that, so its button is disabled,
        // while the apron, at 100, can be requested.
        assertEquals("350", points(a));
        assertTrue(Live.texts(a.findViewById(R.id.recyclerView)).contains("Punti richiesti: 300"));
        assertFalse(request(a, "Set di coltelli da chef").isEnabled());
        assertTrue(request(a, "Grembiule Fuudly").isEnabled());

        request(a, "Videolezione: Pasta fresca fatta in casa").performClick();
        // The lesson costs 300, so the points drop from 350 to 50.
        assertTrue(Live.waitFor(() -> "50".equals(points(a))));
        assertTrue(shownDialog().contains("Ti abbiamo inviato una email"));
        // 50 points are now below the apron's 100, so its button turns disabled.
        assertFalse(request(a, "Grembiule Fuudly").isEnabled());
    }

    @Test
    public void gadgetPrizeThenHistory() throws Exception {
        PrizeActivity a = openPrizes();
        request(a, "Grembiule Fuudly").performClick();
        PrizeAddressActivity p = Live.next(a);
        assertTrue(Live.texts(p.getWindow().getDecorView()).contains("Grembiule Fuudly\nPunti richiesti: 100"));
        // The field ids are in the same order as the values below, matched by index.
        int[] ids = {R.id.name, R.id.surname, R.id.address, R.id.city, R.id.province, R.id.zip, R.id.nation};
        // With every field empty, each of the seven gets the "required field" error.
        p.findViewById(R.id.continueBtn).performClick();
        for (int id : ids)
            assertEquals("Campo obbligatorio", ((EditText) p.findViewById(id)).getError().toString());
        // Focus moves to the first invalid field, the name.
        assertTrue(p.findViewById(R.id.name).hasFocus());

        String[] values = {"Mario", "Rossi", "Via Etnea 1", "Catania", "CT", "95100", "Italia"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) p.findViewById(ids[i])).setText(values[i]);
        p.findViewById(R.id.continueBtn).performClick();
        assertTrue(Live.waitFor(() -> shownDialog().contains("Riceverai il premio all'indirizzo indicato")));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_btn).performClick();
        // Lets the close click's work run, after which the address screen is finishing.
        Live.idle();
        assertTrue(p.isFinishing());

        Live.tap(a.findViewById(R.id.recyclerView), "Storico dei punti");
        PrizeHistoryActivity h = Live.next(a);
        View list = h.findViewById(R.id.container);
        assertTrue(Live.waitFor(() -> Live.texts(list).contains("Premio ottenuto")));
        assertTrue(Live.texts(list).contains("-100 punti"));
        assertTrue(Live.texts(list).contains("Hai invitato Paolo Neri"));
        // A bonus entry shows its title, date and amount, each on its own line.
        assertTrue(Live.texts(list).contains("Punti bonus\n2014-11-02\n200 punti"));
        // The total is 350 minus the 100 spent on the apron, that is 250.
        assertTrue(Live.texts(list).contains("Punti totali\n250"));
    }

    /** With the server gone the prizes shown last stay. */
    @Test
    public void prizesStayWhenTheServerIsGone() {
        openPrizes();
        // Stops the backend, so the screen opened next cannot reach the server.
        Live.stop();
        PrizeActivity again = Live.open(PrizeActivity.class, new Intent(app, PrizeActivity.class));
        long opened = System.currentTimeMillis();
        // The result is not checked: the wait only lets more than two seconds pass, giving the
        // failed load time to clear the list if it were going to.
        Live.waitFor(() -> System.currentTimeMillis() > opened + 2000);
        assertTrue(request(again, "Set di coltelli da chef") != null);
    }

    private static View inviteDialog(PrizeActivity a) {
        a.findViewById(R.id.invite).performClick();
        // Idling commits the dialog fragment's transaction, so the lookup by tag finds it.
        Live.idle();
        return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("invite_dialog")).getView();
    }

    /** Taps the button, closes the dialog, and only then lets the server's answer come. */
    private static void tapThenClose(View dialog, int button) {
        PausedExecutorService requests = new PausedExecutorService();
        // From here on every AsyncTask queues in the paused executor instead of running, so the
        // request cannot answer before the close.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        dialog.findViewById(button).performClick();
        dialog.findViewById(R.id.close_btn).performClick();
        Live.idle();
        // The queued request runs only now, after the dialog is gone.
        requests.runAll();
        // Restores the normal executor; otherwise later tasks in the same test would queue and
        // never run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Delivers to the main looper whatever the finished task posted back.
        Live.idle();
    }

    @Test
    public void inviteByEmail() {
        PrizeActivity a = openPrizes();
        View d = inviteDialog(a);
        EditText email = d.findViewById(R.id.email);
        // Both an empty address and one with nothing after the "@" are refused with the same
        // error.
        for (String wrong : new String[]{"", "amico@"}) {
            email.setText(wrong);
            d.findViewById(R.id.emailBtn).performClick();
            assertEquals("Inserisci un indirizzo email valido", email.getError().toString());
        }
        email.setText("amico@example.org");
        d.findViewById(R.id.emailBtn).performClick();
        assertTrue(Live.waitFor(() -> shownDialog().contains("Email inviata")));
        // Sending removes the invite dialog and shows a confirmation in its place.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("invite_dialog"));

        // closed before the answer: nothing more shows, and the screen stays
        ShadowDialog.getLatestDialog().dismiss();
        d = inviteDialog(a);
        ((EditText) d.findViewById(R.id.email)).setText("altro@example.org");
        tapThenClose(d, R.id.emailBtn);
        assertFalse(a.isFinishing());
        assertEquals("", shownDialog());
    }

    /** Messenger's platform provider: the protocol versions the installed app speaks. */
    public static class Messenger extends ContentProvider {
        /**
         * No setup is needed; returning true tells the system the provider is ready.
         */
        public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and all arguments and returns the same two-row cursor on every query.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A single "version" column, one row per protocol version the installed app speaks.
            MatrixCursor c = new MatrixCursor(new String[]{"version"});
            c.addRow(new Object[]{20140204});
            c.addRow(new Object[]{20170417});
            return c;
        }
        /**
         * No other operation is needed: types are null, and writes change nothing and report 0
         * rows.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void inviteByMessenger() {
        // A device with Messenger, as Facebook's SDK finds it (its signature check is off for a
        // debuggable app on an emulator; the SDK keeps the context of its first start).
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Registers the provider under the platform authority, so the SDK's version query reaches
        // Messenger.query.
        ProviderInfo versions = new ProviderInfo();
        versions.authority = "com.facebook.orca.provider.PlatformProvider";
        versions.packageName = "com.facebook.orca";
        versions.name = Messenger.class.getName();
        pm.addOrUpdateProvider(versions);
        ComponentName platform = new ComponentName("com.facebook.orca", "Platform");
        // Adds an activity in that package that answers the platform action; the DEFAULT category
        // lets an implicit intent resolve to it.
        pm.addActivityIfNotPresent(platform);
        IntentFilter f = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(platform, f);

        PrizeActivity a = openPrizes();
        View d = inviteDialog(a);
        // With the app found, the invite dialog shows the Messenger button.
        assertEquals(View.VISIBLE, d.findViewById(R.id.facebookBtn).getVisibility());
        d.findViewById(R.id.facebookBtn).performClick();
        // The SDK starts the app with startActivityForResult; the test waits for that intent to be
        // recorded.
        assertTrue(Live.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        Intent sent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.orca", sent.getPackage());
        Bundle args = sent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
        // The invite link is the backend's URL, then "/invite/", then Mario's invite code.
        assertEquals(Live.backend.url() + "/invite/MARIO1", args.getString("LINK"));

        // closed before the link comes: Messenger doesn't open
        tapThenClose(inviteDialog(a), R.id.facebookBtn);
        // With the dialog closed before the link came, no activity is started and no invite dialog
        // remains.
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("invite_dialog"));
    }
}
