/*
 * Feed screen that lists stream elements under a header of shortcuts for writing a status,
 * publishing media and creating a recipe. onViewCreated builds the header, the empty-state view
 * and its link only when isLayingOut() is true. The footer_noContent and footer_got overrides swap
 * the list footer and the empty-state view, and listAPI always requests the user stream, paged by
 * start and limit.
 */
package com.brirenex.fuudly.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brirenex.cavagrande.BaseDo;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.MainActivity;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.NewRecipeActivity;
import com.brirenex.fuudly.activitys.UsersActivity;
import com.brirenex.fuudly.activitys.WriteStatusActivity;
import com.brirenex.fuudly.objects.StreamElement;

import widgets.HeaderFooterRecyclerView;

public class StreamFragment extends ElementsListFragment<StreamElement> implements MainActivity.TitledFragment{

    /**
     * Intent extra key the publish-media button sets to true when it opens WriteStatusActivity.
     */
    public static final String START_PHOTO_CHOOSER = "photo_chooser";
    TextView addFuudlers;
    View emptyList;

    public static Fragment newInstance() {
        StreamFragment frag = new StreamFragment();
        return frag;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The header and empty-state setup run only on this branch; when isLayingOut() is false,
        // emptyList and addFuudlers stay unset.
        if (isLayingOut()) {

            // The layout manager is set before the header is added to the list.
            it(0).setLayoutManager(getLayoutManager(0));

            View header = LayoutInflater.from(getActivity()).inflate(R.layout.stream_header, it(0), false);

            header.findViewById(R.id.writeStatus).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), WriteStatusActivity.class));
                }
            });

            header.findViewById(R.id.publishMedia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the same screen as writeStatus, and only the START_PHOTO_CHOOSER extra
                    // tells them apart.
                    Intent WS = new Intent(getActivity(), WriteStatusActivity.class);
                    WS.putExtra(START_PHOTO_CHOOSER, true);
                    startActivity(WS);
                }
            });

            header.findViewById(R.id.createRecipe).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent NR = new Intent(getActivity(), NewRecipeActivity.class);
                    startActivity(NR);
                }
            });

            emptyList = view.findViewById(R.id.emptyList);
            addFuudlers = (TextView) view.findViewById(R.id.addFuudlers);
			// The click listener on the whole TextView does the navigation; the anchor in the text
			// set below is only styled, since no link movement method is set.
			addFuudlers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().startActivity(new Intent(v.getContext(), UsersActivity.class));
				}
			});

			addFuudlers.setText(Html.fromHtml("Nessun contenuto al momento. Segui i fuudlers pi\u00f9 popolari!. <a href='#'>Dai un'occhiata</a>"));
            ((HeaderFooterRecyclerView) it(0)).addHeader(header);

        }
    }

    public void scrollUp(){
        // Smooth-scrolls list 0 back to its first position, which is where the header sits.
        it(0).smoothScrollToPosition(0);
    }

    @Override
    public String getTitle() {
        return Base.getContext().getString(R.string.feed);
    }

    @Override
    protected void footer_noContent(int i) {
        // When a load yields nothing, the footer is hidden and the empty-state view with its link
        // is shown instead.
        footer[i].setVisibility(View.GONE);
        emptyList.setVisibility(View.VISIBLE);
    }

    @Override
    protected void footer_got(int i) {
        // The reverse of footer_noContent, so a later load that returns items hides the
        // empty-state view again.
        super.footer_got(i);
        footer[i].setVisibility(View.VISIBLE);
        emptyList.setVisibility(View.GONE);
    }

    @Override
    protected BaseDo listAPI(int what, String start, String limit, String... strings) {
        // Both filters of the stream request are null here, and the paging comes only from start
        // and limit.
        return API.getUserStream(null, null).limit(start, limit);
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_stream_list_elements;
    }
}
