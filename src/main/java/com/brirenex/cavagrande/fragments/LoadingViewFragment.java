package com.brirenex.cavagrande.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.adapters.CavagrandeAdapter;
import com.brirenex.cavagrande.adapters.ElementAdapter;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.NetUtils;

import java.util.ArrayList;

import widgets.LineSwipe;

public abstract class LoadingViewFragment<lT extends Element, aT extends CavagrandeAdapter> extends BaseFragment{

    protected static final int INIT_CONTENT_STATE = 0;

    protected static final boolean INIT_LOADING = false;
    protected static final boolean INIT_STOP = false;
    public static final int LOAD_MODE_AUTO = 0;
    public static final int LOAD_MODE_MANUAL = 1;

    //Variabiles
    public View[] mainList;
    public View[] header;
    public View[] footer;
    public int[] startN;
    public int[] itemsN;
    public int[] hasContentState;
    public boolean[] loading;
    public boolean[] stop;
    public int loadMode = LOAD_MODE_AUTO;
    public EditText filter_txt;
    public ArrayList<aT> adapt = new ArrayList<>();
    public ArrayList<ArrayList<lT>> aList = new ArrayList<>();
    public NetUtils.Origin lastOrigin = NetUtils.Origin.CACHE_OR_WEB;

    boolean inited = false;

    private boolean isDetached = false;
    private boolean isDisabled = false;
    BaseDo[] requestApi;
    BaseDo[] lastRequest;
    boolean[] hasConnection;


    public LoadingViewFragment() {
    }

    private boolean isScrolling;

    public boolean isScrolling() {
        return isScrolling;
    }

    public void setLoadMode(int loadMode) {
        this.loadMode = loadMode;
    }

    protected void initValues(){
        startN = new int[numList()];
        itemsN = new int[numList()];
        requestApi = new BaseDo[numList()];
        lastRequest = new BaseDo[numList()];
        loading = new boolean[numList()];
        stop = new boolean[numList()];
        hasContentState = new int[numList()];
        hasConnection = new boolean[numList()];
        loadMode = LOAD_MODE_AUTO;
        for(int i = 0; i < numList(); i++) {
            startN[i] = START_N();
            itemsN[i] = ITEMS_N();
            loading[i] = INIT_LOADING;
            stop[i] = INIT_STOP;
            hasContentState[i] = INIT_CONTENT_STATE;
            hasConnection[i] = true;
        }
    }

    public View it(int index){
        return mainList[index];
    }

    protected View pa(int index){
        // The refresh, enable and visibility calls act on the list's parent, which is expected to
        // be the swipe container.
        return (View) it(index).getParent();
    }

    protected void disableView(int index){
            pa(index).setEnabled(false);
    }
    protected void enableView(int index){
        pa(index).setEnabled(true);
    }

    @Override
    protected void hideView(int index){
        pa(index).setVisibility(View.GONE);
    }
    @Override
    protected void showView(int index) {
        pa(index).setVisibility(View.VISIBLE);
    }





    protected lT[] extraListReturn(int index, lT[] rsp, boolean shouldClear){
        // Every returned response ends the swipe refresh animation, whether it succeeded or
        // failed.
        if(pa(index) instanceof android.support.v4.widget.SwipeRefreshLayout)((android.support.v4.widget.SwipeRefreshLayout)pa(index)).setRefreshing(false);
        else if(pa(index) instanceof LineSwipe)((LineSwipe)pa(index)).setRefreshing(false);
        return rsp;
    }

    protected View c0(int index){
        // The child index equals the list index, so list i returns child i of its own view group.
        // Views that are not groups must override this.
        if(it(index) instanceof ViewGroup)return ((ViewGroup)it(index)).getChildAt(index);
        else throw new RuntimeException("You need to extends c0() on your custom " + this.getClass().getCanonicalName());
    }

    protected void disableListing(){
        isDisabled = true;
        for(int i = 0; i < numList(); i++){
            hideFooter(i);
            disableView(i);
        }
    }
    protected void enableListing(){
        isDisabled = false;
        for(int i = 0; i < numList(); i++){
            enableView(i);
            showFooter(i);
        }
    }

    protected void initList(int num){
        mainList = new View[num];
    }

    protected void setMainList(ViewGroup v, int index){
        mainList[index] = v.findViewById(getListID(index));
    }

