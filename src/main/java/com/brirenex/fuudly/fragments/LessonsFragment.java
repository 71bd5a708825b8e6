/*
 * Lessons list screen on the shared list base: its header carries the order spinner, and each
 * request asks for lessons in the chosen order.
 */
package com.brirenex.fuudly.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.LessonsElement;

public class LessonsFragment extends ElementsListFragment<LessonsElement> implements MainActivity.TitledFragment {

    public static LessonsFragment newInstance() {
        return new LessonsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is inflated against list 0 but attached through setHeaderView;
        // setUpCommonFilters then wires the order spinner, whose changes reload.
        View headers = LayoutInflater.from(getContext()).inflate(R.layout.lessons_header, it(0), false);
        setHeaderView(headers, 0);
        setUpCommonFilters(headers);

    }

    @Override
    protected void processView(ViewGroup containerView) {
        super.processView(containerView);
        // Loading is started here because autoLoad is false.
        loadContent();
    }

    @Override
    protected BaseDo listAPI(int position, String offset, String limit, String... extra) {
        // getOrder reads mOrderBy, which setUpCommonFilters creates in onActivityCreated, so the
        // request needs that step done first.
        return API.getLessons(getOrder()).limit(offset, limit);
    }

    @Override
    public String getTitle() {
        return Base.getContext().getString(R.string.lessons);
    }

    @Override
    protected boolean autoLoad() {
        return false;
    }
}
