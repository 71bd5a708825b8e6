/*
 * Wraps one photo or video whose source is either a content URI string or a File, and exposes its
 * byte size, a thumbnail and a readable stream. getOriginalInputStream is the raw source. getFile
 * copies URI content to a temp file whenever a real path is needed, for example for EXIF reading
 * or thumbnail decoding. Thumbnails load on an AsyncTask that is stored on the ImageView under the
 * thumb_task tag, so a reused view can cancel a load meant for another file. For photos,
 * getInputStream returns data downscaled to about two megapixels and corrected for orientation.
 * Computed results are cached in size, scaledSizes, file and thumb.
 */
package com.brirenex.cavagrande.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.utils.ImageUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class PhotoVideoObject implements Serializable {
	/**
	 * A pixel-count ceiling of 2,000,000 pixels, used by getScaledSizes.
	 */
	private static final float MAX_RES = 2000000;
	public boolean isPhoto = true;
	private String uri;
	/**
	 * Zero means "not measured yet", so an empty source is re-read on every getSize call.
	 */
	long size = 0;
	private File file;
	/**
	 * Not serialized, so a deserialized object starts with no thumbnail and loads it again.
	 */
	public transient Bitmap thumb;
	Size scaledSizes;

	/**
	 * Measures the size at once by reading the whole source; a size that is already nonzero is
	 * kept as it is.
	 */
	public void setFile(File file){
		this.file = file;
		getSize();
	}
	public void setUri(Uri uri){
		this.uri = uri == null ? null : uri.toString();
		getSize();
	}

	/**
	 * The URI takes precedence over the file, here and in getOriginalInputStream.
	 */
	public Uri getUri(){
		if(uri != null) return Uri.parse(uri);
		if(file != null) return Uri.fromFile(file);
		return null;
	}

	public void setImageViewThumb(final ImageView img){
		// A height of 0 means the view has not been laid out yet, so loading is retried once on
		// the next global layout and the listener is then removed. The method used to remove it
		// depends on the API level.
		if(img.getHeight() == 0) {
			img.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					setImageViewThumb(img);	
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						img.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					else
						img.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
		} else {
			ThumbAsyncTask th = (ThumbAsyncTask) img.getTag(R.id.thumb_task);
			if(thumb != null) {
				img.setImageBitmap(thumb);
			} else if(th != null){//there's already a task for this view
				// A task already loading the same file is left to finish.
				if(th.file.equals(file)){
					//do nothing
				} else { //there's a task for this view but with a different image
					cancelThumbTask(img);
					img.setImageBitmap(null);
					img.setTag(R.id.thumb_task, new ThumbAsyncTask(getFile(), img).execute());
				}
			}else{ //no correct task found, need to start it
				img.setImageBitmap(null);
				img.setTag(R.id.thumb_task, new ThumbAsyncTask(getFile(), img).execute());
			}
		}
	}
	
	/**
	 * The first call copies the original stream into a temp file in the external cache, with
	 * prefix "photo" and the default ".tmp" suffix, and caches it in file. Returns null if the
	 * copy fails.
	 */
	public File getFile(){
		if(file != null) return file;
		InputStream in = getOriginalInputStream();
		try {
			/** Read the content of the InputStreams**/
			byte[] bytes = new byte[8192];
			int size;
			File f = File.createTempFile("photo", null, Cavagrande.getContext().getExternalCacheDir());
			FileOutputStream fos = new FileOutputStream(f);
			while((size = in.read(bytes)) != -1)
				fos.write(bytes, 0, size);
			in.close();
			file = f;
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void cancelThumbTask(ImageView img){
		if(img.getTag(R.id.thumb_task) != null)
			((AsyncTask<?, ?, ?>) img.getTag(R.id.thumb_task)).cancel(true);
	}
	
	class ThumbAsyncTask extends AsyncTask<Void, Void, Void>{
		int height, width;
		public Bitmap bitmap;
		public File file;
		ImageView img;
		
		public ThumbAsyncTask(File f, ImageView img){
			this.img = img;
			this.file = f;
			// The view size is captured on the calling thread so that doInBackground never touches
			// the view.
			height = img.getHeight();
			width = img.getWidth();
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(isPhoto){
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The first decode reads only the dimensions; no pixels are allocated.
				BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				
				float scale_v = 1;
				
				// Tall images are scaled by view width over image height, others by view height
				// over image width. For a 4000x3000 photo in a 200px-high view, scale_v is 0.05
				// and inSampleSize is 20, which the decoder rounds down to 16, giving 250x187.
				if(options.outHeight > options.outWidth)
					scale_v = (float)width/(float)options.outHeight;
				else
					scale_v = (float)height/(float)options.outWidth;
				
				// When the view is larger than the image, scale_v is above 1 and this truncates to
				// 0, which the decoder treats as 1.
				options2.inSampleSize = (int) (1f/scale_v);
				thumb = bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options2);
				try {
					thumb = ImageUtils.exifCorrect(thumb, new ExifInterface(PhotoVideoObject.this.getFile().getAbsolutePath()));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Videos get the platform's MINI_KIND frame thumbnail, with no EXIF step.
				thumb = bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), Thumbnails.MINI_KIND);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the tag lets the next setImageViewThumb call start a fresh task for this
			// view.
			img.setImageBitmap(thumb);
			img.setTag(R.id.thumb_task, null);
		}
		
		@Override
		protected synchronized void onCancelled() {
			super.onCancelled();
			img.setTag(R.id.thumb_task, null);
		}
	}
	
	public Size getScaledSizes(){
		// The result is computed once and reused for the object's lifetime.
		if(scaledSizes != null) return scaledSizes;
		Size s = new Size();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getOriginalInputStream(),null, options);
		if((options.outWidth * options.outHeight) > MAX_RES){
			//need to resize
			// calculate scale factor.
			float scale = (float) Math.sqrt(MAX_RES / ((float) options.outWidth * options.outHeight));
			s.width = (int) (options.outWidth * scale);
			s.height = (int) (options.outHeight * scale);
			
			s.inSampleSize = 1;
			// The sample size doubles while both sides stay above target, e.g. 4000x3000 gives 4,
			// producing 1000x750.
			while((options.outHeight/s.inSampleSize) > s.height && (options.outWidth/s.inSampleSize) > s.width){
				s.inSampleSize *= 2;
			}
			// Dividing by a power of two can land below the target, so the final pixel count stays
			// under MAX_RES.
			s.height = options.outHeight/s.inSampleSize;
			s.width = options.outWidth/s.inSampleSize;
			s.isScaled = true;
		} else {
			s.height = options.outHeight;
			s.width = options.outWidth;
		}
		scaledSizes = s;
		return s;
	}
	
	/**
	 * Photos are scaled or orientation-corrected; videos are returned as raw bytes.
	 */
	public InputStream getInputStream(){
		if(isPhoto){
			return getScaledInputStreamSync();
		} else {
			return getOriginalInputStream();
		}
	}
	
	/**
	 * Returns null when neither source is set or the open fails.
	 */
	public InputStream getOriginalInputStream() {
		if(uri != null){
			try {
				return Cavagrande.getContext().getContentResolver().openInputStream(Uri.parse(uri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else if(file != null){
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public long getSize(){
		if(size != 0) return size;
		long ret = 0;
		InputStream in = getOriginalInputStream();
		try {
			int s = 0;
			byte[] buf = new byte[8192];
			// Counts bytes by reading the stream to its end.
			while((s = in.read(buf)) != -1){
				ret += s;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size = ret;
	}

	/**
	 * Scaled photos are decoded with the computed inSampleSize, rotated according to EXIF and
	 * re-encoded as JPEG at quality 95 in memory.
	 */
	public InputStream getScaledInputStreamSync() {
		if(!isPhoto) return null;
		Size s = getScaledSizes();
		if(s.isScaled){
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = s.inSampleSize;
			Bitmap c = BitmapFactory.decodeStream(getOriginalInputStream(), null, options);
			try {
				c = ImageUtils.exifCorrect(c, new ExifInterface(this.getFile().getAbsolutePath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			//return resized
			ByteArrayOutputStream photo = new ByteArrayOutputStream();
			c.compress(Bitmap.CompressFormat.JPEG, 95, photo);
			return new ByteArrayInputStream(photo.toByteArray());
		} else { //try to correct orientation -- if needed
			try {
				ExifInterface exif = new ExifInterface(this.getFile().getAbsolutePath());
				// Unscaled photos are only re-encoded when the EXIF orientation is not normal;
				// otherwise the original bytes are returned unchanged.
				if(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) != ExifInterface.ORIENTATION_NORMAL){
					Bitmap c = BitmapFactory.decodeStream(getOriginalInputStream());
					Bitmap corrected = ImageUtils.exifCorrect(c, exif);
					ByteArrayOutputStream photo = new ByteArrayOutputStream();
					corrected.compress(Bitmap.CompressFormat.JPEG, 95, photo);
					return new ByteArrayInputStream(photo.toByteArray());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return getOriginalInputStream();
		} 
	}

	/**
	 * inSampleSize is only set when isScaled is true.
	 */
	public class Size implements Serializable{
		public int inSampleSize;
		public int width;
		public int height;
		boolean isScaled = false;
	}
}
