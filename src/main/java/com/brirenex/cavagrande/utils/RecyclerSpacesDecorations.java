/*
 * ItemDecorations for RecyclerView spacing and dividers. The spacer classes share a space size and
 * an excludeOutline flag from SpacerDecoration. When excludeOutline is false, items get space on
 * the outer edges and between each other. When it is true, only the gaps between items get space.
 * Each getItemOffsets finds an item's column and row from the layout manager and its position, and
 * gives header and footer views of a HeaderFooterRecyclerView no offsets. DividerItemDecoration
 * draws a drawable at the top of each item, skipping headers and footers when the adapter reports
 * them.
 */
package com.brirenex.cavagrande.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

import widgets.HeaderFooterRecyclerView;

public class RecyclerSpacesDecorations {

    /**
     * For StaggeredGridLayoutManager only: the casts of the layout params and the layout manager
     * fail with another manager.
     */
    public static class SpacesItemDecorationStaggered extends SpacerDecoration {
        public SpacesItemDecorationStaggered(int space, boolean excludeOutline) {
            super(space, excludeOutline);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            final int itemPosition = parent.getChildLayoutPosition(view);
            boolean lastOfLine = false;
            boolean firstOfLine = false;

            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams();
            StaggeredGridLayoutManager grid = (StaggeredGridLayoutManager) parent.getLayoutManager();
            // The span index is the item's column, so position alone is not used to find where it
            // sits in the row.
            int spanIndex = params.getSpanIndex();
            int numberOfColumns = grid.getSpanCount();

            firstOfLine = spanIndex == 0;

            lastOfLine = spanIndex == numberOfColumns - 1;

            // Each item owns its left gap and only the last column adds a right gap, so inner gaps
            // are never doubled. Example with 3 columns, space 8, excludeOutline true: column 0
            // gets left 0, columns 1 and 2 get left 8, and all get right 0.
            outRect.left = excludeOutline && firstOfLine ? 0 : space;
            outRect.right = excludeOutline || !lastOfLine ? 0 : space;
            // Bottom space on every item makes the row gaps. Top space is added only for the first
            // row and only when the outer border is kept.
            outRect.bottom = space;
            outRect.top = 0;

            boolean first = itemPosition < numberOfColumns;
            boolean last = itemPosition >= parent.getAdapter().getItemCount() - 1 - (parent.getAdapter().getItemCount() - 1) % numberOfColumns;

            if (first && !excludeOutline) {
                outRect.top = space; // item is in the first row
            }

            if (parent instanceof HeaderFooterRecyclerView) {

                HeaderFooterRecyclerView headerFooter = (HeaderFooterRecyclerView) parent;

                // Header and footer views span the list and get no spacing at all.
                if (headerFooter.isFooter(view) || headerFooter.isHeader(view)) {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.bottom = 0;
                    outRect.top = 0;
                }
                // The first item after the headers is the first real row, so it gets the top
                // border that position-based first-row logic would miss.
                if (itemPosition == headerFooter.getHeaders().size() && !excludeOutline) {
                    outRect.top = space; // first item after the headers
                }
                // Recomputes the last row relative to the footers. Example with 3 columns and
                // first footer at 9: m is 0, so positions from 6 up count as last, which covers
                // items 6, 7 and 8.
                int footerPosition = parent.getAdapter().getItemCount() - headerFooter.getFooter().size(); // position of the first footer
                int m = footerPosition % numberOfColumns;
                last = itemPosition >= footerPosition + m - numberOfColumns; // item position is in last row before footer

            }

            // Drops the bottom gap of the last row when the outer border is excluded, so no space
            // shows below the grid.
            if (last && excludeOutline) {
                outRect.bottom = 0; // no bottom space in the last row
            }
        }
    }

    /**
     * Same spacing rules as the staggered variant, but for GridLayoutManager, whose params give
     * the span index used as the column.
     */
    public static class SpacesItemDecorationGrid extends SpacerDecoration {
        public SpacesItemDecorationGrid(int space, boolean excludeOutline) {
            super(space, excludeOutline);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            final int itemPosition = parent.getChildLayoutPosition(view);
            boolean lastOfLine = false;
            boolean firstOfLine = false;

            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            int spanIndex = params.getSpanIndex();
            int numberOfColumns = grid.getSpanCount();

            firstOfLine = spanIndex == 0;

            lastOfLine = spanIndex == numberOfColumns - 1;

            outRect.left = excludeOutline && firstOfLine ? 0 : space;
            outRect.right = excludeOutline || !lastOfLine ? 0 : space;
            outRect.bottom = space;
            outRect.top = 0;

            boolean first = itemPosition < numberOfColumns;
            boolean last = itemPosition >= parent.getAdapter().getItemCount() - 1 - (parent.getAdapter().getItemCount() - 1) % numberOfColumns;

            if (first && !excludeOutline) {
                outRect.top = space; // item is in the first row
            }

            if (parent instanceof HeaderFooterRecyclerView) {

                HeaderFooterRecyclerView headerFooter = (HeaderFooterRecyclerView) parent;

                if (headerFooter.isFooter(view) || headerFooter.isHeader(view)) {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.bottom = 0;
                    outRect.top = 0;
                }
                if (itemPosition == headerFooter.getHeaders().size() && !excludeOutline) {
                    outRect.top = space; // first item after the headers
                }
                int footerPosition = parent.getAdapter().getItemCount() - headerFooter.getFooter().size(); // position of the first footer
                int m = footerPosition % numberOfColumns;
                last = itemPosition >= footerPosition + m - numberOfColumns; // item position is in last row before footer

            }

            if (last && excludeOutline) {
                outRect.bottom = 0; // no bottom space in the last row
            }
        }
    }

