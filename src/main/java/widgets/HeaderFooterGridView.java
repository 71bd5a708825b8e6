/*
 * Wraps the caller's adapter in an inner adapter that splits grid positions into three bands:
 * header rows, item rows and footer rows, each a whole number of rows. A header or footer view
 * goes into a FrameLayout that is stretched to the grid's full content width and placed in the
 * first cell of its row. The remaining cells of that row are invisible Filler views of the same
 * height. onMeasure keeps the adapter's column count in step with the grid. A DataSetObserver on
 * the inner adapter passes its changes through, and setAdapter unregisters it before replacing the
 * wrapper.
 */
package widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header rows above the items and footer rows below them. Headers and
 * footers are given before setAdapter; each takes a whole row, filled out with invisible cells.
 */
public class HeaderFooterGridView extends GridView {

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private HeaderFooterAdapter wrapper;

    public HeaderFooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View v) {
        // Adding after setAdapter makes the wrapper recount, so the new row appears without
        // setting the adapter again.
        headers.add(fullWidth(v));
        if (wrapper != null)
            wrapper.notifyDataSetChanged();
    }

    public void addFooterView(View v) {
        footers.add(fullWidth(v));
        if (wrapper != null)
            wrapper.notifyDataSetChanged();
    }

    public int getHeaderViewCount() {
        return headers.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregisters from the old inner adapter, so its later changes no longer reach a wrapper
        // the grid has dropped.
        if (wrapper != null)
            wrapper.release();
        wrapper = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(wrapper);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The column count is known only now; rows are laid out again if it changed.
        int columns = Math.max(1, getNumColumns());
        if (wrapper != null && wrapper.columns != columns) {
            wrapper.columns = columns;
            wrapper.notifyDataSetChanged();
        }
    }

    private View fullWidth(View v) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The grid measures each cell at column width; forcing the row to the grid's
                // content width lets it spill over its row's other cells, which Fillers leave
                // empty.
                int width = HeaderFooterGridView.this.getMeasuredWidth() - HeaderFooterGridView.this.getPaddingLeft()
                        - HeaderFooterGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        row.addView(v);
        return row;
    }

    /**
     * Invisible cell as tall as ref, so the row (measured by its last cell) keeps ref's height.
     */
    private static class Filler extends View {
        private final View ref;

        Filler(Context context, View ref) {
            super(context);
            this.ref = ref;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // ref is null only for fillers in the last item row, when getView has not yet produced
            // the last item; those fillers get height 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ref == null ? 0 : ref.getMeasuredHeight());
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        private final ListAdapter inner;
        /**
         * Taken from the grid when the wrapper is built; onMeasure corrects it once the real
         * column count is known.
         */
        private int columns = Math.max(1, getNumColumns());
        private View lastItem;
        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // Inner changes are passed on as the wrapper's own, so the grid reads the counts
                // again.
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        HeaderFooterAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer);
        }

        void release() {
            inner.unregisterDataSetObserver(observer);
        }

        private int headerCells() {
            return headers.size() * columns;
        }

        /**
         * Items rounded up to whole rows, so footers start on a row of their own.
         */
        private int itemCells() {
            // Example with 7 items and 3 columns: (7 + 2) / 3 * 3 = 9 cells, so the last 2 are
            // fillers.
            return (inner.getCount() + columns - 1) / columns * columns;
        }

        /**
         * Position in the inner adapter, or -1 for a header, footer or filler cell.
         */
        private int innerPosition(int position) {
            // Example with 2 headers and 3 columns: headerCells is 6, so position 6 gives item 0.
            // With 7 items, position 13 gives p = 7, which is out of range, so the result is -1.
            int p = position - headerCells();
            return p >= 0 && p < inner.getCount() ? p : -1;
        }

        @Override
        public int getCount() {
            // Example with 2 headers, 7 items, 1 footer and 3 columns: 6 + 9 + 3 = 18 cells.
            return headerCells() + itemCells() + footers.size() * columns;
        }

        @Override
        public Object getItem(int position) {
            int p = innerPosition(position);
            return p < 0 ? null : inner.getItem(p);
        }

        @Override
        public long getItemId(int position) {
            int p = innerPosition(position);
            return p < 0 ? -1 : inner.getItemId(p);
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int p = innerPosition(position);
            return p >= 0 && inner.isEnabled(p);
        }

        @Override
        public int getViewTypeCount() {
            // Header, footer and filler cells use the negative AdapterView types, which the
            // recycler never recycles, so the inner adapter's count covers every recycled type.
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int p = innerPosition(position);
            if (p >= 0)
                return inner.getItemViewType(p);
            if (position < headerCells())
                return position % columns == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : ITEM_VIEW_TYPE_IGNORE;
            // A negative f means a filler in the last item row.
            int f = position - headerCells() - itemCells();
            return f >= 0 && f % columns == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : ITEM_VIEW_TYPE_IGNORE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                View header = headers.get(position / columns);
                return position % columns == 0 ? header : new Filler(parent.getContext(), header);
            }
            int p = position - headerCells();
            if (p < inner.getCount()) {
                // Only item cells have recyclable types, so convertView here is one of the inner
                // adapter's own views.
                View v = inner.getView(p, convertView, parent);
                if (p == inner.getCount() - 1)
                    lastItem = v;
                return v;
            }
            int f = p - itemCells();
            if (f < 0)
                return new Filler(parent.getContext(), lastItem);
            // The footer's row is f / columns; only its first cell holds the footer view.
            View footer = footers.get(f / columns);
            return f % columns == 0 ? footer : new Filler(parent.getContext(), footer);
        }
    }
}
