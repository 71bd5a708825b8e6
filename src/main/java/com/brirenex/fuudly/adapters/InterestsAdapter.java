/*
 * Lists selectable interest tags parsed from a JSON array of objects with name and picture fields.
 * Each row shows "#name", a background image fetched from the API base URL plus the picture path,
 * and an icon that switches drawable with selection. Tapping a row flips the selected flag of the
 * element bound to it and redraws the list. Because the flag lives on the element and not on the
 * view, selections survive view recycling.
 */
package com.brirenex.fuudly.adapters;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.objects.Element;
import com.brirenex.cavagrande.utils.J;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestsAdapter extends OptimizedAdapter<InterestsAdapter.InterestsElement> implements View.OnClickListener {
	ImageLoader iml = ImageLoader.getInstance();
	/**
	 * Placeholder shown while a background loads: black with alpha 0x7f, which is 127 of 255,
	 * about half opacity.
	 */
	ColorDrawable backColor = new ColorDrawable();

	public InterestsAdapter(List<InterestsElement> list) {
		super(list);
		backColor.setColor(0x7f000000);
	}

	public static class InterestsElement extends Element {
		public static final String NAME = "name";
		public static final String BACKGROUD_URL = "picture";
		public String name;
		public String backgroundUrl;
		public boolean selected = false;

		InterestsElement(JSONObject o) throws JSONException {
			super(o);
			name = J.getString(o, NAME);
			backgroundUrl = J.getString(o, BACKGROUD_URL);
		}

		/**
		 * The result has one slot per input entry. An entry that fails to parse is logged and its
		 * slot stays null, so callers can receive null slots.
		 */
		public static InterestsElement[] getElements(JSONArray jsonA) {
			InterestsElement[] elements = new InterestsElement[jsonA.length()];

			for (int i = 0; i < jsonA.length(); i++) {

				try {
					elements[i] = new InterestsElement(jsonA.getJSONObject(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return elements;
		}
	}

	public class ViewHolder {
		TextView name;
		ImageView background, plusIcon;
		View root;
		/**
		 * The element last bound to this row, read by onClick.
		 */
		InterestsElement e;

	}

	@Override
	public void onClick(View v) {
		// Relies on the clicked row's tag holding the ObjectHolder made in getHolder.
		ObjectHolder holder = (ObjectHolder) v.getTag();
		ViewHolder vHolder = (ViewHolder) holder.viewHolder;
		// Rebinding after the toggle updates the icon and the selected states of all rows.
		vHolder.e.selected = !vHolder.e.selected;
		notifyDataSetChanged();
	}

	@Override
	protected ObjectHolder getHolder(View convertView, int position) {
		ObjectHolder holder = new ObjectHolder();
		ViewHolder vHolder = new ViewHolder();
		holder.viewHolder = vHolder;
		vHolder.name = (TextView) convertView.findViewById(R.id.name);
		vHolder.background = (ImageView) convertView.findViewById(R.id.background);
		vHolder.plusIcon = (ImageView) convertView.findViewById(R.id.plus_icon);
		vHolder.root = convertView;
		// The adapter itself is the single listener shared by every row.
		convertView.setOnClickListener(this);
		return holder;
	}

	@Override
	protected void setHolderData(ObjectHolder holder, int position) {
		ViewHolder vHolder = (ViewHolder) holder.viewHolder;
		InterestsElement e = getItem(position);
		vHolder.e = e;
		vHolder.name.setText("#" + e.name);
		vHolder.root.setSelected(e.selected);
		vHolder.plusIcon.setSelected(e.selected);
		if (e.selected) {
			vHolder.plusIcon.setImageResource(R.drawable.check_interessi);
		} else {

			vHolder.plusIcon.setImageResource(R.drawable.segui);
		}

		String url = API.BASE_URL + "/" + e.backgroundUrl;
		// Holds the URL this ImageView last started loading. When a row is rebound to the same
		// element, for example after a tap, the URL matches and no reload or flicker happens.
		String curUrl = (String) vHolder.background.getTag(R.id.loaded_image_url);
		if (curUrl == null || !curUrl.equals(url)) {

			// Cancelling first stops an older load from landing on a recycled row; the placeholder
			// then covers the row until the new image arrives.
			iml.cancelDisplayTask(vHolder.background);
			vHolder.background.setImageDrawable(backColor);
			iml.displayImage(API.BASE_URL + "/" + e.backgroundUrl, vHolder.background);
			vHolder.background.setTag(R.id.loaded_image_url, url);

		}

	}

	@Override
	protected int getLayout(int position) {
		return R.layout.interests_item;
	}

}
