/*
 * Each bind sets the notification's image, relative time, message from toString, and an unread
 * marker. The two click handlers capture the element in different ways. The delete listener is
 * installed once per holder and reads vHolder.element at click time. The row listener is replaced
 * on every bind and captures the element directly. Both paths call API requests with the no-cache
 * web origin.
 */
package com.brirenex.fuudly.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.brirenex.cavagrande.adapters.OptimizedAdapter;
import com.brirenex.cavagrande.utils.DateUtils;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.GenericObject;
import com.brirenex.fuudly.objects.NotifyElement;

import java.util.List;

/**
 * Notification list; opening a row marks it read both locally and on the server, and its delete
 * button removes it from both.
 */
public class NotifyAdapter extends OptimizedAdapter<NotifyElement> {

	ImageLoader iml = ImageLoader.getInstance();

	public NotifyAdapter(List<NotifyElement> list) {
		super(list);
	}

	class ViewHolder {
		ImageView image;
		TextView message;
		TextView when;
		View delete;
		/**
		 * Updated on every bind, so the delete handler always acts on the row's current
		 * notification.
		 */
		NotifyElement element;
		View readView;
		View root;

	}

	@Override
	protected ObjectHolder getHolder(View convertView, int position) {
		ObjectHolder holder = new ObjectHolder();
		final ViewHolder vHolder = new ViewHolder();
		holder.viewHolder = vHolder;
		vHolder.message = (TextView) convertView.findViewById(R.id.text);
		vHolder.image = (ImageView) convertView.findViewById(R.id.image);
		vHolder.when = (TextView) convertView.findViewById(R.id.when);
		vHolder.delete = convertView.findViewById(R.id.deleteButton);
		vHolder.readView = convertView.findViewById(R.id.readView);
		vHolder.root = convertView;
		// Installed only once, when the holder is created, so it must look up the element at click
		// time and not when the holder was made.
		vHolder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final NotifyElement e = vHolder.element;
				// A null or false result leaves the row in place.
				API.deleteNotification(e.id).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
					@Override
					public void onComplete(Boolean result) {
						// As a deleted comment, the row leaves the list once the server confirms.
						if (result != null && result)
							remove(e);
					}
				});
			}
		});
		return holder;
	}

	@Override
	protected void setHolderData(ObjectHolder holder, int position) {

		final NotifyElement e = getItem(position);
		ViewHolder vH = (ViewHolder) holder.viewHolder;
		vH.element = e;
		GenericObject.ObjectViewHolder.setImageUrl(vH.image, e.imageURL);
		vH.when.setText(DateUtils.timeAgo(e.time));
		vH.message.setText(e.toString());
		// A new listener on each bind, bound to this position's element through the final local.
		vH.root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The element is marked read locally at once; the server call's result is ignored
				// because no listener is passed. Redrawing after launching the activity hides the
				// unread marker.
				e.read = true;
				API.notificationRead(e.id).vai(NetUtils.Origin.WEB_NO_CACHE, null);
				v.getContext().startActivity(e.getIntent(v.getContext()));
				notifyDataSetChanged();

			}
		});
		// The marker is visible only for unread notifications and is set on every bind, so
		// recycled rows never keep another row's state.
		if (e.read) {
			vH.readView.setVisibility(View.GONE);
		} else {
			vH.readView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected int getLayout(int position) {
		return R.layout.notify_item;
	}

}
