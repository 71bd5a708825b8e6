/*
 * Drives the app's search under Robolectric. The first test opens the main screen's search overlay
 * and checks which activity each suggestion row starts, and with which QUERY and KIND extras. The
 * second test opens SearchActivity once per kind and polls its fragment's text until every
 * expected entry shows, then checks that one other entry is absent. Every test runs between
 * Live.start and Live.stop. Results that can arrive late are polled through Live.waitFor before
 * they are read.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.RecipeActivity;
import com.brirenex.fuudly.activitys.SearchActivity;
import com.brirenex.fuudly.activitys.UserActivity;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.UsersElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search overlay of the main screen, the results of each kind of search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SearchTest {

    @Before
    public void setUp() {
        // Paired with Live.stop in tearDown, so each test gets its own start and stop.
        Live.start("mario@fuudly.it");
    }

    @After
    public void tearDown() {
        Live.stop();
    }

    /** The suggestion row whose title starts so. */
    static View row(ListView list, String title) {
        // A ListView's children are only the rows it has laid out, so a row below the screen would
        // not be found; the class's 3000dp-tall qualifier leaves room for every suggestion. Rows
        // match on the prefix of their title TextView. A null result means no row matched yet, and
        // the waitFor lambdas rely on that.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString().startsWith(title))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Clicks the row and returns the next intent Robolectric recorded as started from main. Each
     * call takes one entry from that record, and it gives null if the click started nothing.
     */
    static Intent tap(MainActivity main, View row) {
        row.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void overlayShortcutsThenLiveSuggestions() {
        MainActivity main = Live.open(MainActivity.class, new Intent());
        // Leaving the iconified state is what shows the overlay; Live.idle lets it lay out before
        // its visibility and rows are read.
        main.searchView.setIconified(false);
        Live.idle();
        assertEquals(View.VISIBLE, main.searchLayout.getVisibility());
        ListView list = main.suggestionsListView;
        // With no query typed, the overlay lists four shortcut rows.
        assertEquals(4, list.getChildCount());
        Intent i = tap(main, row(list, "Mostra gli hashtag popolari"));
        assertEquals(SearchActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("popular_hashtags", i.getStringExtra(SearchActivity.KIND));

        main.searchView.setQuery("pas", false);
        Live.idle();
        assertEquals("three letters ask nothing", 0, list.getAdapter().getCount());
        main.searchView.setQuery("pasta", false);
        // The taps below read rows without waiting, so they depend on this wait: a row that is
        // still missing makes row return null, and tap then fails on it.
        assertTrue(Live.waitFor(() -> row(list, "Ricette a base di") != null));
        i = tap(main, row(list, "Cerca: pasta"));
        assertEquals("pasta", i.getStringExtra(SearchActivity.QUERY));
        // The free-text row sets only QUERY. The hashtag and ingredient rows below also set KIND,
        // and the ingredient row sends the full ingredient name as its query, not the typed text.
        assertEquals(null, i.getStringExtra(SearchActivity.KIND));
        i = tap(main, row(list, "Ricetta Pasta di farro"));
        assertEquals(RecipeActivity.class.getName(), i.getComponent().getClassName());
        i = tap(main, row(list, "Contenuti taggati con #pasta"));
        assertEquals("hashtag", i.getStringExtra(SearchActivity.KIND));
        i = tap(main, row(list, "Ricette a base di pasta di farro"));
        assertEquals("ingredient", i.getStringExtra(SearchActivity.KIND));
        assertEquals("pasta di farro", i.getStringExtra(SearchActivity.QUERY));

        main.searchView.setQuery("laura", false);
        assertTrue(Live.waitFor(() -> row(list, "Vai al profilo di Laura Bianchi") != null));
        i = tap(main, row(list, "Vai al profilo di Laura Bianchi"));
        assertEquals(UserActivity.class.getName(), i.getComponent().getClassName());

        // Clicking the background view hides the whole search layout again.
        main.blurredBackground.performClick();
        assertEquals(View.GONE, main.searchLayout.getVisibility());
    }

    static Fragment search(String query, String kind) {
        // Opens SearchActivity with both extras and returns the fragment in its container; a null
        // kind goes in as a null extra. The title check expects a hashtag search to be titled with
        // a leading '#' (e.g. "#formaggi") and every other kind to show the query as given.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        i.putExtra(SearchActivity.QUERY, query);
        i.putExtra(SearchActivity.KIND, kind);
        SearchActivity a = Live.open(SearchActivity.class, i);
        assertEquals("hashtag".equals(kind) ? "#" + query : query, a.getTitle());
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void resultsOfEachKind() {
        // Each row holds a query, a kind, a '|'-separated list of texts that must all appear, and
        // one text that must not. The media_of: and recipes_of: kinds carry a username after the
        // colon.
        String[][] cases = {
                // query, kind, shown, not shown
                {"laura", null, "Fuudlers|Laura Bianchi|Contenuti|Da provare tutti i giorni @Laura Bianchi #dolci", "Caponata"},
                {"formaggi", "hashtag", "Il tagliere di oggi #formaggi|Ciao a tutti @Mario Rossi, vi aspetto a Treviso! #formaggi", "Caponata"},
                {"castagne", "ingredient", "Bocconi di castagne", "Caponata"},
                {"Ricette", "recipes_ilike", "Arancini al ragù", "Bocconi di castagne"},
                {"Hashtag", "popular_hashtags", "Come si fanno le orecchiette #pasta|Il tagliere di oggi #formaggi", "Guardate che meraviglia"},
                {"Laura", "media_of:laurab", "Formaggi", "Spaventoso!"},
                {"Laura", "recipes_of:laurab", "Bocconi di castagne|Arancini al ragù", "Caponata"},
        };
        for (String[] c : cases) {
            Fragment f = search(c[0], c[1]);
            // Polls until every expected text is in the fragment's view text. The absent text is
            // checked only after that, so a page that has not loaded yet cannot pass the negative
            // check.
            boolean ok = Live.waitFor(() -> {
                String shown = Live.texts(f.getView());
                for (String s : c[2].split("\\|"))
                    if (!shown.contains(s))
                        return false;
                return true;
            });
            assertTrue(c[1] + ": " + c[2], ok);
            assertFalse(c[1] + " " + c[3], Live.texts(f.getView()).contains(c[3]));
        }

        // near me: the device's last position goes with the request (here Treviso)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Permission is granted first. Then a GPS fix stamped with the current time is pushed into
        // the shadow LocationManager, with the provider enabled.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.66);
        here.setLongitude(12.24);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        Fragment users = search("Fuudlers", "users_nearme");
        // Near-me results are read as list items rather than text. The exact item count is polled,
        // and then the first item's field is checked, since the list is ordered.
        assertTrue(Live.waitFor(() -> MainScreenTest.items(users).size() == 4));
        assertEquals("Laura", ((UsersElement) MainScreenTest.items(users).get(0)).first_name);
        Fragment media = search("Foto", "media_nearme");
        assertTrue(Live.waitFor(() -> MainScreenTest.items(media).size() == 2));
        assertEquals("Formaggi", ((MediaElement) MainScreenTest.items(media).get(0)).title);
    }
}
