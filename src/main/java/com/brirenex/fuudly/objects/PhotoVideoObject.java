/*
 * Wraps one photo or video, held as a File or as a content Uri string, and derives a thumbnail, a
 * byte count and an input stream from it. getOriginalInputStream prefers the uri; getFile copies
 * uri content into a cached temp file when no file is set, giving ExifInterface a path. For
 * photos, getInputStream goes through getScaledInputStreamSync, which uses the cached
 * getScaledSizes result to downsample large images and re-encode them as JPEG with EXIF rotation
 * applied. Thumbnails are decoded by a ThumbAsyncTask kept in the view tag R.id.thumb_task, so a
 * later call can find it and cancel it. The thumb, scaledSizes and size fields cache results
 * between calls.
 */
package com.brirenex.fuudly.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.brirenex.cavagrande.utils.ImageUtils;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class PhotoVideoObject implements Serializable{

    public boolean isPhoto = true;
    public transient Bitmap thumb;
    private File file;
    Size scaledSizes;
    /**
     * Pixel-count limit: images whose width times height exceeds it are downsampled in
     * getScaledSizes.
     */
    private static final float MAX_RES = 5500000f;

    // Kept as text: Uri is not Serializable.
    private String uri;
    /**
     * 0 means not yet counted; getSize caches any non-zero result here.
     */
    long size = 0;



    /**
     * Setting a source counts its bytes at once by reading the whole stream through getSize.
     */
    public void setFile(File file) {
        this.file = file;
        getSize();
    }

    public void setUri(Uri uri) {
        this.uri = uri == null ? null : uri.toString();
        getSize();
    }

    public void setImageViewThumb(final ImageView img) {
        // The thumbnail task samples to the view's size, so an unmeasured view waits for its first
        // layout, retries, then removes the listener, using the older remove method below API 16.
        if (img.getHeight() == 0) {
            img.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    setImageViewThumb(img);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        img.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    else
                        //noinspection deprecation
                        img.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
            return;
        }

        // The running task, if any, is kept in the view tag so later calls can find and cancel it.
        ThumbAsyncTask task = (ThumbAsyncTask) img.getTag(R.id.thumb_task);

        if (thumb != null) {
            // A task still running here for another file would overwrite the thumbnail later.
            cancelThumbTask(img);
            img.setImageBitmap(thumb);
            return;
        }

        // A task already decoding this same file is left to finish; one for a different file is
        // cancelled.
        if (task != null) {
            if (task.f.equals(file)) {
                return;
            } else
                cancelThumbTask(img);
        }

        img.setImageBitmap(null);
        // execute returns the task itself, so the task becomes the tag that onPostExecute or
        // onCancelled later clears.
        img.setTag(R.id.thumb_task, new ThumbAsyncTask(getFile(), img).execute());
    }

    /**
     * Returns the set file, or copies the uri content into a temp file in the external cache and
     * keeps it for later calls; on an I/O error it returns null.
     */
    public File getFile() {

        if (file != null)
            return file;

        byte[] buffer = new byte[8192];
        try (InputStream stream = getOriginalInputStream()) {

            File f = File.createTempFile("photo", null, Base.getContext().getExternalCacheDir());

            // The stream is read to its end, whatever available() reports; both streams are closed
            // on success and on error.
            try (FileOutputStream outputStream = new FileOutputStream(f)) {
                int read;
                while ((read = stream.read(buffer)) != -1)
                    outputStream.write(buffer, 0, read);
            }

            this.file = f;
            return this.file;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Decodes off the UI thread using the view size captured at construction, stores the result in
     * the outer thumb field and shows it in onPostExecute.
     */
    class ThumbAsyncTask extends AsyncTask<Void, Void, Void> {

        public File f;
        public Bitmap t;
        ImageView img;
        int height;
        int width;

        public ThumbAsyncTask(File f, ImageView img) {
            this.img = img;
            this.f = f;
            height = img.getHeight();
            width = img.getWidth();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (isPhoto) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                float sF;

                // A portrait image divides the view width by its height, otherwise the view height
                // is divided by the image width: a 4000 by 3000 image in a 400 by 300 view gives
                // 300 / 4000 = 0.075, so inSampleSize is (int)(1 / 0.075) = 13, which
                // BitmapFactory rounds down to the power of two 8.
                if (bounds.outHeight > bounds.outWidth)
                    sF = (float) width / bounds.outHeight;
                else
                    sF = (float) height / bounds.outWidth;

                opts.inSampleSize = (int) (1f / sF);
                // t keeps the bitmap before EXIF rotation; thumb is replaced by the rotated one
                // when the EXIF data can be read.
                t = thumb = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);

                try {
                    // getFile may first copy uri content to a temp file so that ExifInterface has
                    // a path.
                    thumb = ImageUtils.exifCorrect(thumb, new ExifInterface (
                            getFile().getAbsolutePath()));

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                // Videos get the platform's MINI_KIND frame thumbnail instead.
                t = thumb = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            img.setImageBitmap(thumb);
            img.setTag(R.id.thumb_task, null);
        }

        @Override
        protected synchronized void onCancelled() {
            super.onCancelled();

            img.setTag(R.id.thumb_task, null);
        }
    }

    /**
     * cancel(true) may interrupt the decoding thread; the task's onCancelled then clears the tag.
     */
    public static void cancelThumbTask(ImageView v) {
        if (v.getTag(R.id.thumb_task) != null)
            ((AsyncTask) v.getTag(R.id.thumb_task)).cancel(true);
    }


    public Size getScaledSizes() {
        if (scaledSizes != null)
            return scaledSizes;

        Size size = new Size();

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getOriginalInputStream(), null, option);

        // Above the limit, the targets are MAX_RES divided by the other side, and inSampleSize
        // doubles while both sides still exceed them: for 4000 by 3000 the targets are 1833 wide
        // and 1375 high, a sample size of 2 leaves 2000 by 1500, still above both, and 4 gives
        // 1000 by 750 and stops.
        if ((option.outWidth * option.outHeight) > MAX_RES) {

            size.width = (int)(MAX_RES / option.outHeight);
            size.height = (int)(MAX_RES / option.outWidth);

            size.inSampleSize = 1;

            while (option.outHeight / size.inSampleSize > size.height &&
                    option.outWidth / size.inSampleSize > size.width)

                size.inSampleSize *= 2;


            size.height = option.outHeight / size.inSampleSize;
            size.width = option.outWidth / size.inSampleSize;

            size.isScaled = true;
        } else {
            size.height = option.outHeight;
            size.width = option.outWidth;
        }

        this.scaledSizes = size;
        return size;
    }

    /**
     * isScaled stays false when the image is within the limit, and inSampleSize is then left at 0.
     */
    public class Size implements Serializable {
        boolean isScaled = false;
        public int width;
        public int height;
        public int inSampleSize;
    }

    /**
     * Photos go through scaling and orientation correction; videos are returned as their original
     * bytes.
     */
    public InputStream getInputStream() {

        if (isPhoto)
            return getScaledInputStreamSync();

        return getOriginalInputStream();
    }

    /**
     * The uri takes precedence over the file; null comes back when neither is set or the source
     * cannot be opened, and the caller must close the returned stream.
     */
    public InputStream getOriginalInputStream() {

        InputStream stream = null;

        if (uri != null) {
            try {
                stream = Base.getContext().getContentResolver().openInputStream(Uri.parse(uri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (file != null) {
            try {
                stream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        }
        return stream;
    }

    /**
     * Counts bytes by reading the whole source; after a read failure the partial total is kept,
     * and a total of 0 is not cached, so it is counted again on the next call.
     */
    public long getSize() {

        if (size != 0)
            return size;

        int c = 0;
        long total = 0;

        InputStream stream = getOriginalInputStream();

        try {

            // Bytes are counted by reading the stream to its end, whatever available() reports.
            byte[] buffer = new byte[8192];
            while ((c = stream.read(buffer)) != -1)
                total += c;


            stream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        this.size = total;
        return total;
    }

    /**
     * Works on the calling thread: decoding and JPEG compression at quality 95 happen in memory,
     * and the bytes are returned as a stream.
     */
    public InputStream getScaledInputStreamSync() {

        if (!isPhoto)
            return null;

        Size size = getScaledSizes();

        if (size.isScaled) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = size.inSampleSize;

            Bitmap b = BitmapFactory.decodeStream(getOriginalInputStream(), null, options);

            try {
                b = ImageUtils.exifCorrect(b, new ExifInterface(getFile().getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());

        } else {

            try {
                ExifInterface exif = new ExifInterface(getFile().getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Unscaled photos are re-encoded only when the orientation tag is present and not
                // normal, so the rotation is applied to the pixels; a missing tag counts as
                // normal.
                if (orientation != ExifInterface.ORIENTATION_NORMAL) {
                    Bitmap b = BitmapFactory.decodeStream(getOriginalInputStream());
                    b = ImageUtils.exifCorrect(b, exif);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    b.compress(Bitmap.CompressFormat.JPEG, 95, byteArrayOutputStream);

                    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Normal orientation, or EXIF that cannot be read, returns the original bytes
            // unchanged.
            return getOriginalInputStream();
        }
    }

}
