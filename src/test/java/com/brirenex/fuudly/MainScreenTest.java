/*
 * Exercises the main screen's six tabs, side menu and toolbar on a 400 by 6000 dp screen, with the
 * seeded user logged in through Live.start. tab clicks a strip entry and returns that page's
 * fragment from the pager adapter. items unwraps the header/footer adapter to reach the data list,
 * and titles joins the names from that list so order can be compared as one string. find, card and
 * row climb the view tree from a shown text, pull calls the refresh listener directly, and until
 * advances looper time faster than Live.waitFor. The tests check that data loads, that like,
 * favourite, comment and share work, and that paging, ordering and filters behave.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.*;
import com.brirenex.fuudly.adapters.GenericObjectAdapterRecycler;
import com.brirenex.fuudly.fragments.*;
import com.brirenex.fuudly.objects.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import widgets.HeaderFooterRecyclerView;

/** The main screen's tabs and side menu, home, feed, events, lessons, recipes, other. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h6000dp")
public class MainScreenTest {

    /**
     * Both fields are set in setUp, and emptyFeedLeadsToSuggestedUsers replaces them after logging
     * in as another user.
     */
    MainActivity main;
    ViewPager pager;

    @Before
    public void setUp() {
        Live.start("mario@fuudly.it");
        main = Live.open(MainActivity.class, new Intent());
        pager = (ViewPager) main.findViewById(R.id.viewPager);
    }

    @After
    public void tearDown() {
        Live.stop();
    }

    /** Taps tab i and gives the page's fragment. */
    Fragment tab(int i) {
        ((ViewGroup) main.findViewById(R.id.viewPagerIndicator)).getChildAt(i).performClick();
        Live.idle();
        // The adapter's fragments list is indexed in the same order as the strip's children, so
        // child i and fragment i belong to the same page.
        return ((MainActivity.ViewPagerAdapter) pager.getAdapter()).fragments.get(i);
    }

    /** The elements a list page holds, in order. */
    static List<GenericObject> items(Fragment f) {
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.list_1);
        // The RecyclerView's adapter is the header/footer wrapper. Unwrapping it gives the list of
        // elements held, not the rows that are laid out, so elements off screen count too.
        return ((GenericObjectAdapterRecycler) ((HeaderFooterRecyclerView.RecycleAdapterHeaderFooter) rv.getAdapter())
                .getWrappedAdapter()).getObjectList();
    }

    static String titles(Fragment f) {
        // Each name is followed by '|'. For example, two recipes A and B give "A|B|", the form the
        // ordering tests compare against.
        StringBuilder b = new StringBuilder();
        for (GenericObject o : items(f))
            b.append(o instanceof RecipesElement ? ((RecipesElement) o).name : ((EventsElement) o).name).append('|');
        return b.toString();
    }

    /** Waits as Live.waitFor, letting the looper's time pass too (the feed's like animation runs 1 s). */
    static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each round advances the looper by 100 ms and then sleeps 30 ms of real time, so 300
        // rounds cover 30 s of looper time. A 1 s animation is done within 10 rounds.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(30);
        }
        return false;
    }

    /** What a pull on the refresh layout does. */
    static void pull(View swipe) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // directly skips the gesture and does not set the refreshing flag, so a test that checks
        // the flag is cleared sets it first.
        Field l = SwipeRefreshLayout.class.getDeclaredField("mListener");
        l.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) l.get(swipe)).onRefresh();
    }

    static TextView find(View v, String text) {
        // Unlike Live.withText, this ignores visibility and compares with toString().equals, so it
        // also finds hidden views.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** The stream card that shows the text. */
    static View card(View root, String text) {
        View v = find(root, text);
        // The climb stops at the first ancestor with id card_root, and gives null when the text is
        // not found.
        while (v != null && v.getId() != R.id.card_root)
            v = (View) v.getParent();
        return v;
    }

    static String started(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // The regex removes everything up to the last dot, so
        // "com.brirenex.fuudly.activitys.UserActivity" or ".activitys.UserActivity" both become
        // "UserActivity".
        return i == null ? null : i.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void tabsSideMenuAndNotifications() {
        // names and pages line up with the strip's children by index.
        String[] names = {"Home", "Feed", "Lezioni", "Eventi", "Ricette", "Altro"};
        Class<?>[] pages = {HomeFragment.class, StreamFragment.class, LessonsFragment.class, EventsFragment.class,
                RecipesFragment.class, OtherFragment.class};
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.viewPagerIndicator);
        assertEquals(6, strip.getChildCount());
        assertTrue(strip.getChildAt(0).isSelected());
        // Walking from 5 down to 0 makes every tap a change of page. The check before the loop
        // shows tab 0 is selected before any tap.
        for (int i = 5; i >= 0; i--) {
            assertEquals(names[i], ((TextView) strip.getChildAt(i).findViewById(R.id.name)).getText());
            assertTrue(pages[i].isInstance(tab(i)));
            assertEquals(i, pager.getCurrentItem());
            assertEquals(names[i], main.getSupportActionBar().getTitle());
            for (int j = 0; j < 6; j++)
                assertEquals(i == j, strip.getChildAt(j).isSelected());
        }
        ListView side = (ListView) main.findViewById(R.id.sideMenuList);
        // The side list's position 3 selects pager page 3, the same index as the strip.
        side.performItemClick(null, 3, 0);
        Live.idle();
        assertEquals(3, pager.getCurrentItem());

        assertTrue(((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.notifyMenu).isVisible());
        shadowOf(main).clickMenuItem(R.id.notifyMenu);
        assertEquals("NotificationsActivity", started(main));
    }

    @Test
    public void homeShowsItsFourSectionsAndPullRefreshes() throws Exception {
        View home = tab(0).getView();
        // The "Spaventoso!" text marks that home has finished loading, before all its texts are
        // gathered.
        assertTrue(Live.waitFor(() -> find(home, "Spaventoso!") != null));
        String shown = Live.texts(home);
        for (String s : new String[]{"Ricette", "Bocconi di castagne", "Eventi", "Formaggio in Villa", "Lezioni",
                "Crepes di grano saraceno", "Foto e video", "Orecchiette"})
            assertTrue(s, shown.contains(s));
        assertFalse("ended events stay out", shown.contains("Cena etnea"));

        View pasta = card(home, "Pasta di farro con cavolfiori e funghi");
        assertEquals("0", ((TextView) pasta.findViewById(R.id.likeCount)).getText());
        // Liking recipe 11 through the API changes only the server's data, so the count on the
        // card can become 1 only through the refresh that follows.
        RecipesElement r = new RecipesElement();
        r.id = "11";
        assertTrue(API.likeObject(r).dai());
        pull(home.findViewById(R.id.swipe_refresh));
        assertTrue(Live.waitFor(() -> "1".equals(((TextView) card(home, "Pasta di farro con cavolfiori e funghi")
                .findViewById(R.id.likeCount)).getText().toString())));
        // After the refresh answer arrives, the spinner of the layout is off.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipe_refresh)).isRefreshing());
    }

    @Test
    public void homeCardLikeAndUnlike() throws Exception {
        View home = tab(0).getView();
        assertTrue(Live.waitFor(() -> card(home, "Pasta di farro con cavolfiori e funghi") != null));
        View pasta = card(home, "Pasta di farro con cavolfiori e funghi");
        TextView count = (TextView) pasta.findViewById(R.id.likeCount);
        assertEquals("0", count.getText().toString());
        pasta.findViewById(R.id.like).performClick();
        // Each tap must both toggle the like button's selected state and move the count by one;
        // 0→1 and then 1→0.
        assertTrue(until(() -> pasta.findViewById(R.id.like).isSelected() && count.getText().toString().equals("1")));
        pasta.findViewById(R.id.like).performClick();
        assertTrue(until(() -> !pasta.findViewById(R.id.like).isSelected() && count.getText().toString().equals("0")));
    }

    /** A new user who follows nobody gets the empty feed, whose link opens the suggested fuudlers. */
    @Test
    public void emptyFeedLeadsToSuggestedUsers() throws Exception {
        // A fresh user made by signup follows nobody, so the feed page shows its empty view.
        API.logOut();
        assertTrue(API.signup("nina@fuudly.it", "segreta", "Nina", "Verdi").dai());
        main = Live.open(MainActivity.class, new Intent());
        pager = (ViewPager) main.findViewById(R.id.viewPager);
        View feed = tab(1).getView();
        assertTrue(Live.waitFor(() -> feed.findViewById(R.id.emptyList).getVisibility() == View.VISIBLE));
        feed.findViewById(R.id.addFuudlers).performClick();
        UsersActivity users = Live.next(main);
        // UsersActivity is started with no extras here, and it still lists "Laura Bianchi".
        assertNull(users.getIntent().getExtras());
        assertTrue(Live.waitFor(() -> Live.texts(users.findViewById(android.R.id.content)).contains("Laura Bianchi")));
    }

    @Test
    public void feedCardsOfEveryKindAndTheirActions() throws Exception {
        Fragment f = tab(1);
        View feed = f.getView();
        assertTrue(Live.waitFor(() -> find(feed, "Che bella foto!") != null));
        // Every element class in the feed is collected, and each of the seven kinds must appear
        // among them at least once.
        List<Class<?>> kinds = new ArrayList<>();
        for (GenericObject o : items(f))
            kinds.add(o.getClass());
        for (Class<?> k : new Class<?>[]{RecipesElement.class, EventsElement.class, LessonsElement.class,
                MediaElement.class, PostElement.class, BlogPostElement.class, UrlElement.class})
            assertTrue(k.getSimpleName(), kinds.contains(k));
        String shown = Live.texts(feed);
        for (String s : new String[]{"Guardate che meraviglia", "Sagra del pistacchio", "Pasta fresca fatta in casa",
                "Il tagliere di oggi #formaggi", "Dieci verdure di stagione", "Il festival dello street food", "Arancini al ragù"})
            assertTrue(s + items(f).size() + shown, shown.contains(s));

        // like, who likes it, unlike
        View url = card(feed, "Il festival dello street food");
        url.findViewById(R.id.like).performClick();
        // The card is looked up again inside the condition because the list may rebind its rows
        // once the answer arrives, and the earlier view may then show something else.
        assertTrue(until(() -> "1".equals(((TextView) card(feed, "Il festival dello street food")
                .findViewById(R.id.likeCount)).getText().toString())));
        url = card(feed, "Il festival dello street food");
        assertTrue(url.findViewById(R.id.like).isSelected());
        // a press tints the icon, the release keeps a liked one tinted
        ViewGroup like = (ViewGroup) url.findViewById(R.id.like);
        // An ACTION_DOWN at (5, 5) inside the like group; its first child icon must get the accent
        // tint while pressed.
        like.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(R.color.accent), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) like.getChildAt(0)).getColorFilter());
        like.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals(new PorterDuffColorFilter(main.getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_ATOP),
                ((ImageView) like.getChildAt(0)).getColorFilter());
        // likeList opens a dialog that lists the likers; its decor view is searched for the user's
        // name.
        url.findViewById(R.id.likeList).performClick();
        assertTrue(until(() -> Live.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Mario Rossi")));
        // Dismissing the dialog keeps it from being taken for the latest dialog by later lookups.
        ShadowDialog.getLatestDialog().dismiss();
        url.findViewById(R.id.like).performClick();
        assertTrue(until(() -> "0".equals(((TextView) card(feed, "Il festival dello street food")
                .findViewById(R.id.likeCount)).getText().toString())));
        url = card(feed, "Il festival dello street food");
        assertFalse(url.findViewById(R.id.like).isSelected());

        // favourite, comment, share
        View favourite = url.findViewById(R.id.addFavourite);
        favourite.performClick();
        // The favourite button's own text switches to "Rimuovi dai preferiti" once the server
        // answers.
        assertTrue(until(() -> "Rimuovi dai preferiti".equals(((TextView) favourite).getText().toString())));
        url.findViewById(R.id.comment).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentsActivity.class.getName(), i.getComponent().getClassName());
        // Both the comment and share intents carry the card's element, with id 70, under different
        // extra keys.
        assertEquals("70", ((GenericObject) i.getSerializableExtra("element")).id);
        url.findViewById(R.id.share).performClick();
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(WriteStatusActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("70", ((GenericObject) i.getSerializableExtra("share_element")).id);
    }

    /** The list's row (its RecyclerView child) holding the card that shows the text. */
    static View row(RecyclerView rv, String text) {
        View v = card(rv, text);
        while (v.getParent() != rv)
            v = (View) v.getParent();
        return v;
    }

    @Test
    public void feedLikeCountsForTheCardTappedWhenItsRowIsReused() throws Exception {
        Fragment f = tab(1);
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.list_1);
        assertTrue(Live.waitFor(() -> find(rv, "Che bella foto!") != null));
        List<RecipesElement> recipes = new ArrayList<>();
        // Only recipes not yet liked are kept, so a tap adds a like. The test needs at least two
        // of them.
        for (GenericObject o : items(f))
            if (o instanceof RecipesElement && !((RecipesElement) o).liked)
                recipes.add((RecipesElement) o);
        RecipesElement tapped = recipes.get(0), other = recipes.get(1);
        int likes = tapped.likes, others = other.likes;

        // the like is tapped, then the row scrolls to show the other recipe before the server answers
        View row = row(rv, tapped.name);
        // The paused executor holds AsyncTask background work, so the like request cannot finish
        // before the row is rebound below.
        PausedExecutorService requests = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(requests);
        row.findViewById(R.id.like).performClick();
        // Rebinding the tapped row's holder to the other recipe's position acts as a scroll that
        // reuses the row before the answer arrives.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row), rv.getChildAdapterPosition(row(rv, other.name)));
        // Releasing the held request lets the answer arrive; the default executor is restored
        // next.
        requests.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The added like must land on the element that was tapped and leave the recipe the row now
        // shows at its earlier count.
        assertTrue(until(() -> tapped.likes == likes + 1));
        assertEquals(others, (int) other.likes);
    }

    @Test
    public void likesDialogRefreshShowsTheNewLikerAndStops() throws Exception {
        Fragment f = tab(1);
        View feed = f.getView();
        assertTrue(Live.waitFor(() -> find(feed, "Il festival dello street food") != null));
        card(feed, "Il festival dello street food").findViewById(R.id.likeList).performClick();
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog's list sits inside a SwipeRefreshLayout, which is the parent that pull and
        // isRefreshing act on.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) d.findViewById(R.id.list_1).getParent();
        GenericObject url = null;
        for (GenericObject o : items(f))
            if ("70".equals(o.id))
                url = o;
        // This like is made through the API, so only the dialog's refresh can bring the new liker.
        assertTrue(API.likeObject(url).dai());

        // pull does not set the refreshing flag, so it is set here to prove the refresh clears it.
        swipe.setRefreshing(true);
        pull(swipe);
        assertTrue(until(() -> Live.texts(d).contains("Mario Rossi") && !swipe.isRefreshing()));
    }

    @Test
    public void ownPostMenuDeletesIt() throws Exception {
        View feed = tab(1).getView();
        assertTrue(Live.waitFor(() -> find(feed, "Guardate che meraviglia") != null));
        // The other user's post has no menu button, while the user's own post shows one.
        assertEquals(View.GONE, card(feed, "Ciao a tutti @Mario Rossi, vi aspetto a Treviso! #formaggi")
                .findViewById(R.id.menuBtn).getVisibility());
        View menu = card(feed, "Guardate che meraviglia").findViewById(R.id.menuBtn);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        Live.idle();
        // WindowManagerGlobal's private mViews holds every window that is added. The last one is
        // the popup just opened by the menu button.
        Object wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = wm.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> windows = (List<?>) views.get(wm);
        View popup = find((View) windows.get(windows.size() - 1), "Elimina");
        // The climb from the "Elimina" text reaches the popup's ListView, and then position 0 is
        // clicked.
        while (!(popup instanceof ListView))
            popup = (View) popup.getParent();
        ((ListView) popup).performItemClick(null, 0, 0);
        Live.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Live.waitFor(() -> find(feed, "Guardate che meraviglia") == null && find(feed, "Che bella foto!") != null));
        // After the deletion, asking the server for post 51 gives null.
        assertNull(API.getUserStream(null, "51").dai());
    }

    @Test
    public void feedLoadsTheNextPageAtTheEnd() throws Exception {
        // Six more posts raise the feed's total above the 20 that the first wait expects, so
        // reaching the end must load more.
        for (int n = 0; n < 6; n++)
            assertTrue(API.writeStatus("Post numero " + n, null, null, null, null).dai());
        int total = API.getUserStream(null, null).dai().length;
        assertTrue(total > 20);
        Fragment f = tab(1);
        RecyclerView rv = (RecyclerView) f.getView().findViewById(R.id.list_1);
        pull((View) rv.getParent());
        // The first page brings at least 20 items. Scrolling to the last adapter position then has
        // to load the rest until the count equals total.
        assertTrue(Live.waitFor(() -> items(f).size() >= 20));
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        assertTrue(Live.waitFor(() -> items(f).size() == total));
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (GenericObject o : items(f))
            ids.add(o.id);
        // A set of ids as large as the total shows that the pages held no duplicates.
        assertEquals(total, ids.size());
    }

    @Test
    public void eventsComingEndedOrderAndLayout() throws Exception {
        String server = API.BASE_URL;
        // An unreachable address makes the first load fail, so the page shows its error text.
        API.BASE_URL = "http://localhost:1";
        Fragment f = tab(3);
        View events = f.getView();
        assertTrue(until(() -> Live.texts(events).contains("Errore nel caricamento")));
        // the layout switch works before any row exists
        events.findViewById(R.id.layoutHorizontal).performClick();
        Live.idle();
        // The server address is restored before the order changes, so the reload that follows
        // reaches the backend.
        API.BASE_URL = server;
        ((Spinner) events.findViewById(R.id.orderBy)).setSelection(2);
        assertTrue(Live.waitFor(() -> titles(f).equals("Formaggio in Villa|Sagra del pistacchio|")));
        assertTrue(Live.texts(events).contains("Treviso"));
        ((Spinner) events.findViewById(R.id.orderBy)).setSelection(3);
        assertTrue(Live.waitFor(() -> titles(f).equals("Sagra del pistacchio|Formaggio in Villa|")));
        events.findViewById(R.id.ended).performClick();
        assertTrue(Live.waitFor(() -> titles(f).equals("Cena etnea|")));
        events.findViewById(R.id.layoutVertical).performClick();
        Live.idle();
        assertNotNull(find(events, "Cena etnea"));
        // After the switch to vertical layout the ended event is still shown, but the text
        // "Zafferana Etnea" is not among the shown texts.
        assertFalse(Live.texts(events).contains("Zafferana Etnea"));
    }

    @Test
    public void lessonsOrder() {
        Fragment f = tab(2);
        Spinner order = (Spinner) f.getView().findViewById(R.id.orderBy);
        order.setSelection(2);
        assertTrue(Live.waitFor(() -> titles(f).equals("Pasta fresca fatta in casa|Crepes di grano saraceno|")));
        order.setSelection(3);
        assertTrue(Live.waitFor(() -> titles(f).equals("Crepes di grano saraceno|Pasta fresca fatta in casa|")));
    }

    @Test
    public void recipesCategoryDifficultyAndOrder() {
        Fragment f = tab(4);
        View v = f.getView();
        Spinner category = (Spinner) v.findViewById(R.id.category);
        // Loading is done once the category spinner holds 6 entries and the list holds 4 recipes.
        assertTrue(Live.waitFor(() -> category.getCount() == 6 && items(f).size() == 4));
        ((Spinner) v.findViewById(R.id.orderBy)).setSelection(2);
        assertTrue(Live.waitFor(() -> titles(f).equals(
                "Pasta di farro con cavolfiori e funghi|Bocconi di castagne|Caponata|Arancini al ragù|")));
        category.setSelection(5);
        assertTrue(Live.waitFor(() -> titles(f).equals("Bocconi di castagne|")));
        // The category goes back to 0 before the difficulty changes, so only the difficulty filter
        // decides the last list.
        category.setSelection(0);
        ((Spinner) v.findViewById(R.id.difficulty)).setSelection(1);
        assertTrue(Live.waitFor(() -> titles(f).equals("Pasta di farro con cavolfiori e funghi|")));
    }

    @Test
    public void otherMenuOpensItsScreens() {
        View other = tab(5).getView();
        assertTrue(Live.waitFor(() -> find(other, "Mario Rossi") != null));
        // followersRequest is hidden here. performClick does not check visibility, so the loop
        // below can still click it.
        assertEquals("public profile", View.GONE, other.findViewById(R.id.followersRequest).getVisibility());
        int[] ids = {R.id.messages, R.id.fuudler, R.id.fuudlyBook, R.id.fuudlyPoints, R.id.newRecipe,
                R.id.profileSettings, R.id.shoppingCart, R.id.followersRequest, R.id.goToProfile};
        String[] screens = {"MessagesUsersActivity", "NewUsersActivity", "FuudlyBookActivity", "PrizeActivity",
                "NewRecipeActivity", "PreferencesActivity", "CartActivity", "FollowRequestActivity", "UserActivity"};
        // ids and screens line up by index. Each click must start the screen named at the same
        // index, and started consumes it before the next click.
        for (int i = 0; i < ids.length; i++) {
            other.findViewById(ids[i]).performClick();
            assertEquals(screens[i], started(main));
        }
    }
}