    protected void setUpdateTask(final int index) {
        if(pa(index) instanceof android.support.v4.widget.SwipeRefreshLayout) {
            ((android.support.v4.widget.SwipeRefreshLayout) pa(index)).setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }else if(pa(index) instanceof LineSwipe) {
            ((LineSwipe) pa(index)).setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refresh();
                }
            });
        }
    }

    protected void scrolled(int index, AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        // A disabled listing never loads from scrolling.
        if(isDisabled)return;

        if(loadMode == LOAD_MODE_AUTO) {
            int extra_item = getExtraItemCount(index);
            // Loading starts when the visible window is within two screens of the end. It needs at
            // least one full page of real rows, not counting extra rows such as a loading
            // indicator, so a short first page never triggers more loads.
            if ((firstVisibleItem + (visibleItemCount * 2)) >= (totalItemCount) && ((totalItemCount - extra_item) >= itemsN[index]))loadContent();
        }
    }

    @Override
    public void reload() {
        for(int index = 0; index < numList(); index++) {
            resetContent(index, true);
            adapt.get(index).reanimate();
        }
        loadContent();
    }

    public void reload(int index) {
        resetContent(index, true);
        adapt.get(index).reanimate();
        loadContent();
    }

    /**Specify the preferred {@link NetUtils.Origin Origin} from where download the content.
     * *
     * @return {@link NetUtils.Origin Origin}.
     *
     */
    protected NetUtils.Origin callMethod(){
        return NetUtils.Origin.CACHE_AND_WEB;
    }

    /**Returns API request to call in order to get the list of the elements.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     * @param start The start item number.
     * @param items Number of the items expected to fetch.
     *
     * *
     * @return {@link BaseDo} request for the list of elements.
     *
     */
    protected BaseDo listAPI(int index, String start, String items, String... targetEnd){
        return null;
    }

    public BaseDo getPendingRequest(int index){
        return requestApi[index];
    }

    public BaseDo getLastRequest(int index){
        return lastRequest[index];
    }


    /**Main method called when the list of the elements is trying to be loaded.
     *
     */
    public void DoList(){
        final int index = activeList();
        String start = "" + startN[index];
        String items = "" + itemsN[index];
        // A live request already exists. A follow-up page request is dropped, but a first-page
        // request resets the list without clearing it so it can replace the pending one.
        if(requestApi[index] != null && !requestApi[index].isCancelled()){
             if(startN[index] != START_N())return;
            else resetContent(false);
        }
        requestApi[index] = listAPI(index,start,items);

        // The loading flag guards against overlapping requests. It is cleared only at the end of
        // listPost or by resetContent.
        if(requestApi[index] != null && !loading[index]) {
            if(stop[index]) {
                itemsN[index] = 0;
            }
            else
                {
                loading[index] = true;
                requestApi[index].vai(callMethod(), new NetUtils.RequestListener<lT[]>() {

                    // This field shadows the fragment's lastOrigin and keeps the origin of the
                    // previous callback of this request, so a web result that follows a cached one
                    // can reset the list before it is rebuilt.
                    NetUtils.Origin lastOrigin = NetUtils.Origin.CACHE_OR_WEB;

                    @Override
                    public void onPreExecute(final NetUtils.Origin origin) {
                        if(origin == NetUtils.Origin.WEB || origin == NetUtils.Origin.MANUAL) gettingContent(index);
                        loading[index]=true;
                    }

                    @Override
                    public void onComplete(lT[] response) {

                        // A request is kept as lastRequest only when it produced a response, so
                        // getLastRequest can still return an earlier request after a failed one.
                        if(requestApi[index].getResponse() != null)lastRequest[index] = requestApi[index];
                        if(origin == NetUtils.Origin.WEB) {
                            requestApi[index] = null;
                            // Cached content was shown first, so it is reset without clearing the
                            // adapter and the web response then starts again from the first page.
                            if(lastOrigin == NetUtils.Origin.CACHE)resetContent(index,false);
                        }
                        lastOrigin = origin;
                        LoadingViewFragment.this.lastOrigin = lastOrigin;

                        listPost(index, response);
                    }
               });
            }
        }
    }

    protected lT[] listPost(int index, lT[] response){
        response = extraListReturn(index,response,startN[index] == START_N());
        // itemsN of 0 marks a list that was already stopped when DoList ran, so the response is
        // handed back without touching the adapter or the loading flag.
        if(itemsN[index] == 0 || stop[index]) {
            return response;
        }
        if(response != null) {
            footer_got(index);
            // A response shorter than itemsN means the source is exhausted. stop then blocks
            // further DoList calls until resetContent or refresh clears it, and an empty first
            // page is reported as noContent rather than noMoreContent.
            if (numberListItems(response, startN[index] == START_N(), response.length) < itemsN[index]) {
                if (startN[index] <= START_N() && response.length == 0) noContent(index);
                else noMoreContent(index);
                stop[index] = true;
            }
            if (startN[index] == START_N()) {
                if (filterView() > 0) adapt.get(index).clearUnfiltered();
                else adapt.get(index).clear();
            }

            for (int j = 0; j < response.length; j++) {
                if (filterView() > 0)
                    adapt.get(index).addUnfiltered(handleSingleItem(response[j], aList.get(index).size(), index));
                else aList.get(index).add(handleSingleItem(response[j], aList.get(index).size(), index));
            }

            if (filterView() > 0) {
                adapt.get(index).doFilter(filter_txt.getText() + "");
                // While filter text is present, paging is stopped so that later pages are not
                // appended behind a filtered view.
                if (filter_txt.getText().length() > 0) stop[index] = true;
            }
            adapt.get(index).notifyDataSetChanged();
            // Paged lists advance by one page per response; unpaged lists advance by the number of
            // items just requested, then ask for GET_AGAIN() items next time. With the defaults
            // START_N() 1 and ITEMS_N() 20, an unpaged list goes 1, then 21 with 15 items, then
            // 36.
            startN[index] = startN[index] + (!isPaged() ? itemsN[index] : 1);
            if (!isPaged()) itemsN[index] = GET_AGAIN();
        }else{
            errorContent(index);
            stop[index] = true;
        }
        loading[index] = false;
        return response;
    }

    /**Returns number of the items to fetch after the first request. Used only if the list is not paged ({@link #isPaged()}).
     * *
     * @return Number of the items to fetch per request.
     *
     */
    public int GET_AGAIN(){return 15;};

    /**Decides if the list fetches content by pages or by item.
     * *
     * @return True if the list is paged.
     *
     */
    public boolean isPaged(){return true;}

    /**Returns number of the items to fetch first (indicated how many items to call usually responses in server environment).
     * *
     * * @see #START_N
     * @return Number of  the items to fetch first.
     *
     */
    public int ITEMS_N(){return 20;}

    /**Returns the start position of the items to fetch first (indicated the number of the item to call usually responses in server environment).
     * *
     * * @see #ITEMS_N
     * @return First item position.
     *
     */
    public int START_N(){return 1;}

    /**Starts automatically the fetching for the list when the fragment is created.
     * *
     * @return <boolean>True</boolean> if should auto load.
     *
     */
    protected boolean autoLoad(){return true;}

    protected abstract int getFooter(int index);
    protected abstract void setFooterView(View v, int index);
    protected abstract void setHeaderView(View v, int index);

    protected abstract void footer_init();
    protected abstract void footer_set(int index);
    protected abstract void footer_got(int index);
    protected abstract void footer_loading(int index);
    protected abstract void footer_noContent(int index);
    protected abstract void footer_noMoreContent(int index);
    protected abstract void footer_error(int index);
    protected abstract void footer_noConnection(int index);
    protected abstract void footer_connected(int index);
    protected void header_noConnection(int index){}
    protected void header_connected(int index){}

    /**Used to convert user input object in the single list item model before creating the adapter and passing to the view.
     *
     * @param obj the downloaded object to be handled.
     * @param fst_pos The item position inside the list that will follows.
     *
     * *
     * @return The final list item object.
     *
     */
    protected lT handleSingleItem(lT obj, int fst_pos, int index){
        return obj;
    }



    /**Attach and sets specified adapter on the main list view.
     *
     * @param a The extension of the {@link CavagrandeAdapter CavagrandeAdapter}
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     *
     */
    protected abstract void setAdapter(aT a, int index);

    /**Main method called when the list of the elements is background loading.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     * @param requested_items The start element number to call.
     * @param items The number of the item returned.
     * @param targetEnd Used for passing eventual informations inside the request.
     *
     * *
     * @return Element[] Object[] collection of elements.
     *
     */
    protected lT[] listBackground(int index,String requested_items, String items, String... targetEnd){
        return null;
    }

    /**Used to set {@link Drawable png Drawable} for informations when the list is still empty.
     *
     * @param emptySelector The drawable to show when the list is empty.
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     *
     * *
     *
     */
    protected abstract void setEmptySelector(Drawable emptySelector, int index);

    /**Main method called when the list is needed to return the number of the current elements. It's generally a control of consistence in pages to see if end the list.
     *
     * @param response The downloaded objects.
     * @param reloading True if is loading from first page
     * @param oldCount The old counter.
     *
     *
     * *
     * @return The downloaded objects length.
     *
     */
    protected int numberListItems(lT[] response, boolean reloading, int oldCount){
        return oldCount;
    }

    /**Returns {@link android.widget.ListAdapter} defined basic coordinated position.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     *
     *
     * *
     * @return The coordinated element index.
     *
     */
    protected abstract int fstPos(int index);

    /**Specifies the number of the defined item which load loading items indicator.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     *
     *
     * *
     * @return {@link android.widget.ListAdapter} position.
     *
     */
    protected int getExtraItemCount(int index){return 0;}

    /**Returns the layout id for the header of the current listview.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     *
     *
     * *
     * @return The layout id.
     *
     */
    protected int getHeader(int index){return 0;}

    /**Checks the connection state and loads the next elements of the current active list, unless it is stopped.
     */
    protected void loadContent(){
        // Loading is refused until onActivityCreated has built the footers and adapters, because
        // DoList and the footer callbacks index into them.
        if(!isInited)return;

        if(app != null){
            if(NetUtils.checkConnection()){
                // The connection header and footer callbacks fire only when the state changes, not
                // on every load.
                if(!hasConnection[activeList()])setOKConnection(activeList());
            }else{
                if(hasConnection[activeList()])setNoConnection(activeList());
            }
        }

        if(!stop[activeList()]) DoList();
    }

    protected aT activeAdapter(){
        return adapt.get(activeList());
    }

    protected aT getAdapt(int index){
        return getAdapt(aList.get(index));
    }

    protected aT getAdapt(ArrayList<lT> e){
        return (aT) new ElementAdapter<lT>(e, filterView() > 0);
    }

    @Override
    public void changeCurrent(int position) {
        // The parent class updates the active list before the first-page check runs.
        super.changeCurrent(position);
        if(startN[activeList()] == START_N())loadContent();
    }

    protected void resetContent(boolean clear){
        resetContent(activeList(), clear);
    }

        /**Removes all list content without reload and cancels the pending request.
         * If clear is true, it also calls {@link #gettingContent} method to display loading directly.
         *
         * @param index The current active tab in case there are multiple (is a fragment or anyway)
         * @param clear If true removes the current elements.
         */
    protected void resetContent(int index, boolean clear){
        if(clear) {
            if (filterView() > 0) adapt.get(index).clearUnfiltered();
            else adapt.get(index).clear();
            adapt.get(index).notifyDataSetChanged();
        }
        startN[index] = START_N();
        itemsN[index] = ITEMS_N();
        loading[index] = false;
        stop[index] = false;
        // Any request still in flight is cancelled and dropped, so its callback can no longer be
        // matched as the pending request.
        if(requestApi[index] != null)requestApi[index].cancelRequest();
        requestApi[index] = null;
        hasContentState[index] = INIT_CONTENT_STATE;
        // The loading footer appears only on a clearing reset, so a silent reset such as refresh
        // keeps the current footer.
        if(clear)gettingContent(index);
    }


    @Override
    public void onDetach() {
        isDetached = true;
        super.onDetach();
    }

    protected void hideFooter(int index){
        // A footer layout id of 0 means there is no footer view. After detach, footer views are
        // left untouched.
        if(isDetached || getFooter(index) == 0)return;
        footer[index].setVisibility(View.GONE);
    }

    protected void showFooter(int index){
        if(isDetached || getFooter(index) == 0)return;
        footer[index].setVisibility(View.VISIBLE);
    }

    /**Shows/Animate user for indicate loading of current items.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void gettingContent(int index){
        // A list whose last state was no-connection (-1) does not switch back to the loading
        // footer until the state changes again.
        if(isDetached || isDisabled || hasContentState[index] == -1)return;
        footer_loading(index);
    }

    /**Shows/Animate user for indicate loading is api empty and has no more elements to show.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void noContent(int index){
        if(isDetached || isDisabled)return;
        footer_noContent(index);
        hasContentState[index] = 1;
    }

    /**Shows/Animate user that there are no more elements to show.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void noMoreContent(int index){
        if(isDetached || isDisabled)return;
        footer_noMoreContent(index);
        hasContentState[index] = 2;
    }

    /**Shows/Animate user due to error related to the lack of connection.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void setNoConnection(int index){
        hasConnection[index] = false;
        if(isDetached || isDisabled)return;

        header_noConnection(index);
        footer_noConnection(index);
        // hasContentState uses -1 for no connection, -5 for connected again, 0 for no known state,
        // 1 for no content and 2 for no more content. errorContent reads these values.
        hasContentState[index] = -1;
    }

    /**Shows/Animate user that the connection is available again.
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void setOKConnection(int index){
        hasConnection[index] = true;
        if(isDetached || isDisabled)return;
        header_connected(index);
        footer_connected(index);
        hasContentState[index] = -5;
    }

    /**Shows/Animate user due to error. Default abstract call to {@link #footer_error(int) footer_error}
     *
     * @param index The current active tab in case there are multiple (is a fragment or anyway)
     */
    public void errorContent(int index){
        if(isDetached || isDisabled)return;
        // A known end state (1 or 2) is shown again instead of the error footer. Negative
        // connection states show nothing.
        if(hasContentState[index] > 0){
            switch (hasContentState[index]){
                case 1:
                    noContent(index);
                    break;
                case 2:
                    noMoreContent(index);
                    break;
            }
        }else if(hasContentState[index] == 0)footer_error(index);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach can run again after a detach, so arrays and per-list data are built only once
        // and the loaded items are kept.
        if(!inited) {
            inited = true;
            initValues();
            initList(numList());
            header = new View[numList()];
            footer = new View[numList()];
            footer_init();
            for (int index = 0; index < numList(); index++) {
                aList.add(new ArrayList<lT>());
            }
        }
    }

    @Override
    protected void processView(ViewGroup v) {
        for (int index = 0; index < numList(); index++)setMainList(v, index);
    }

    public void refresh(){
        extraUpdate();
        // This captures the initial page size. resetContent already restores it, and stop is
        // restored explicitly as well.
        int temp_items = ITEMS_N();
        resetContent(false);
        itemsN[activeList()] = temp_items;
        stop[activeList()] = INIT_STOP;
        activeAdapter().reanimate();
        loadContent();
    }

    protected void extraUpdate(){}


    private boolean isInited = false;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This setup runs only once per instance, so listeners, headers and adapters are never
        // added twice.
        if(isInited) return;
        isInited = true;
        for (int index = 0; index < numList(); index++){
            setUpdateTask(index);
            if (getHeader(index) > 0) {
                header[index] = getActivity().getLayoutInflater().inflate(getHeader(index), (ViewGroup) it(index), false);
                setHeaderView(header[index], index);
            }
            if (getFooter(index) != 0) {
                footer[index] = getActivity().getLayoutInflater().inflate(getFooter(index), (ViewGroup) it(index), false);
                setFooterView(footer[index], index);
                footer_set(index);
            }
            // Adapters are added in index order, so adapt.get(index) lines up with every other
            // per-list array.
            adapt.add(getAdapt(index));
            setAdapter(adapt.get(index), index);
            final int lIndex = index;
            adapt.get(index).setOnFilterListener(new OptimizedAdapter.OnFilterListener() {
                @Override
                public void filtered(int size) {
                    if(filter_txt.getText().length() > 0)hideFooter(lIndex);
                    else showFooter(lIndex);
                }
            });

            setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    isScrolling = scrollState == SCROLL_STATE_FLING;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    scrolled(lIndex, view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }, index);
        }



        // The filter field is looked up after autoLoad, so a first response that arrives
        // synchronously while the filter is active would find filter_txt still null.
        if(autoLoad())loadContent();
        if(filterView() > 0){
            filter_txt = (EditText) app.findViewById(filterView());
            filter_txt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    doFilter();
                }
            });
        }

        }

    public void doFilter(){
        String actual_text = filter_txt.getText() + "";
        for(int index = 0; index < numList(); index++) {
            adapt.get(index).doFilter(actual_text);
            // Every list stops paging while filter text is present and resumes once the text is
            // empty.
            stop[index] = filter_txt.getText().length() > 0;
        }
    }

    protected abstract void setOnScrollListener(AbsListView.OnScrollListener l, int index);

    @Deprecated
    protected void setPauseOnScroll(boolean pauseOnScroll) {}

    /**Specifies the number of current you have to create (if you have many tabs or listviews).
     * *
     * @return List num value.
     */
    protected int numList(){
        return 1;
    }

    public int filterView(){
        return 0;
    }
}
