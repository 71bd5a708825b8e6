/*
 * Builds each custom widget in code inside a plain Robolectric Activity, lays it out through show,
 * drives it with synthetic touch events and checks the resulting layout or state. Cavagrande.init
 * runs before the activity is built. The touch helpers share the time field, which moves 20 ms
 * forward per event, so each gesture's events carry increasing timestamps. The main looper is
 * idled after content is set and after swipes, so layout passes and delayed work have run before
 * anything is asserted.
 */
package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The widgets as layouts use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetsTest {
    Activity activity;
    /**
     * Event time in ms used by touch. JUnit builds a new instance for each test, so it starts at 0
     * in every test and only grows.
     */
    long time;

    @Before
    public void setUp() {
        // Runs before any widget is created in the tests.
        Cavagrande.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View v) {
        activity.setContentView(v);
        // Setting the content only schedules layout; idling the main looper runs it, so sizes and
        // positions are real when read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(View v, int action, float x, float y) {
        time += 20;
        // Down time stays 0 while event time grows, so the events of a gesture read as one
        // continuous press. Coordinates are in the target view's own space, and metaState is 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
    }

    /**
     * Down at y 50, a move to y 70, a move to 70 + by, and an up there. The total drag is 20 + by
     * pixels: 40 for by 20, and 320 for by 300.
     */
    private void pull(View v, float by) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 50);
        touch(v, MotionEvent.ACTION_MOVE, 100, 70);
        touch(v, MotionEvent.ACTION_MOVE, 100, 70 + by);
        touch(v, MotionEvent.ACTION_UP, 100, 70 + by);
    }

    private void swipeLeft(View v) {
        swipeLeft(v, 300);
    }

    /**
     * Drags left in 40-pixel steps starting 20 pixels left of from; for from 300 the moves land at
     * 280, 240, ... 40, then the up comes at 0. A second of idle time afterwards lets any settling
     * scroll finish.
     */
    private void swipeLeft(View v, int from) {
        touch(v, MotionEvent.ACTION_DOWN, from, 100);
        for (int x = from - 20; x > 0; x -= 40)
            touch(v, MotionEvent.ACTION_MOVE, x, 100);
        touch(v, MotionEvent.ACTION_UP, 0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void gridPutsHeaderAndFooterOnRowsOfTheirOwn() {
        HeaderFooterGridView grid = new HeaderFooterGridView(activity, null);
        grid.setNumColumns(3);
        TextView header = new TextView(activity);
        header.setText("testa");
        TextView footer = new TextView(activity);
        footer.setText("piede");
        grid.addHeaderView(header);
        grid.addFooterView(footer);
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d")));
        show(grid);

        assertEquals(1, grid.getHeaderViewCount());
        // Header and footer each fill a whole row padded to the column count. That is 3 slots for
        // the header, the four items padded to two rows of 3 (6 slots), and 3 slots for the
        // footer, 12 in all.
        assertEquals(3 + 6 + 3, grid.getAdapter().getCount());
        View headerRow = (View) header.getParent();
        assertEquals(grid.getWidth(), headerRow.getWidth());
        // The header takes children 0 to 2, so child 3 is 'a'. Child 6 is 'd', the first item of
        // the second item row, so it lines up under 'a'.
        TextView a = (TextView) grid.getChildAt(3);
        assertEquals("a", a.getText().toString());
        assertTrue(a.getTop() >= headerRow.getBottom());
        TextView d = (TextView) grid.getChildAt(6);
        assertEquals("d", d.getText().toString());
        assertEquals(a.getLeft(), d.getLeft());
        View footerRow = (View) footer.getParent();
        // The footer row starts at the grid's left edge even though it sits in a column slot.
        assertEquals(0, footerRow.getLeft());
        assertTrue(footerRow.getTop() >= d.getBottom());
    }

    @Test
    public void lineSwipeRefreshesOnAFullPullWhileEnabled() {
        LineSwipe swipe = new LineSwipe(activity, null);
        swipe.addView(new View(activity));
        final int[] calls = {0};
        swipe.setOnRefreshListener(() -> calls[0]++);
        show(swipe);
        pull(swipe, 20);
        // A 40-pixel drag is too short to refresh, while the 320-pixel one calls the listener
        // once.
        assertEquals(0, calls[0]);
        pull(swipe, 300);
        assertEquals(1, calls[0]);
        // Refreshing is ended before the view is disabled, so the third pull is refused only
        // because the view is disabled.
        swipe.setRefreshing(false);
        swipe.setEnabled(false);
        pull(swipe, 300);
        assertEquals(1, calls[0]);
    }

    @Test
    public void hackyPagerPagesOnlyWhileSwipeable() {
        HackyViewPager pager = new HackyViewPager(activity);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        CirclePageIndicator indicator = new CirclePageIndicator(activity, null);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // A fixed 320x200 page, so the swipe from 300 to 0 covers most of its width.
        root.addView(pager, new LinearLayout.LayoutParams(320, 200));
        root.addView(indicator);
        show(root);
        indicator.setViewPager(pager);

        // With swiping off, the same gesture leaves the pager on page 0; with it on, the gesture
        // moves it to page 1.
        pager.setSwipeable(false);
        swipeLeft(pager);
        assertEquals(0, pager.getCurrentItem());
        pager.setSwipeable(true);
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue("three dots", indicator.getWidth() > 3 * indicator.getHeight());
    }

    @Test
    public void boundedLayoutsReadTheirCapsFromAttributes() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bounded_width, "100px").addAttribute(R.attr.bounded_height, "40px").build();
        // Caps of 100 and 40 px given as attributes win over an EXACTLY 500 px spec, in both
        // bounded layouts.
        int exactly500 = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY);
        for (ViewGroup bounded : new ViewGroup[]{new BoundedFrameLayout(activity, attrs), new BoundedLinearLayout(activity, attrs)}) {
            bounded.measure(exactly500, exactly500);
            assertEquals(100, bounded.getMeasuredWidth());
            assertEquals(40, bounded.getMeasuredHeight());
        }
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> texts(final String... items) {
        // Minimal adapter whose rows are TextViews showing the given strings in order.
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items[position]);
            }

            @Override
            public int getItemCount() {
                return items.length;
            }
        };
    }

    @Test
    public void recyclerShowsEachAdapterSetAfterClearingIt() {
        HeaderFooterRecyclerView list = new HeaderFooterRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        View header = new View(activity);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        list.addHeader(header);
        show(list);
        // The list is cleared with a null adapter first. The next adapter's two rows then follow
        // the header: 3 children, with 'a' at index 1.
        list.setAdapter(null);
        list.setAdapter(texts("a", "b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        assertEquals("a", ((TextView) list.getChildAt(1)).getText().toString());

        list.setAdapter(null);
        // After clearing again, an adapter of another view type is set. The header plus three
        // FrameLayouts gives 4 children, and child 1 comes from the new adapter.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new FrameLayout(parent.getContext())) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getChildCount());
        assertTrue(list.getChildAt(1) instanceof FrameLayout);
    }

    @Test
    public void recyclerGridGivesHeadersAWholeRowWhenSetAfterTheAdapter() {
        HeaderFooterRecyclerView list = new HeaderFooterRecyclerView(activity);
        // The adapter and header are set before the layout manager, which is the order this test
        // covers. The header must span both columns to be as wide as the list, and items 'a' and
        // 'b' (children 1 and 2) must share a row.
        list.setAdapter(texts("a", "b", "c"));
        View header = new View(activity);
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
        list.addHeader(header);
        list.setLayoutManager(new HeaderFooterRecyclerView.GridLayoutManager(activity, 2));
        show(list);
        assertEquals(list.getWidth(), header.getWidth());
        assertEquals(list.getChildAt(1).getTop(), list.getChildAt(2).getTop());
    }

    @Test
    public void swipeLayoutFromAttributesKeepsItsBackgroundAndStacksItsButtons() {
        // The background comes only from the attribute set, and the test checks that it survives
        // construction.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#ffffff").build();
        SwipeActionLayout swipe = new SwipeActionLayout(activity, attrs);
        swipe.addActionButton(Color.RED, Color.WHITE, "Elimina", null);
        swipe.addActionButton(Color.BLUE, Color.WHITE, "Archivia", null);
        swipe.addView(new TextView(activity));
        show(swipe);
        assertNotNull(swipe.getBackground());
        // No orientation is set here, and the buttons stack vertically: the second starts where
        // the first ends.
        View first = swipe.getActionButton(0).frameLayout;
        assertTrue(first.getHeight() > 0);
        assertEquals(first.getBottom(), swipe.getActionButton(1).frameLayout.getTop());
    }

    @Test
    public void swipeLayoutOpensWithoutAClickListener() {
        SwipeActionLayout swipe = new SwipeActionLayout(activity);
        swipe.addActionButton(Color.RED, Color.WHITE, "Elimina", null);
        swipe.addView(new TextView(activity));
        FrameLayout root = new FrameLayout(activity);
        root.addView(swipe);
        show(root);
        // The swipe goes to the parent FrameLayout from x 200, so it reaches the layout through
        // normal dispatch. None of the buttons has a click listener.
        swipeLeft(root, 200);
        assertTrue(swipe.isOpened());
    }

    @Test
    public void swipeLayoutGivesEachButtonSideBySideItsWidth() {
        SwipeActionLayout swipe = new SwipeActionLayout(activity);
        swipe.setActionsOrientation(LinearLayout.HORIZONTAL);
        for (String s : new String[]{"a", "b", "c"})
            swipe.addActionButton(Color.RED, Color.WHITE, s, null);
        show(swipe);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // With three buttons side by side, each is 100 dp wide, converted to pixels through
        // Utils.convertDpToPixel.
        assertEquals(Utils.convertDpToPixel(100f), swipe.getActionButton(2).frameLayout.getWidth());
    }

    @Test
    public void blurImageViewWaitsForAnImageToBlur() {
        // Background tasks run inline on the calling thread, so the blur is done once the looper
        // has been idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BlurImageView blur = new BlurImageView(activity);
        blur.canBlur(true);
        blur.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(blur.getBlurredImage());
    }

    @Test
    public void tagEditTextStartsANewTagAfterALongSeparator() {
        // The spacer is the two characters ', ', appended as one piece between the words. The
        // resulting tags hold neither the spacer nor its parts.
        TagEditText tags = new TagEditText(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.tag_spacer, ", ").build());
        tags.append("pasta");
        tags.append(", ");
        tags.append("riso");
        assertEquals(Arrays.asList("pasta", "riso"), tags.getTags());
    }

    @Test
    public void calendarShowsTheWholeMonthSetAfterADay() {
        CalendarMonthLayout calendar = new CalendarMonthLayout(activity);
        // April 2024 starts on a Monday and has 30 days, so with Monday-first weeks it fills five
        // rows, the fifth holding only 29 and 30. The March day set first leaves no background on
        // the 15 April cell (row 2, cell 0).
        calendar.setDay(new GregorianCalendar(2024, Calendar.MARCH, 15));
        calendar.setMonth(Calendar.APRIL, 2024);
        // 15 April 2024 is the Monday of the third row
        assertNull(((ViewGroup) calendar.getChildAt(2)).getChildAt(0).getBackground());
        calendar.notifyDataSetChanged();
        assertEquals(5, calendar.getChildCount());
    }

    @Test
    public void editTextUnitShowsItsHint() {
        EditTextUnit field = new EditTextUnit(activity);
        field.setHint("Quantità");
        // A hint colour with alpha 0 would draw the hint fully transparent, so the alpha must be
        // above 0.
        assertTrue(Color.alpha(field.getInnerEditText().getCurrentHintTextColor()) > 0);
    }
}
