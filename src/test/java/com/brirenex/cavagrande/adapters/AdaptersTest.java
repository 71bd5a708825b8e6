/*
 * Fills ElementAdapter, RecycleAdapter and OptimizedExpandableAdapter with small lists of Named
 * elements, attaches each to a real list view in a Robolectric activity, and checks the rows, the
 * filtering and the row ids. The main looper is idled after setContentView so layout runs before
 * any children are read. ElementAdapter filtering completes later, so those checks wait through
 * TestServer.await.
 */
package com.brirenex.cavagrande.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.TestServer;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.RecyclerSpacesDecorations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Adapters showing Elements with their own layout, filtered, and the list spacing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdaptersTest {
    Activity activity;

    static class Named extends Element {
        Named(String id) {
            super(id);
        }

        @Override
        public String toString() {
            return id;
        }
    }

    static ArrayList<Element> named(String... ids) {
        ArrayList<Element> list = new ArrayList<>();
        for (String id : ids)
            list.add(new Named(id));
        return list;
    }

    @Before
    public void setUp() {
        Cavagrande.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void elementAdapterShowsRowsAndFilters() throws Exception {
        final ElementAdapter<Element> adapter = new ElementAdapter<>(named("pasta", "pizza", "dolci"), true);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // Rows are laid out in list order, so child 1 is pizza.
        assertEquals("pizza", ((TextView) list.getChildAt(1).findViewById(R.id.generic_txt)).getText().toString());

        adapter.doFilter("pi");
        // Of the three ids, only pizza contains pi.
        TestServer.await(() -> adapter.getCount() == 1);
        // Added to the full list while the filter is on, so clearing the filter with an empty
        // string shows four items, pesto last.
        adapter.addUnfiltered(new Named("pesto"));
        adapter.doFilter("");
        TestServer.await(() -> adapter.getCount() == 4);
        assertEquals("pesto", adapter.getItem(3).id);
    }

    @Test
    public void recycleAdapterFiltersAndListIsSpaced() {
        RecycleAdapter<Element> adapter = new RecycleAdapter<Element>(named("pasta", "pizza", "dolci")) {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView t = new TextView(parent.getContext());
                t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                return new ViewHolder(t);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(getItem(position).id);
            }
        };
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.addItemDecoration(new RecyclerSpacesDecorations.SpacesItemDecorationLinear(8, false));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        // An 8 px decoration puts 8 px above and to the left of the first row, and 8 px between
        // rows.
        assertEquals(8, list.getChildAt(0).getTop());
        assertEquals(8, list.getChildAt(0).getLeft());
        assertEquals(8, list.getChildAt(1).getTop() - list.getChildAt(0).getBottom());

        adapter.doFilter("pi");
        // Here the filter is read at once, without waiting; pinoli contains pi, so two items show
        // along with pizza.
        adapter.add(new Named("pinoli"));
        assertEquals(2, adapter.getItemCount());
        adapter.clearFilter();
        // Clearing the filter restores the original order, with the added item at the end.
        assertEquals(Arrays.asList("pasta", "pizza", "dolci", "pinoli").toString(), adapter.getList().toString());
    }

    @Test
    public void expandableRowsHaveDistinctIds() {
        OptimizedExpandableAdapter<String> adapter = new OptimizedExpandableAdapter<String>() {
            @Override
            protected void setHolderData(ObjectHolder holder, int position) {
            }

            @Override
            protected ObjectHolder getHolder(View convertView, int position) {
                return new ObjectHolder();
            }

            @Override
            protected void setExpanded(View view, boolean isExpanded) {
            }

            @Override
            protected int getLayout(int position) {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            protected int getMainContent(int position) {
                return 0;
            }
        };
        // Two groups, with two children and one child; expanding both gives 5 flat rows.
        adapter.addGroupItem("Primi");
        adapter.addSubItem("Pasta", 0);
        adapter.addSubItem("Risotto", 0);
        adapter.addGroupItem("Dolci");
        adapter.addSubItem("Tiramisu", 1);
        ExpandableListView list = new ExpandableListView(activity);
        list.setAdapter(adapter);
        list.expandGroup(0);
        list.expandGroup(1);
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < list.getCount(); i++)
            ids.add(list.getItemIdAtPosition(i));
        assertEquals(5, list.getCount());
        // Five distinct ids means no group row shares an id with a child row, and no children
        // share one across groups.
        assertEquals(5, ids.size());
    }
}
