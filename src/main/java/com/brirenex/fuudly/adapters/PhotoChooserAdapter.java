/*
 * Shows local photos and videos from a PhotoElement array. Each cell gets a MediaStore mini
 * thumbnail loaded off the main thread by an AsyncTask, plus a play icon for videos. Each bind
 * cancels the recycled cell's previous task and starts a new one. The task also cancels whatever
 * task is stored in its ImageView's tag and then takes that tag itself. Photo thumbnails are
 * rotated using EXIF data, and every result fades in over 200 ms.
 */
package com.brirenex.fuudly.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.brirenex.cavagrande.utils.ImageUtils;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.PhotoElement;

public class PhotoChooserAdapter extends BaseAdapter {

	PhotoElement[] elements;
	Context mContext;

	public PhotoChooserAdapter(PhotoElement[] elements, Context context) {
		this.elements = elements;
		mContext = context;
	}

	@Override
	public int getCount() {
		return elements.length;
	}

	@Override
	public Object getItem(int position) {
		return elements[position];
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the element's hashCode.
		return getItem(position).hashCode();
	}

	class ViewHolder {
		ImageView imageView;
		AsyncImageLoad imageLoad;
		View play;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_chooser_item, parent, false);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.photo);
			holder.play = convertView.findViewById(R.id.playIcon);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Stops the load started for the position this view showed before.
		if (holder.imageLoad != null) {
			holder.imageLoad.cancel(true);
		}

		// The play icon is set on every bind, since a recycled view may have shown the other kind.
		if (elements[position].isVideo) {
			holder.play.setVisibility(View.VISIBLE);
		} else {
			holder.play.setVisibility(View.GONE);
		}

		holder.imageLoad = new AsyncImageLoad(holder.imageView);
		holder.imageLoad.execute(elements[position]);

		return convertView;
	}

	public class AsyncImageLoad extends AsyncTask<PhotoElement, Void, Bitmap> {
		private ImageView img;

		AsyncImageLoad(ImageView img) {
			super();
			this.img = img;
			// The ImageView's tag is the task currently loading into it; that task is cancelled
			// before this one replaces it.
			if (img.getTag() != null) {
				((AsyncImageLoad) img.getTag()).cancel(true);
			}
			img.setTag(this);
			// Clears the old thumbnail so it does not linger while the new one loads.
			img.setImageDrawable(null);
		}

		@Override
		protected Bitmap doInBackground(PhotoElement... params) {
			// For a missing file, null is returned; onPostExecute then sets no image but still
			// runs the fade.
			if (!params[0].file.exists()) {
				return null;
			}
			if (params[0].isVideo) {
				// Video thumbnails are looked up by the element's MediaStore id and get no EXIF
				// correction.
				Bitmap bmPreview = MediaStore.Video.Thumbnails.getThumbnail(mContext.getContentResolver(),
						params[0].id, MediaStore.Video.Thumbnails.MINI_KIND, null);
				return bmPreview;
			} else {
				Bitmap mBitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
						params[0].id, MediaStore.Images.Thumbnails.MINI_KIND, null);
				// If EXIF reading or correction throws, the error is logged and the uncorrected
				// thumbnail is used.
				try {
					mBitmap = ImageUtils.exifCorrect(mBitmap, new ExifInterface(params[0].file.getAbsolutePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return mBitmap;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			img.setImageBitmap(bmp);
			// Fades alpha from 0 to 1 over 200 ms.
			ObjectAnimator anim = ObjectAnimator.ofFloat(img, "alpha", 0,1);
			anim.setDuration(200);
			anim.start();
		}

	}

}
