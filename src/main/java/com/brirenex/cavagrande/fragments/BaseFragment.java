/*
 * Base fragment that inflates its layout once and keeps that view across view recreations,
 * switches between up to ten list views from a radio group, and loads header data either through a
 * request object or a background task. Every lifecycle callback first notifies the listeners
 * registered as "before", then calls the superclass, then notifies the others. Removals are queued
 * in toRemove and applied later, so a listener can remove itself during a callback. Subclasses
 * supply the layout, the data loading and the result handling by overriding the protected hooks.
 */
package com.brirenex.cavagrande.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.NetUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseFragment extends Fragment {

    /**
     * Activity this fragment is attached to, set in onAttach after the superclass call; null
     * before the first attachment.
     */
    protected
    FragmentActivity app;

    protected BaseFragment tFrag;


    /*A frame holding the current fragment*/
    public int getContentFrame()
    {
        return R.id.content_frame;
    }

    /**
     * Background load in progress, or null; DoHead starts no second task while this is set.
     */
    HeadTask headTask;

    /**
     * Mirrors the fragment lifecycle; each method is called from the matching callback of this
     * fragment.
     */
    public static interface EventListener{
        public void onCreate(Bundle savedInstanceState);
        public void onActivityCreated();
        public void onHiddenChanged(boolean hidden);
        public void onViewCreated(View v,Bundle savedInstanceState);
        public void onStart();
        public void onResume();
        public void onStop();
        public void onDestroyView();
        public void onDestroy();
        public void onDetach();
        public void onAttach(Context context);
    }

    /**
     * No-op implementation, so a listener only overrides the callbacks it needs.
     */
    public static class SimpleEventListener implements EventListener{
        @Override
        public void onCreate(Bundle savedInstanceState) {
        }

        @Override
        public void onActivityCreated() {
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
        }

        @Override
        public void onViewCreated(View v,Bundle savedInstanceState) {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onDestroyView() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onDetach() {
        }

        @Override
        public void onAttach(Context context) {

        }
    }

    /**
     * Listeners called after the superclass callback.
     */
    ArrayList<EventListener> eventListeners = new ArrayList<>();
    /**
     * Listeners called before the superclass callback.
     */
    ArrayList<EventListener> eventListenersBefore = new ArrayList<>();

    /**
     * Adding the same listener to the same list twice has no effect.
     */
    public void addEventListener(EventListener listener,boolean before){
        if(before){
            if(!eventListenersBefore.contains(listener))
                eventListenersBefore.add(listener);
        }else{
            if(!eventListeners.contains(listener))
                eventListeners.add(listener);
        }
    }
    public void addEventListener(EventListener listener){
        addEventListener(listener,false);
    }

    public void removeEventListener(EventListener listener){
        removeEventListener(listener,false);
    }
    /**
     * Removal is queued rather than done at once because the callbacks iterate these lists with
     * for-each loops, and removing from an ArrayList mid-iteration throws
     * ConcurrentModificationException. With now false the cleanup is posted, so a listener may
     * call this from inside its own callback.
     */
    public void removeEventListener(EventListener listener,boolean now){
        toRemove.add(listener);
        if(now)
            cleanListeners();
        else
            cleanListenerRequest();
    }

    private void cleanListenerRequest(){
        // postAtFrontOfQueue runs the cleanup ahead of other pending messages on this thread's
        // looper, once the current callback loop has returned.
        new Handler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                cleanListeners();
            }
        });
    }

    ArrayList<EventListener> toRemove = new ArrayList<>();

    /**
     * Removes each queued listener from both lists, so the caller need not know which list it was
     * added to.
     */
    private void cleanListeners(){
        eventListeners.removeAll(toRemove);
        eventListenersBefore.removeAll(toRemove);
        toRemove.clear();
    }

    /**
     * Before-listeners run before the superclass attaches the fragment; the same before, super,
     * after order is used by each lifecycle callback below.
     */
    @Override
    public void onAttach(Context context) {
        for(EventListener l:eventListenersBefore){
            l.onAttach(context);
        }
        super.onAttach(context);
        // Set between the two loops, so before-listeners still see the previous value of app.
        app = getActivity();
        for(EventListener l:eventListeners){
            l.onAttach(context);
        }
    }

    @Override
    public void onDetach(){
        for(EventListener l:eventListenersBefore){
            l.onDetach();
        }
        super.onDetach();
        for(EventListener l:eventListeners){
            l.onDetach();
        }
    }




    /**
     * A fragment with no parent uses the activity's support manager; a nested one uses its own
     * child manager. Reads app, so it is only valid after onAttach.
     */
    public FragmentManager man(){
        return getParentFragment()==null?app.getSupportFragmentManager():getChildFragmentManager();
    }

    /**
     * False while root is being built for the first time; true once onCreateView returns an
     * existing root.
     */
    boolean isInited = false;

    protected int getFragmentID(){
        return 0;
    }

    protected void processView(ViewGroup root){
    }

    protected int activeList(){
        return activeList;
    }

    protected int[] listIds(){
        return new int[]{R.id.list_1, R.id.list_2, R.id.list_3, R.id.list_4, R.id.list_5, R.id.list_6, R.id.list_7,
                R.id.list_8, R.id.list_9, R.id.list_10};
    }

    /**
     * Maps a list index from 0 to 9 to its view id; an index outside that range throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int getListID(int t){
        return listIds()[t];
    }

    protected int radioGroupID(){
        return R.id.tabs;
    }

    protected int[] radioIds(){
        return new int[]{R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3, R.id.radio4, R.id.radio5, R.id.radio6,
                R.id.radio7, R.id.radio8, R.id.radio9};
    }

    /**
     * Arrays.binarySearch finds the id only if radioIds() is in ascending order; an id that is not
     * present yields a negative value.
     */
    protected int indexFromRadioId(int id){
        return Arrays.binarySearch(radioIds(), id);
    }

    public void changeCurrent(int id){
        setCurrentList(indexFromRadioId(id));
    }

    int activeList = 0;

    /**
     * Hides the old list before showing the new one; switching from index 2 to 5 hides list_3 and
     * shows list_6.
     */
    protected void setCurrentList(int id){

        hideView(activeList);
        activeList = id;
        showView(activeList);

    }

    /**
     * Reads root, so it can only run after onCreateView; a layout that lacks that list id is
     * skipped.
     */
    protected void hideView(int id){
        View vis = root.findViewById(getListID(id));
        if(vis != null)
            vis.setVisibility(View.GONE);
    }

    protected void showView(int id){
        View vis = root.findViewById(getListID(id));
        if(vis != null)
            vis.setVisibility(View.VISIBLE);
    }

    public RadioGroup viewType;

    protected void handleBundle(Bundle args){

    }

    /**
     * Only a task in the RUNNING state is cancelled and dropped; otherwise headTask is left as it
     * is.
     */
    protected void cancelHead(){
        if(headTask!=null&&headTask.getStatus()== AsyncTask.Status.RUNNING){
            headTask.cancel(true);
            headTask = null;
        }
    }

    public void slogged(){
    }
    public void logged(){
    }

    /**
     * Repeats the load with no parameters.
     */
    public void reload(){
        DoHead();
    }

    public boolean onTryExit() {
        return false;
    }

    public boolean backPress(boolean manual){
        return false;
    }

    /*BACK Loader*/

    public BaseDo getLastHeadRequest(){
        return lastHead;
    }

    @Deprecated
    protected boolean isStarting() {
        return !isInited;
    }

    /**
     * True until onCreateView has run on an already built root.
     */
    protected boolean isLayingOut() {
        return !isInited;
    }

    /**
     * Runs headBackground off the main thread and delivers its result to headPost on the main
     * thread.
     */
    private class HeadTask extends AsyncTask<Object,Void,Object>{

        int list;

        @Override
        protected Object doInBackground(Object... params){
            // Records which list was active when the load started, so headPost can route the
            // result to that list even if the user has switched since.
            list = activeList();
            return headBackground(params);

        }

        @Override
        protected void onPostExecute(Object result){
            // Cleared before headPost, so a DoHead called from headPost can start a fresh task.
            nullMe();
            headPost(result,list);
            super.onPostExecute(result);

        }

        @Override
        protected void onCancelled(Object result){
            // A cancelled task also clears the field; headPost is not called.
            nullMe();
        }

        protected void nullMe(){
            headTask = null;
        }

    }

    /**
     * Request built by the last DoHead through headAPI; null when the background-task path was
     * taken.
     */
    private BaseDo lastHead;
    /**
     * Origin reported by the listener of the last completed request.
     */
    public NetUtils.Origin lastOriginHead;


    protected BaseDo headAPI(Object... params) {
        return null;
    }

    protected Object headBackground(Object... params) {
        return null;
    }

    /**
     * The default ignores the list index and forwards to the one-argument version.
     */
    protected void headPost(Object result,int list){
        headPost(result);
    }

    protected void headPost(Object result){

    }

    /**
     * Prefers a request from headAPI: if one is returned, it is sent and its result goes to
     * headPost with the list that was active at call time. Otherwise a HeadTask runs
     * headBackground, unless one is already outstanding, in which case the call does nothing.
     */
    public void DoHead(Object... params) {
        final int list = activeList();
        lastHead = headAPI(params);
        if(lastHead!=null)
            lastHead.vai(new NetUtils.RequestListener() {
                @Override
                public void onComplete(Object result) {
                    lastOriginHead = origin;
                    headPost(result,list);
                }
            });
        else if(headTask!=null)
            return;
        else{
            headTask = new HeadTask();
            headTask.execute(params);
        }
    }

    /*Set its own action bar*/
    protected void updateActionBar(){
        // Does nothing until the fragment is attached to an AppCompatActivity.
        if(app!=null && app instanceof AppCompatActivity){
            ActionBar actionBar = ((AppCompatActivity) app).getSupportActionBar();
            int aColor = abColor();
            if(actionBar!=null) {
                // The colour is applied only if its absolute value is at most 0xFFFFFF; for
                // example 0x336699 passes while 0x7F000000 does not.
                if(Math.abs(aColor)<=0xFFFFFF)
                    actionBar.setBackgroundDrawable(new ColorDrawable(aColor));
                // A null title leaves the current action bar title unchanged.
                if(fragmentTitle()!=null)
                    actionBar.setTitle(fragmentTitle());
            }
        }
    }

    protected int abColor(){
        return getResources().getColor(R.color.actionbar_color);
    }

    public String get(String key, String def){
        // Requires the fragment arguments to be set; def is returned only when the key is absent.
        return (getArguments().containsKey(key))?getArguments().getString(key):def;
    }


    public String fragmentTitle(){
        return null;
    }

    public String toString(){
        return "";
    }

    public boolean shareable(){
        return false;
    }

    public MenuItem.OnMenuItemClickListener shareAction(){
        return null;
    }

    /**
     * Inflated once and kept; later onCreateView calls return the same view tree.
     */
    public ViewGroup root;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){


        /*As per XML definition*/
        if (root == null) {
            isInited = false;
            // Inflates without attaching; the container adds the returned view itself.
            root = (ViewGroup) inflater.inflate(getFragmentID(), container, false);
            processView(root);
            viewType = (RadioGroup)root.findViewById(radioGroupID());
            if(viewType!=null) {
                viewType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        changeCurrent(checkedId);
                    }
                });
                // Applies the initially checked button at once, since the listener only fires on
                // later changes.
                changeCurrent(viewType.getCheckedRadioButtonId());
            }
        } else {
            isInited = true;
            // A view can have only one parent, so the kept root is detached from its old container
            // before being returned again.
            if(root.getParent() != null)
                ((ViewGroup) root.getParent()).removeView(root);
        }


        tFrag = this;

        // Arguments go to handleBundle on every view creation, including when root is reused.
        Bundle args =  getArguments();
        if(args!=null)
            handleBundle(args);

        return root;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both items are removed before the main menu is inflated, so the menu holds only the
        // copies inflated here.
        menu.removeItem(R.id.action_check_connection);
        menu.removeItem(R.id.action_share);
        super.onCreateOptionsMenu(menu, inflater);
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);

        // The check-connection action is shown only when NetUtils reports no connection.
        menu.findItem(R.id.action_check_connection).setVisible(!NetUtils.checkConnection());
        MenuItem item =  menu.findItem(R.id.action_share);
        // The share action's visibility and click handler come from shareable and shareAction.
        item.setVisible(shareable());

        item.setOnMenuItemClickListener(shareAction());
    }

    @Override
    public void onStart() {
        for(EventListener l:eventListenersBefore){
            l.onStart();
        }
        super.onStart();
        for(EventListener l:eventListeners){
            l.onStart();
        }
    }

    @Override
    public void onStop() {
        for(EventListener l:eventListenersBefore){
            l.onStop();
        }
        super.onStop();
        for(EventListener l:eventListeners){
            l.onStop();
        }
    }

    @Override
    public void onResume() {
        for(EventListener l:eventListenersBefore){
            l.onResume();
        }
        super.onResume();
        for(EventListener l:eventListeners){
            l.onResume();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        for(EventListener l:eventListenersBefore){
            l.onHiddenChanged(hidden);
        }
        super.onHiddenChanged(hidden);

        for(EventListener l:eventListeners){
            l.onHiddenChanged(hidden);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        for(EventListener l:eventListenersBefore){
            l.onCreate(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        for(EventListener l:eventListeners){
            l.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        for(EventListener l:eventListenersBefore){
            l.onActivityCreated();
        }
        super.onActivityCreated(savedState);
        // The action bar and options menu are set up after super, with the activity already
        // available.
        updateActionBar();
        setHasOptionsMenu(true);
        for(EventListener l:eventListeners){
            l.onActivityCreated();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        for(EventListener l:eventListenersBefore){
            l.onViewCreated(view,savedInstanceState);
        }
        super.onViewCreated(view, savedInstanceState);
        for(EventListener l:eventListeners){
            l.onViewCreated(view,savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {

        for(EventListener l:eventListenersBefore){
            l.onDestroyView();
        }

        // Stops a running background load before the view is torn down; a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so headPost is skipped.
        cancelHead();

        super.onDestroyView();

        for(EventListener l:eventListeners){
            l.onDestroyView();
        }
    }

    @Override
    public void onDestroy(){
        for(EventListener l:eventListenersBefore){
            l.onDestroy();
        }
        super.onDestroy();

        for(EventListener l:eventListeners){
            l.onDestroy();
        }
    }

    /**
     * Adapter for a title drop-down: each row uses layout_titlesplitmenu with its text in the
     * title view, and the opened entries use layout_splitmenu.
     */
    public ArrayAdapter<String> getActionAdapt(ArrayList<String> titles){
        ArrayAdapter<String> as =
                new ArrayAdapter<String>(Cavagrande.getContext(),
                        R.layout.layout_titlesplitmenu,
                        R.id.title,titles);
        as.setDropDownViewResource(R.layout.layout_splitmenu);
        return as;
    }

}
