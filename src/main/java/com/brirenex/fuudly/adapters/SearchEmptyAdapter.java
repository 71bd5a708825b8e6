/*
 * A fixed list of four search shortcut rows: people near me, photos and videos near me, popular
 * hashtags, and recipes. Each position has its own view type, and ListView only hands back a
 * recycled view of the same type. That lets the title, subtitle, icon and click listener be set
 * once, when a row is first inflated, with nothing rebound later. A click opens SearchActivity
 * with a localized title and a fixed key string for that shortcut.
 */
package com.brirenex.fuudly.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.fuudly.R;
import com.brirenex.fuudly.activitys.SearchActivity;

public class SearchEmptyAdapter extends BaseAdapter {

	/**
	 * Each constant is both a position and that position's view type: position 0 maps to FUUDLERS,
	 * 1 to FOTO_VIDEO, 2 to HASHTAGS, and 3 to RECIPES.
	 */
	private static final int FUUDLERS = 0;
	private static final int FOTO_VIDEO = 1;
	private static final int HASHTAGS = 2;
	private static final int RECIPES = 3;
	public String query = "";

	public SearchEmptyAdapter() {

	}

	class ViewHolder {
		ImageView icon;
		TextView title;
		TextView subtitle;
		View root;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.root = convertView;
			convertView.setTag(holder);
			// The parent's context is kept so each click handler can resolve its localized title
			// string.
			final Context c = parent.getContext();
			// Setup happens only at inflation; this is correct only while every position has a
			// distinct view type.
			switch (getItemViewType(position)) {
			case FUUDLERS:
				holder.title.setText(R.string.search_fuudlers_near_me);
				holder.subtitle.setText(R.string.search_fuudlers_near_me_full);
				holder.icon.setImageResource(R.drawable.ricerca_persone);
				holder.root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Each shortcut passes its title together with a key that differs per row.
						SearchActivity.startActivity(v.getContext(), c.getString(R.string.fuudlers_near_me),
								"users_nearme");
					}
				});
				break;
			case FOTO_VIDEO:
				holder.title.setText(R.string.photo_video_near_me);
				holder.subtitle.setText(R.string.photo_video_near_me_full);
				holder.icon.setImageResource(R.drawable.ricerca_fotovideo);
				holder.root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SearchActivity.startActivity(v.getContext(), c.getString(R.string.photo_video_near_me),
								"media_nearme");
					}
				});
				break;
			case HASHTAGS:
				holder.title.setText(R.string.show_popular_hashtag);
				holder.subtitle.setText(R.string.search_content_popular_hashtag);
				holder.icon.setImageResource(R.drawable.ricerca_hashtag);
				holder.root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SearchActivity.startActivity(v.getContext(), c.getString(R.string.poupular_hashtags),
								"popular_hashtags");
					}
				});
				break;
			case RECIPES:
				holder.title.setText(R.string.recipes_might_like);
				holder.subtitle.setText(R.string.recipes_might_like_full);
				holder.icon.setImageResource(R.drawable.ricerca_ricette);
				holder.root.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SearchActivity.startActivity(v.getContext(), c.getString(R.string.recipes_might_like),
								"recipes_ilike");
					}
				});
				break;
			}

		} else {
			// A reused view already carries the setup for its type, so nothing is rebound.
			holder = (ViewHolder) convertView.getTag();

		}

		return convertView;
	}

	@Override
	public int getCount() {

		// Must stay equal to the number of types handled in getItemViewType, so each row has its
		// own type.
		return 4;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; all content comes from resources chosen by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the four distinct values that getItemViewType returns for positions 0 to 3.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		switch (position) {
		case 0:
			return FUUDLERS;
		case 1:
			return FOTO_VIDEO;
		case 2:
			return HASHTAGS;
		case 3:
			return RECIPES;
		}
		// With a count of 4, this is never reached. -1 is the value AdapterView uses for view
		// types whose views are not recycled.
		return -1;
	}

}
