/*
 * Robolectric tests that host the library's paged list fragments, an image-header fragment and the
 * tab host in a FragmentActivity, and drive them against a local TestServer. Each fragment
 * subclass builds its layout in code through CodeInflater, which hands back the same kind of view
 * tree for whatever resource id is asked for. Each list subclass points its requests at the
 * server's feed action through pageRequest. setUp registers page as the feed answer before the
 * activity is built, so every request from a shown fragment gets pages of 2, 2 and 1 items. Tests
 * poll with TestServer.await until the fragment's item list and loading flags reach the expected
 * state, rather than asserting right after show.
 */
package com.brirenex.cavagrande.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.TestServer;
import com.brirenex.cavagrande.adapters.ElementAdapter;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.objects.TabElement;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import java.util.function.Supplier;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brirenex.cavagrande.ImageViewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;

import widgets.CirclePageIndicator;

import widgets.LineSwipe;

/** Paged list fragments and the tab host, hosted as an app hosts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadingFragmentsTest {
    /**
     * Static so the static helpers pageRequest and page can reach it. setUp replaces it before
     * each test, and tearDown closes it.
     */
    static TestServer server;
    /**
     * Rebuilt in setUp for each test. gridFooterShowsAgainAfterResume swaps in an activity whose
     * controller it keeps.
     */
    FragmentActivity activity;

    /** Stands in for the caller's fragment layout, which the library inflates by id. */
    static class CodeInflater extends LayoutInflater {
        /**
         * Called on every inflate, so each call builds a fresh view tree in the inflater's
         * context.
         */
        final Supplier<View> layout;

        CodeInflater(LayoutInflater original, Supplier<View> layout) {
            super(original, original.getContext());
            this.layout = layout;
        }

        @Override
        public LayoutInflater cloneInContext(Context newContext) {
            // Returning itself keeps any clone on the code-built layout; the new context is
            // ignored.
            return this;
        }

        @Override
        public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            // The resource id, root and attachToRoot are all ignored, so the tree is never
            // attached here and gets no layout params from root.
            return layout.get();
        }
    }

    /**
     * Builds the feed request used by every list subclass: a TestServer.Do on action "feed" with
     * start sent as page and items sent as limit. proc maps the data array to Elements through
     * Element.getElems. The first test reads limit "20" back, and the manual test reads page "2"
     * on its second load.
     */
    static BaseDo<Element[]> pageRequest(String start, String items) {
        return new TestServer.Do<Element[]>(server, "feed") {
            @Override
            protected Element[] proc(JSONObject json) {
                try {
                    // null on a cache miss, as NetUtils gives it
                    return json == null ? null : Element.getElems(json.getJSONArray("data"));
                } catch (JSONException e) {
                    // A missing or non-array data key gives null, the same as a cache miss,
                    // instead of an exception.
                    return null;
                }
            }
        }.put("page", start).put("limit", items);
    }

    /** Pages of 2, 2 and 1 items with ids page-n. */
    static String page(TestServer.Request r) {
        try {
            // A missing or non-numeric page throws here and is rethrown unchecked. The limit param
            // is never read, so page size depends on page alone.
            int page = Integer.parseInt(r.param("page"));
            StringBuilder sb = new StringBuilder("{\"data\":[");
            // Pages 1 and 2 get two items and later pages get one. For example, page=1 gives
            // {"data":[{"id":"1-0"},{"id":"1-1"}]}, and page=3 gives {"data":[{"id":"3-0"}]}.
            for (int i = 0; i < (page < 3 ? 2 : 1); i++)
                sb.append(i == 0 ? "" : ",").append("{\"id\":\"").append(page).append('-').append(i).append("\"}");
            return sb.append("]}").toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A LoadingListFragment whose layout is a LineSwipe wrapping a ListView with id list_1. The
     * first test relies on the list's parent being that LineSwipe when it pulls to refresh.
     */
    public static class Feed extends LoadingListFragment<Element, ElementAdapter<Element>> {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle state) {
            return super.onCreateView(new CodeInflater(inflater, () -> {
                LineSwipe swipe = new LineSwipe(inflater.getContext(), null);
                ListView list = new ListView(inflater.getContext());
                list.setId(R.id.list_1);
                swipe.addView(list);
                return swipe;
            }), container, state);
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... targetEnd) {
            // index and targetEnd are ignored, so every list index requests the same feed.
            return pageRequest(start, items);
        }
    }

    /**
     * Returns 0 from getFooter; listWithoutFooterLoads checks that the first page still loads
     * without a footer.
     */
    public static class Footless extends Feed {
        @Override
        protected int getFooter(int i) {
            return 0;
        }
    }

    /**
     * Same request as Feed, but the GridView sits in a LineSwipe inside an outer FrameLayout.
     */
    public static class Grid extends LoadingListGridFragment<Element, ElementAdapter<Element>> {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle state) {
            return super.onCreateView(new CodeInflater(inflater, () -> {
                FrameLayout frame = new FrameLayout(inflater.getContext());
                LineSwipe swipe = new LineSwipe(inflater.getContext(), null);
                GridView grid = new GridView(inflater.getContext());
                grid.setId(R.id.list_1);
                swipe.addView(grid);
                frame.addView(swipe);
                return frame;
            }), container, state);
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... targetEnd) {
            return pageRequest(start, items);
        }
    }

    /**
     * A ManualListFragment with a plain ListView in a FrameLayout and no swipe wrapper.
     */
    public static class Manual extends ManualListFragment<Element, ElementAdapter<Element>> {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle state) {
            return super.onCreateView(new CodeInflater(inflater, () -> {
                FrameLayout frame = new FrameLayout(inflater.getContext());
                ListView list = new ListView(inflater.getContext());
                list.setId(R.id.list_1);
                frame.addView(list);
                return frame;
            }), container, state);
        }

        @Override
        public int ITEMS_N() {
            // Two matches the server's full page size. In the manual test, pages 1 and 2 count as
            // full and the one-item page 3 ends the list, so the sizes run 2, 4, 5.
            return 2;
        }

        @Override
        protected BaseDo listAPI(int index, String start, String items, String... targetEnd) {
            return pageRequest(start, items);
        }
    }

    /**
     * Lays out a header of fixed height_head_item height above a LineSwipe that takes the
     * remaining height through weight 1. The header is pager_container holding the pager and the
     * indicator; the swipe wraps the ScrollView with id view.
     */
    public static class Headed extends ImageHeadedFragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle state) {
            return super.onCreateView(new CodeInflater(inflater, () -> {
                Context c = inflater.getContext();
                FrameLayout header = new FrameLayout(c);
                header.setId(R.id.pager_container);
                ViewPager pager = new ViewPager(c);
                pager.setId(R.id.pager);
                header.addView(pager);
                CirclePageIndicator indicator = new CirclePageIndicator(c, null);
                indicator.setId(R.id.indicator);
                // Wrap-content in both directions, pinned to the bottom of the header frame.
                header.addView(indicator, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM));
                ScrollView scroll = new ScrollView(c);
                scroll.setId(R.id.view);
                TextView body = new TextView(c);
                // Tall enough that scrollTo(0, 50) in the image test is not clamped.
                body.setHeight(3000);
                scroll.addView(body);
                LineSwipe swipe = new LineSwipe(c, null);
                swipe.addView(scroll);
                LinearLayout root = new LinearLayout(c);
                root.setOrientation(LinearLayout.VERTICAL);
                // Full width (-1) at the header's fixed pixel height; this fixed height is the
                // "full" value the image test subtracts the scroll from.
                root.addView(header, new LinearLayout.LayoutParams(-1, c.getResources().getDimensionPixelSize(R.dimen.height_head_item)));
                root.addView(swipe, new LinearLayout.LayoutParams(-1, 0, 1));
                return root;
            }), container, state);
        }
    }

    /**
     * Empty fragment used as tab content; it only needs distinct instances.
     */
    public static class Plain extends Fragment {
    }

    @Before
    public void setUp() throws Exception {
        // Cavagrande is initialised before the server and activity exist. The feed answer is
        // registered before the activity runs, so no request misses it. setup() takes the activity
        // through create, start and resume.
        Cavagrande.init(org.robolectric.RuntimeEnvironment.getApplication());
        server = new TestServer();
        server.answers.put("/api/feed", LoadingFragmentsTest::page);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Frees the server so the next test's new server starts from scratch.
        server.close();
    }

    private <F extends Fragment> F show(F f) {
        // commitNow adds the fragment to the content view synchronously. Idling the main looper
        // then runs the work posted during the transaction.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    private static MotionEvent touch(int action, float y) {
        // A single-pointer event at x 100 and the given y, with down and event time 0 and no meta
        // state.
        return MotionEvent.obtain(0, 0, action, 100, y, 0);
    }

    @Test
    public void listLoadsItsPageShowsTheEndAndRefreshesOnPull() throws Exception {
        final Feed feed = show(new Feed());
        TestServer.await(() -> feed.aList.get(0).size() == 2);
        // The request carries the default page size of 20. The two items returned are fewer than
        // that, which is why the footer reads kNoMoreContent.
        assertEquals("20", server.last.param("limit"));
        TextView status = (TextView) feed.footer[0].findViewById(R.id.status_list);
        assertEquals(activity.getString(R.string.kNoMoreContent), status.getText().toString());
        ListView list = feed.it(0);
        // Two items plus the footer row.
        assertEquals(3, list.getAdapter().getCount());
        // The first row shows "1-0", the first item of page 1.
        assertEquals("1-0", ((TextView) list.getChildAt(0).findViewById(R.id.generic_txt)).getText().toString());

        LineSwipe swipe = (LineSwipe) list.getParent();
        // Drags from y 50 down to 400 and releases, so the LineSwipe pulls to refresh.
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 80));
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
        swipe.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 400));
        // The refresh sends a second request, and the list still holds 2 items afterwards, so the
        // reloaded page replaces the old one instead of being appended.
        TestServer.await(() -> server.hits("/api/feed") == 2 && feed.aList.get(0).size() == 2 && !feed.loading[0]);
    }

    @Test
    public void manualListLoadsTheNextPageFromItsButton() throws Exception {
        final Manual manual = show(new Manual());
        TestServer.await(() -> manual.aList.get(0).size() == 2 && !manual.loading[0]);
        View button = manual.footer[0].findViewById(R.id.load_btn);
        TextView status = (TextView) manual.footer[0].findViewById(R.id.status_list);
        // A full first page leaves more to fetch, so the footer offers kLoadMore with its button
        // enabled.
        assertEquals(activity.getString(R.string.kLoadMore), status.getText().toString());
        assertTrue(button.isEnabled());

        // Requests page 2, whose two items are appended to give 4.
        button.performClick();
        TestServer.await(() -> manual.aList.get(0).size() == 4 && !manual.loading[0]);
        assertEquals("2", server.last.param("page"));
        // Page 3 returns one item, fewer than ITEMS_N, so the list ends at 5 and the button is
        // hidden.
        button.performClick();
        TestServer.await(() -> manual.aList.get(0).size() == 5);
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void listWithoutFooterLoads() throws Exception {
        // Only the first page is checked; Footless has no footer to inspect.
        final Feed feed = show(new Footless());
        TestServer.await(() -> feed.aList.get(0).size() == 2);
    }

    @Test
    public void beforeListenersHearEveryStep() {
        final List<String> heard = new ArrayList<>();
        Feed feed = new Feed();
        // Registered before the fragment is shown, with true as the second argument. Only the five
        // overridden callbacks record anything.
        feed.addEventListener(new BaseFragment.SimpleEventListener() {
            @Override
            public void onViewCreated(View v, Bundle savedInstanceState) {
                heard.add("view");
            }

            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onResume() {
                heard.add("resume");
            }

            @Override
            public void onHiddenChanged(boolean hidden) {
                heard.add("hidden");
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }
        }, true);
        show(feed);
        // Hiding gives the "hidden" entry, and removing gives "stop", so the expected order is
        // view, start, resume, hidden, stop.
        activity.getSupportFragmentManager().beginTransaction().hide(feed).commitNow();
        activity.getSupportFragmentManager().beginTransaction().remove(feed).commitNow();
        assertEquals("[view, start, resume, hidden, stop]", heard.toString());
    }

    @Test
    public void gridFooterShowsAgainAfterResume() throws Exception {
        // Keeps the controller so the test can pause and resume this activity.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        final Grid grid = show(new Grid());
        TestServer.await(() -> grid.aList.get(0).size() == 2 && !grid.loading[0]);
        assertEquals(View.VISIBLE, grid.footer[0].getVisibility());
        // After a pause and resume, a refresh must still leave the footer visible once the second
        // load finishes.
        controller.pause().resume();
        grid.refresh();
        TestServer.await(() -> server.hits("/api/feed") == 2 && !grid.loading[0]);
        assertEquals(View.VISIBLE, grid.footer[0].getVisibility());
    }

    @Test
    public void manualListOfflineLetsTheUserRetry() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, and the feed answer is removed. The check on hits still expects one
        // request to reach the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.answers.remove("/api/feed");
        final Manual manual = show(new Manual());
        TestServer.await(() -> server.hits("/api/feed") == 1 && !manual.loading[0]);
        TextView status = (TextView) manual.footer[0].findViewById(R.id.status_list);
        // An offline failure leaves the footer asking to retry, with the button enabled.
        assertEquals(activity.getString(R.string.kRetryForConnection), status.getText().toString());
        assertTrue(manual.footer[0].findViewById(R.id.load_btn).isEnabled());
    }

    @Test
    public void tabHostKeepsOneChildPerTab() {
        TabHostFragment host = new TabHostFragment();
        Bundle args = new Bundle();
        // Two tabs of the same fragment class; only the second carries arguments.
        host.setTabs(new TabElement[]{new TabElement("Ricette", Plain.class, null), new TabElement("Eventi", Plain.class, args)});
        show(host);
        Fragment first = host.getSelectedTab();
        RadioGroup group = (RadioGroup) host.getView().findViewById(R.id.radioGroup);
        assertEquals("Eventi", ((TextView) group.getChildAt(1)).getText().toString());

        // Selecting the second tab creates its fragment and hides the first instead of removing
        // it.
        group.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, host.getSelectedTab());
        assertTrue(first.isHidden());
        // Bundle does not override equals, so this checks that the tab's own Bundle object was
        // handed to the fragment.
        assertEquals(args, host.getSelectedTab().getArguments());
        group.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Going back selects the same first instance and shows it again, so the host keeps one
        // child per tab.
        assertEquals(first, host.getSelectedTab());
        assertTrue(!first.isHidden());
    }

    @Test
    public void imageHeaderLoadsBlursShrinksAndOpensTheViewer() throws Exception {
        // ImageLoader is set up before the header loads anything.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40×40 PNG that the server serves at /a.png.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.files.put("/a.png", png.toByteArray());
        final Headed headed = show(new Headed());
        // An inner-class adapter built from relative paths plus the server base; the viewer intent
        // later carries base plus path.
        final ImageHeadedFragment.HeaderAdapter pages = headed.new HeaderAdapter(new String[]{"/a.png"}, server.base());
        headed.setContent(pages, 1);
        headed.DoHead();
        // Waits for the blurred copy, then expects the normal image to be loaded too.
        TestServer.await(() -> pages.mBlurredImage.get(0) != null && pages.mBlurredImage.get(0).getDrawable() != null);
        assertTrue(pages.mNormalImage.get(0).getDrawable() != null);

        // Scrolls the body by 50 px, then calls onScrollChanged directly.
        headed.it().scrollTo(0, 50);
        assertEquals(50, headed.it().getScrollY());
        headed.onScrollChanged(); // what the view tree observer calls on its next draw
        int full = activity.getResources().getDimensionPixelSize(R.dimen.height_head_item);
        int most = activity.getResources().getDimensionPixelSize(R.dimen.height_head_item_stretch);
        // The header shrinks by the scroll (full - 50), and the blurred layer's alpha is the
        // scroll over height_head_item_stretch, 50 / most.
        assertEquals(full - 50, headed.pager_container.getLayoutParams().height);
        assertEquals(50f / most, pages.mBlurredImage.get(0).getAlpha(), 0.01);

        ((View) pages.mNormalImage.get(0).getParent()).performClick();
        Intent viewer = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertArrayEquals(new String[]{server.base() + "/a.png"}, viewer.getStringArrayExtra(ImageViewActivity.EXTRA_URLS));
    }
}
