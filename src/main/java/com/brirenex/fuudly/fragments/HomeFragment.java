/*
 * Home screen showing four sections, recipes, events, lessons and media, filled from one home
 * request. onActivityCreated finds the section containers and the pull-to-refresh layout, then
 * starts the request; headPost stops the refresh indicator, empties each section and fills it
 * again from the result, one view holder per element. Pulling to refresh runs the same cycle
 * through reload.
 */
package com.brirenex.fuudly.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.BaseDo;
import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.EventsElement;
import com.brirenex.fuudly.objects.HomeElement;
import com.brirenex.fuudly.objects.LessonsElement;
import com.brirenex.fuudly.objects.MediaElement;
import com.brirenex.fuudly.objects.RecipesElement;
import com.brirenex.fuudly.widget.CustomSwipeRefreshLayout;
import com.wefika.flowlayout.FlowLayout;

public class HomeFragment extends BaseFragment implements MainActivity.TitledFragment {

    ViewGroup containerLessons, containerEvents, containerRecipe, containerMedia;
    CustomSwipeRefreshLayout swipeRefresh;
    ImageLoader iml = ImageLoader.getInstance();

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected BaseDo headAPI(final Object... a) {
        // Single request whose result reaches headPost as a HomeElement.
        return API.getHomeElement();
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_home;
    }


    @Override
    protected void headPost(Object d) {
        super.headPost(d);
        HomeElement data = (HomeElement) d;
        // Stopped before the null check so a null result does not leave the indicator spinning.
        swipeRefresh.setRefreshing(false);
        if (data == null) return;

        // Sections are cleared before refilling so a refresh replaces the rows rather than
        // duplicating them.
        containerRecipe.removeAllViews();
        containerMedia.removeAllViews();
        containerLessons.removeAllViews();
        containerEvents.removeAllViews();
        // On API 21 and later the rebuilt sections slide in; older versions change without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            TransitionManager.beginDelayedTransition((ViewGroup) getView(), new Slide());

        for (RecipesElement recipe : data.recipesElements) {
            // Recipe views are created unattached, then added here with FlowLayout params copied
            // from the inflated root's params so the flow container can lay them out.
            RecipesElement.RecipesViewHolder h = new RecipesElement.RecipesViewHolder().generateView(containerRecipe, false);
            containerRecipe.addView(h.root, new FlowLayout.LayoutParams(h.root.getLayoutParams()));
            h.bindElement(recipe);
        }

        for (EventsElement event : data.eventsElements) {
            // The other sections hand the container alone to generateView and add nothing here.
            new EventsElement.EventsViewHolder().generateView(containerEvents).bindElement(event);
        }

        for (LessonsElement lesson : data.lessonsElements) {
            new LessonsElement.LessonsViewHolder().generateView(containerLessons).bindElement(lesson);

        }
        for (MediaElement media : data.mediaElements) {
            new MediaElement.MediaViewHolder().generateView(containerMedia).bindElement(media);

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        // Views must be found before DoHead, since headPost writes into them.
        containerRecipe = (ViewGroup) v.findViewById(R.id.recipe_container);
        containerEvents = (ViewGroup) v.findViewById(R.id.events_conatainer);
        containerLessons = (ViewGroup) v.findViewById(R.id.lessons_container);
        containerMedia = (ViewGroup) v.findViewById(R.id.media_container);
        swipeRefresh = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();

            }
        });
        // Starts the first load.
        DoHead();
    }

    @Override
    public String getTitle() {
        return "Home";
    }


}
