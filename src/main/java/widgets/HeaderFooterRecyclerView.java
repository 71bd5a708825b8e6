/*
 * Wraps any RecyclerView adapter so that a list of header views comes before its items and a list
 * of footer views comes after them, all in one position space. setAdapter on the view either wraps
 * the given adapter in a RecycleAdapterHeaderFooter or swaps the inner adapter of the wrapper
 * already installed, and the view's header and footer methods act on that wrapper. The wrapper
 * maps each position to a header, to an inner item at the position minus the header count, or to a
 * footer. It also shares its data observers with the inner adapter, so the inner adapter's
 * notifications reach the RecyclerView directly. Headers and footers use two reserved view types,
 * which the nested GridLayoutManager reads to give them a full row.
 */
package widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brirenex.cavagrande.adapters.CavagrandeAdapter;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView that shows header and footer views around a wrapped (optionally filtered) adapter.
 */
public class HeaderFooterRecyclerView extends RecyclerView{

    /**
     * Reserved view types for header and footer rows. onCreateViewHolder and getSpanSize test
     * these before the inner adapter's own types, so the inner adapter must not return either
     * value from getItemViewType.
     */
    public static int HEADER_TYPE = Utils.generateViewId(),
            FOOTER_TYPE = Utils.generateViewId();

