/*
 * A ScrollView that lays out every item view of a ListAdapter, plus header and footer views, in
 * one vertical LinearLayout instead of recycling rows. init creates that layout and moves this
 * view's padding onto it, and setAttrs reads android:verticalSpacing. update clears the layout and
 * rebuilds it. It runs on setAdapter, on each header or footer added, and whenever the registered
 * DataSetObserver reports a change. Clicks on rows go to one OnItemClickListener, with a position
 * counted across headers, items and footers.
 */
package widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import com.brirenex.cavagrande.R;

import java.util.ArrayList;

public class FakeListView extends ScrollView {

    private ListAdapter adapter;

    LinearLayout linearLayout;
    int verticalSpacing = 0;
    AdapterView.OnItemClickListener clickListener;

    DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            update();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            update();
        }
    };

    ArrayList<View> footers = new ArrayList<View>();
    ArrayList<View> headers = new ArrayList<View>();

    public FakeListView(Context context) {
        super(context);
        init();
    }

    public FakeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttrs(attrs);
        init();
    }

    public FakeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAttrs(attrs);
        init();
    }

    public FakeListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setAttrs(attrs);
        init();
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FakeListView);

        int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = a.getIndex(i);

            if (attr == R.styleable.FakeListView_android_verticalSpacing)
                verticalSpacing = a.getDimensionPixelSize(attr, 0);
        }

        a.recycle();
        
        invalidate();
    }

    /**
     * Left empty, so saved state is not passed on to child views; their content comes from update
     * instead.
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) { }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public void setAdapter(ListAdapter adapter) {
        try {
            // Any exception from unregistering the old adapter's observer is swallowed, so the new
            // adapter is still set.
            if (this.adapter != null)
                this.adapter.unregisterDataSetObserver(dataObserver);
        } catch (Exception e) {
            // Ignorar
        }

        this.adapter = adapter;

        if (this.adapter != null)
            this.adapter.registerDataSetObserver(dataObserver);
        
        update();
    }

    public void addFooterView(View footer) {
        footers.add(footer);
        update();
    }

    public void addHeaderView(View header) {
        headers.add(header);
        update();
    }

    private void update() {
        linearLayout.removeAllViews();

        int id = 0;

        // A spacer follows each header, separates adapter items (none after the last item) and
        // precedes each footer. For example, one header, three items and one footer give header,
        // gap, item, gap, item, gap, item, gap, footer.
        for (final View header : headers) {
            // A view can have only one parent, so a header still attached elsewhere is detached
            // before it is added again.
            if (header.getParent() != null)
                ((ViewGroup)header.getParent()).removeView(header);
            linearLayout.addView(header);
            linearLayout.addView(getVerticalSpacingView());

            final int index = id;
            // Click listeners are attached only here, so a listener set later through
            // setOnItemClickListener reaches the rows only after the next rebuild.
            if (clickListener != null) {
                header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Positions count headers first: with one header, adapter item 2 reports
                        // 3. The parent is passed as null and the id as 0.
                        clickListener.onItemClick(null, v, index, 0);
                    }
                });
            }

            id++;
        }

        if (adapter != null) {
            for (int i=0; i<adapter.getCount(); i++) {
                // Each row is built anew with no convertView, so every change creates fresh views
                // for all items.
                View v = adapter.getView(i, null, this);
                linearLayout.addView(v);
                if (i+1<adapter.getCount())
                    linearLayout.addView(getVerticalSpacingView());

                final int index = id;
                if (clickListener != null) {
                    v.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickListener.onItemClick(null, v, index, 0);
                        }
                    });
                }

                id++;
            }
        }

        for (final View footer : footers) {
            linearLayout.addView(getVerticalSpacingView());

            if (footer.getParent() != null)
                ((ViewGroup)footer.getParent()).removeView(footer);
            linearLayout.addView(footer);

            final int index = id;
            if (clickListener != null) {
                footer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickListener.onItemClick(null, v, index, 0);
                    }
                });
            }

            id++;
        }
    }

    private View getVerticalSpacingView() {
        View spacingView = new View(getContext());
        spacingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, verticalSpacing));
        return spacingView;
    }

    private void init() {
        linearLayout = new LinearLayout(getContext());

        // The padding read from XML is moved onto the inner layout, so it scrolls with the content
        // instead of framing it.
        addView(linearLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        
        setPadding(0, 0, 0, 0);
        linearLayout.setPadding(left, top, right, bottom);

        linearLayout.setOrientation(LinearLayout.VERTICAL);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }
}