    /**
     * Single-column spacing: every item has bottom space, and the side and top borders depend on
     * excludeOutline. With horizontal set, the vertical result is rotated onto the horizontal
     * axis.
     */
    public static class SpacesItemDecorationLinear extends SpacerDecoration {
        boolean horizontal = false;

        public SpacesItemDecorationLinear(int space, boolean excludeOutline) {
            super(space, excludeOutline);
        }

        public SpacesItemDecorationLinear(int space, boolean excludeOutline, boolean horizontal) {
            super(space, excludeOutline);

            this.horizontal = horizontal;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int itemPosition = parent.getChildLayoutPosition(view);

            outRect.left = excludeOutline ? 0 : space;
            outRect.right = excludeOutline ? 0 : space;
            outRect.bottom = space;
            outRect.top = 0;

            // Only position 0 gets top space, so a gap appears above the list without doubling the
            // gaps between items.
            if (itemPosition == 0 && !excludeOutline) {
                outRect.top = space;
            }

            if (parent instanceof HeaderFooterRecyclerView) {
                HeaderFooterRecyclerView headerFooter = (HeaderFooterRecyclerView) parent;

                if (headerFooter.isHeader(view) || headerFooter.isFooter(view)) {
                    outRect.left = 0;
                    outRect.right = 0;
                    outRect.bottom = 0;
                    outRect.top = 0;
                }
                if (itemPosition == headerFooter.getHeaders().size() && !excludeOutline) {
                    outRect.top = space; // first item after the headers
                }

            }

            // Maps vertical offsets to horizontal ones: top becomes left, bottom becomes right,
            // and the side values become top and bottom. Example with space 8, excludeOutline
            // false, position 1: left 8, right 8, bottom 8, top 0 become left 0, right 8, bottom
            // 8, top 8.
            if (horizontal) {
                Rect r = new Rect(outRect);

                outRect.left = r.top;
                outRect.right = r.bottom;
                outRect.bottom = r.left;
                outRect.top = r.right;
            }
        }
    }

    public static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * The theme attribute read for the default divider drawable.
         */
        private static final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };

        private Drawable mDivider;

        /**
         * These flags are not assigned in this class, so they keep their default false, and the
         * dividers at the first and last positions are skipped.
         */
        private boolean drawFirst;

        private boolean drawLast;

        public DividerItemDecoration(Context context) {
            // Reads the theme's listDivider drawable and recycles the TypedArray afterwards, as
            // TypedArray requires.
            final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
            mDivider = styledAttributes.getDrawable(0);
            styledAttributes.recycle();
        }

        public DividerItemDecoration(Context context, int resId) {
            mDivider = ContextCompat.getDrawable(context, resId);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

            // The divider spans the RecyclerView's width inside its horizontal padding and is as
            // tall as the drawable's intrinsic height.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                final int top = child.getTop() + params.topMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                RecyclerView.Adapter adapter = parent.getAdapter();
                // Without a header/footer adapter, secondToLast equals the item count, one past
                // the last position, so the only divider skipped is the first one.
                int secondToLast = adapter.getItemCount();
                int secondFromFirst = 0;

                if (adapter instanceof HeaderFooterRecyclerView.RecycleAdapterHeaderFooter) {

                    HeaderFooterRecyclerView.RecycleAdapterHeaderFooter ada = (HeaderFooterRecyclerView.RecycleAdapterHeaderFooter) adapter;

                    secondFromFirst = ada.getHeaders().size();
                    // With headers and footers, secondFromFirst is the first real item and
                    // secondToLast is the position of the first footer. Example with 2 headers and
                    // 5 items: divider candidates are positions 2 to 7, and 2 and 7 are skipped
                    // unless drawFirst or drawLast is set.
                    secondToLast = ada.getHeaders().size() + ada.getInnerItemsCount();

                }

                // The divider is drawn at the top of each child
                boolean draw = !(position == secondFromFirst && !drawFirst);

                if (position == secondToLast && !drawLast) {
                    draw = false;
                }

                // Headers, and footers after the first, never get a divider.
                if (position < secondFromFirst || position > secondToLast) {
                    draw = false;
                }

                if (draw) {
                    mDivider.setBounds(left, top, right, bottom);
                    mDivider.draw(c);
                }

            }
        }
    }

    /**
     * Base class holding the gap size in pixels and whether the outer border around the list is
     * left out.
     */
    public static class SpacerDecoration extends RecyclerView.ItemDecoration {

        protected int space;

        protected boolean excludeOutline;

        public SpacerDecoration(int space, boolean excludeOutline) {
            this.space = space;
            this.excludeOutline = excludeOutline;
        }
    }
}