    public HeaderFooterRecyclerView(Context context) {
        super(context);
    }

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderFooterRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The first call needs a non-null adapter, because its hasStableIds is read before wrapping.
     * Later calls keep the same wrapper and only change its inner adapter, so headers and footers
     * added earlier survive the swap.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if(getAdapter()!=null){
            Adapter prev = ((RecycleAdapterHeaderFooter)getAdapter()).getWrappedAdapter();
            ((RecycleAdapterHeaderFooter) getAdapter()).setAdapter(adapter);
            //Only if the previous adapter was different from the current one, or is cleared
            if(prev!=null && (adapter==null || !prev.getClass().equals(adapter.getClass()))){
                // Setting the same wrapper again makes RecyclerView detach and reattach it and
                // tell the layout manager. Its current item views are then dropped, so holders
                // built by an adapter of another class are not handed to the new one. When the
                // class is the same, the holders are kept and only rebound.
                super.setAdapter(getAdapter());
            }
            // The header and footer positions stay the same, but every inner row may have changed,
            // so all rows are rebound.
            getAdapter().notifyDataSetChanged();
        }else{
            RecycleAdapterHeaderFooter wrapper = new RecycleAdapterHeaderFooter(adapter);
            // Stable ids are copied before super.setAdapter registers RecyclerView's observer,
            // since an adapter that already has observers cannot change this flag.
            wrapper.setHasStableIds(adapter.hasStableIds());
            super.setAdapter(wrapper);
        }
    }

    /**
     * RecycleAdapterHeaderFooter
     *
     * The inner adapter can be a filtered adapter or not, **this adapter doesn't support filtering**
     */
    public static class RecycleAdapterHeaderFooter extends Adapter<ViewHolder> implements CavagrandeAdapter {
        /**
         * Every observer registered on the wrapper, kept so that setAdapter can move them from the
         * old inner adapter to the new one.
         */
        ArrayList<AdapterDataObserver> mObservers = new ArrayList<AdapterDataObserver>();
        Adapter adapter;
        RecyclerView mRecyclerView;

        public RecycleAdapterHeaderFooter(Adapter adapter){
            super();
            this.adapter = adapter;
        }

        /**
         * Each observer is added to both the wrapper and the inner adapter, so a notify call on
         * either one reaches RecyclerView. The contains check stops an observer from being listed
         * twice.
         */
        @Override
        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            super.registerAdapterDataObserver(observer);
            if(!mObservers.contains(observer)){
                mObservers.add(observer);
            }
            if(adapter!=null)
                adapter.registerAdapterDataObserver(observer);
        }

        @Override
        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            mObservers.remove(observer);
            if(adapter!=null)
                adapter.unregisterAdapterDataObserver(observer);
        }

        /**
         * The RecyclerView is kept so that an inner adapter supplied later through setAdapter can
         * still be told it is attached.
         */
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            if(adapter!=null)
                adapter.onAttachedToRecyclerView(recyclerView);
            mRecyclerView = recyclerView;
        }

        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if(adapter!=null){
                adapter.onDetachedFromRecyclerView(recyclerView);
            }
        }


        @Override
        public void addUnfiltered(Object obj) {}

        @Override
        public void clear() {
            if(adapter instanceof CavagrandeAdapter){
                ((CavagrandeAdapter) adapter).clear();
            }
        }

        @Override
        public void clearUnfiltered() {
            clear();
        }

        @Override
        public void setOnFilterListener(OptimizedAdapter.OnFilterListener listener) {

        }

        @Override
        public void reanimate() {
            if(adapter instanceof CavagrandeAdapter){
                ((CavagrandeAdapter) adapter).reanimate();
            }
        }

        public void setAdapter(Adapter adapter){
            // The list is copied because unregisterAdapterDataObserver removes entries from
            // mObservers while the loop runs. Unregistering first also leaves the wrapper with no
            // observers, which setHasStableIds below needs.
            List<AdapterDataObserver> observers = new ArrayList(mObservers);
            for(AdapterDataObserver o : observers){
                unregisterAdapterDataObserver(o);
            }
            boolean isFirst = this.adapter==null;

            this.adapter = adapter;
            if(adapter!=null)
                setHasStableIds(adapter.hasStableIds());

            // Registering again puts each observer back on the wrapper and on the new inner
            // adapter, if any.
            for(AdapterDataObserver o : observers)
                registerAdapterDataObserver(o);

            // isFirst is true when the wrapper was built with no inner adapter, as addHeader does
            // before any adapter is set. The wrapper was attached before this inner adapter
            // existed, so the attach call is forwarded here.
            if(adapter!=null && mRecyclerView!=null && isFirst){
                adapter.onAttachedToRecyclerView(mRecyclerView);
            }
        }

        public Adapter getWrappedAdapter(){
            return adapter;
        }

        public int getInnerItemsCount(){
            return adapter!=null?adapter.getItemCount():0;
        }

        public static class HeaderFooterViewHolder extends ViewHolder {
            /**
             * The field initializer runs after super(...) has stored the new FrameLayout as
             * itemView, so root refers to that frame.
             */
            FrameLayout root = (FrameLayout) itemView;

            public HeaderFooterViewHolder(ViewGroup parent){
                super(new FrameLayout(parent.getContext()));
                root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            public void setView(View view){
                root.removeAllViews();
                root.addView(view);
                // The header or footer view must already have layout params. Its width and height
                // are copied to the frame so that a MATCH_PARENT header still fills the row.
                root.setLayoutParams(new ViewGroup.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height));
            }

        }

        /**
         * Header and footer holders are both empty frames. Their content is put in at bind time,
         * so any view type other than the two reserved ones goes to the inner adapter.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==HEADER_TYPE){
                return new HeaderFooterViewHolder(parent);
            }else if (viewType==FOOTER_TYPE){
                return new HeaderFooterViewHolder(parent);
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        /**
         * Example with 2 headers, 5 inner items and 1 footer: positions 0 and 1 bind headers 0 and
         * 1, positions 2 to 6 bind inner items 0 to 4, and position 7 binds footer 7 - 2 - 5 = 0.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if(position < headers.size()){//Header
                View header = headers.get(position);
                // A view can have only one parent, and the frame that showed this header before
                // may still hold it. addView would throw if it were not removed first.
                if(header.getParent()!=null){
                    ((ViewGroup)header.getParent()).removeView(header);
                }
                ((HeaderFooterViewHolder) holder).setView(header);

            }else if(position < headers.size()+getInnerItemsCount()){//Internal list
                adapter.onBindViewHolder(holder, position-headers.size());
            }else{//Footer
                View footer = footers.get(position - headers.size() - getInnerItemsCount());
                if(footer.getParent()!=null){
                    ((ViewGroup)footer.getParent()).removeView(footer);
                }
                ((HeaderFooterViewHolder) holder).setView(footer);
            }
        }

        @Override
        public int getItemViewType(int position) {
            if(position < headers.size()){//Header
                return HEADER_TYPE;

            }else if(position < headers.size()+getInnerItemsCount()){//Internal list
                return adapter.getItemViewType(position-headers.size());
            }else{//Footer
                return FOOTER_TYPE;
            }
        }

        @Override
        public int getItemCount() {
            // The total is the header count plus the inner count plus the footer count, which is
            // the order used by getItemViewType, onBindViewHolder and getItemId.
            return headers.size() + footers.size() + (adapter == null? 0 : getInnerItemsCount());
        }

        private List<View> headers = new ArrayList<View>();
        private List<View> footers = new ArrayList<View>();

        public List<View> getHeaders(){ return headers; }

        public List<View> getFooters(){ return footers; }

        /**
         * The list changes without any notify call, so RecyclerView shows the new row only after
         * the caller notifies this adapter.
         */
        public void addHeader(View view, int index){
            headers.add(index, view);
        }

        public void addFooter(View view, int index){
            footers.add(index, view);
        }

        /**
         * Each new header is put at index 0, so adding A and then B gives the order B, A. The same
         * holds for footers.
         */
        public void addHeader(View view){
            addHeader(view, 0);
        }

        public void addFooter(View view) {
            addFooter(view, 0);
        }

        public void setHeader(View view, int index){ headers.set(index, view);}

        public void setFooter(View view, int index){ footers.set(index, view);}

        public void removeHeader(View view){
            headers.remove(view);
        }

        public void removeFooter(View view){
            footers.remove(view);
        }

        @Override
        public long getItemId(int position) {
            // -1 is RecyclerView.NO_ID. Header and footer ids come from the view's hashCode, which
            // stays the same for a given view as long as it sits in the list.
            if(!hasStableIds()) return -1;
            if(position < headers.size()){//Header
                return headers.get(position).hashCode();

            }else if(position < headers.size()+getInnerItemsCount()){//Internal list
                return adapter.getItemId(position-headers.size());
            }else{//Footer
                return footers.get(position - headers.size() - getInnerItemsCount()).hashCode();
            }
        }

        @Override
        public void doFilter(String filter) {
        }

        @Override
        public boolean filterMatch(CharSequence filter, Object item) {
            return false;
        }
    }

    /**
     * The view must be a child of this RecyclerView, and a layout manager must be set, because the
     * position comes from the layout manager.
     */
    public boolean isHeader(View view) {
        if (!(getAdapter() instanceof RecycleAdapterHeaderFooter)) {
            return false;
        }
        int position = getLayoutManager().getPosition(view);
        int headersCount = ((RecycleAdapterHeaderFooter) getAdapter()).getHeaders().size();
        return headersCount > 0 && position < headersCount;
    }

    public boolean isFooter(View view) {
        if (!(getAdapter() instanceof RecycleAdapterHeaderFooter)) {
            return false;
        }
        int position = getLayoutManager().getPosition(view);
        RecycleAdapterHeaderFooter adapter = (RecycleAdapterHeaderFooter)getAdapter();
        int footersCount = adapter.getFooters().size();
        // With 8 items in total and 1 footer, only position 7 is a footer.
        return footersCount > 0 && position >= adapter.getItemCount()-footersCount;
    }

    /**
     * When no wrapper is installed, a new empty list is returned, so adding views to it has no
     * effect. Otherwise the wrapper's live list is returned.
     */
    public List<View> getHeaders(){
        if(!(getAdapter() instanceof RecycleAdapterHeaderFooter)){
            return new ArrayList<View>();
        }else{
            return ((RecycleAdapterHeaderFooter)getAdapter()).getHeaders();
        }
    }

    public List<View> getFooter(){
        if(!(getAdapter() instanceof RecycleAdapterHeaderFooter)){
            return new ArrayList<View>();
        }else{
            return ((RecycleAdapterHeaderFooter)getAdapter()).getFooters();
        }
    }

    public void addHeader(View view, int index){
        Adapter adapter = getAdapter();
        if(adapter==null){//If the adapter is not set yet, we create a fake one
            adapter = new RecycleAdapterHeaderFooter(null);
            // The wrapper is set through super, so this class's setAdapter is skipped. A later
            // setAdapter then finds this wrapper and puts the real adapter inside it.
            super.setAdapter(adapter);
        }
        ((RecycleAdapterHeaderFooter)adapter).addHeader(view, index);
    }

    public void addFooter(View view, int index){
        Adapter adapter = getAdapter();
        if(adapter==null){
            adapter = new RecycleAdapterHeaderFooter(null);
            super.setAdapter(adapter);
        }
        ((RecycleAdapterHeaderFooter)adapter).addFooter(view, index);
    }

    public void addHeader(View view) {
        addHeader(view, 0);
    }

    public void addFooter(View view) {
        addFooter(view, 0);
    }

    /**
     * As with addHeader, nothing is notified, so the removed row stays on screen until the adapter
     * is notified.
     */
    public void removeHeader(View view){
        Adapter adapter = getAdapter();
        if(adapter==null) return;//Cannot remove a header from a missing adapter

        ((RecycleAdapterHeaderFooter)adapter).removeHeader(view);
    }

    public void removeFooter(View view){
        Adapter adapter = getAdapter();
        if(adapter==null) return;//Cannot remove a footer from a missing adapter

        ((RecycleAdapterHeaderFooter)adapter).removeFooter(view);
    }


    /*
    ===========================================================================
    GridLayoutManager
    ===========================================================================
     */
    /**
     * Grid layout manager that gives headers and footers the full span count.
     */
    public static class GridLayoutManager extends android.support.v7.widget.GridLayoutManager{
        public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            init();
        }

        public GridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            init();
        }

        public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            init();
        }

        private void init() {
            // super.setSpanSizeLookup is used because this class's own setSpanSizeLookup only
            // replaces the wrapped lookup. The default lookup gives each inner item a span of 1
            // until a caller sets its own.
            super.setSpanSizeLookup(mHeaderFooterSpanSize = new HeaderFooterSpanSizeLookup(this));
            mHeaderFooterSpanSize.setWrappedSpanSize(new android.support.v7.widget.GridLayoutManager.DefaultSpanSizeLookup());
            mHeaderFooterSpanSize.setSpanIndexCacheEnabled(false);
        }

        public static class HeaderFooterSpanSizeLookup extends android.support.v7.widget.GridLayoutManager.SpanSizeLookup {

            private android.support.v7.widget.GridLayoutManager.SpanSizeLookup wrappedSpanSize;
            GridLayoutManager mGlm;

            public HeaderFooterSpanSizeLookup(GridLayoutManager glm) {
                super();
                this.mGlm = glm;
            }

            /**
             * With a span count of 3, a header or footer gets 3 and an inner item gets whatever
             * the wrapped lookup returns, which is 1 by default. The adapter field must be set
             * before layout.
             */
            @Override
            public int getSpanSize(int position) {
                //Detect matching section type
                final int viewType = mGlm.adapter.getItemViewType(position);
                if(!(
                        viewType == HEADER_TYPE ||
                        viewType == FOOTER_TYPE
                        )){
                    // The wrapped lookup gets positions that count the headers. With 2 headers,
                    // for example, the first inner item arrives as position 2.
                    return wrappedSpanSize.getSpanSize(position);
                }
                return mGlm.getSpanCount();
            }

            @Override
            public int getSpanGroupIndex(int position, int spanCount) {
                // Counted with getSpanSize above, so a header or footer fills its row.
                return super.getSpanGroupIndex(position, spanCount);
            }

            public void setWrappedSpanSize(android.support.v7.widget.GridLayoutManager.SpanSizeLookup span){
                wrappedSpanSize = span;
            }
        }

        /**
         * Each change to the items clears any cached span indexes, because adding or removing a
         * row shifts the span position of every row after it.
         */
        @Override
        public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
            mHeaderFooterSpanSize.invalidateSpanIndexCache();
        }

        @Override
        public void onItemsChanged(RecyclerView recyclerView) {
            mHeaderFooterSpanSize.invalidateSpanIndexCache();
        }

        @Override
        public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
            mHeaderFooterSpanSize.invalidateSpanIndexCache();
        }

        @Override
        public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount, Object payload) {
            mHeaderFooterSpanSize.invalidateSpanIndexCache();
        }

        @Override
        public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
            mHeaderFooterSpanSize.invalidateSpanIndexCache();
        }

        /**
         * A caller's lookup becomes the wrapped one instead of replacing the header and footer
         * lookup, so full-row headers and footers keep working.
         */
        @Override
        public void setSpanSizeLookup(android.support.v7.widget.GridLayoutManager.SpanSizeLookup spanSizeLookup) {
            mHeaderFooterSpanSize.setWrappedSpanSize(spanSizeLookup);
        }

        HeaderFooterSpanSizeLookup mHeaderFooterSpanSize;
        /**
         * This is the adapter that getSpanSize reads view types from. It is updated both on
         * adapter changes and on attach.
         */
        Adapter adapter;

        @Override
        public void onAdapterChanged(Adapter oldAdapter, Adapter newAdapter) {
            super.onAdapterChanged(oldAdapter, newAdapter);
            adapter = newAdapter;
        }

        @Override
        public void onAttachedToWindow(RecyclerView view) {
            super.onAttachedToWindow(view);
            // Set on a view that already has its adapter, this manager gets no onAdapterChanged.
            adapter = view.getAdapter();
        }

    }
}
