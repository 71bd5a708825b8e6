package com.brirenex.cavagrande.utils;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.ImageViewActivity;
import com.brirenex.cavagrande.R;

import java.io.File;

public class ImageUtils {

    /**
     * Turns the bitmap upright as its EXIF orientation says; an upright one comes back as is.
     * The source bitmap is left untouched.
     */
    public static Bitmap exifCorrect(Bitmap bitmap, ExifInterface exif) {
        Matrix m = new Matrix();
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.setRotate(90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.setRotate(-90);
                m.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    /**
     * A new camera file in DCIM/<app name>/ on external storage (the FileProvider paths cover it).
     */
    public static File getOutputFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                ShareUtils.getPathable(Cavagrande.getContext().getString(R.string.app_name)));
        dir.mkdirs();
        return new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    public static void openImageViewer(Context context, String[] urls, View from) {
        openImageViewer(context, urls, 0, from);
    }

    /**
     * Opens ImageViewActivity on urls at page position, growing out of the touched view; works
     * from any context, an application one included.
     */
    public static void openImageViewer(Context context, String[] urls, int position, View from) {
        Intent i = new Intent(context, ImageViewActivity.class);
        i.putExtra(ImageViewActivity.EXTRA_URLS, urls);
        i.putExtra(ImageViewActivity.EXTRA_IMAGE, position);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i, from == null ? null : ActivityOptions
                .makeScaleUpAnimation(from, 0, 0, from.getWidth(), from.getHeight()).toBundle());
    }
}
