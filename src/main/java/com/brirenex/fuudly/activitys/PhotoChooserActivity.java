/*
 * Lets the user pick one image or video from the device's media store, or capture a new one, and
 * hands the choice back to the calling activity. The caller starts it with startActivity, whose
 * flags decide which media kinds are listed. After storage permission is granted, an AsyncTask
 * queries the store off the main thread and fills the grid, newest first. Tapping an item, or a
 * successful capture, stores the result in the static photo field, sets RESULT_OK and finishes.
 * The caller then reads that field once through getPhoto.
 */
package com.brirenex.fuudly.activitys;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.adapters.PhotoChooserAdapter;
import com.brirenex.fuudly.objects.PhotoElement;
import com.brirenex.fuudly.objects.PhotoVideoObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhotoChooserActivity extends AppCompatActivity
{

    /**
     * Request code that ties the storage permission prompt to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 12;

    public static final String PHOTO = "photo";
    public static final String VIDEO = "video";

    GridView gridView;
    boolean showVideo = false, showPhoto = false;
    /**
     * Static hand-off slot shared with the caller: it is filled just before finishing with
     * RESULT_OK and emptied by getPhoto or clearPhoto.
     */
    private static PhotoVideoObject photo;

    /**
     * The result reaches the caller's onActivityResult under requestCode, but the chosen item
     * itself must be fetched with getPhoto.
     */
    public static void startActivity(Activity context, int requestCode, boolean showVideo, boolean showPhoto)
    {
        Intent intent = new Intent(context, PhotoChooserActivity.class);
        intent.putExtra(PHOTO, showPhoto);
        intent.putExtra(VIDEO, showVideo);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_chooser);
        // When the extras are absent, photos are shown and videos are not.
        showPhoto = getIntent().getBooleanExtra(PHOTO, true);
        showVideo = getIntent().getBooleanExtra(VIDEO, false);
        gridView = (GridView) findViewById(R.id.gridView);

        findViewById(R.id.takeNow).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request code 0 here is the one onActivityResult checks to pick up the captured
                // media.
                CaptureActivity.startActivity(PhotoChooserActivity.this, showPhoto, showVideo, 0);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                PhotoElement photoElement = (PhotoElement) parent.getItemAtPosition(position);


                // The media store can list paths whose file has since been removed, so the file's
                // existence is checked before it is handed back.
                if (!photoElement.file.exists())
                    Toast.makeText(Base.getContext(), "Elmento non trovato", Toast.LENGTH_LONG).show();
                else
                {
                    PhotoChooserActivity.photo = new PhotoVideoObject();
                    // A PhotoElement is a video exactly when the video query produced it, so
                    // anything else is marked as a photo.
                    PhotoChooserActivity.photo.isPhoto = !photoElement.isVideo;
                    PhotoChooserActivity.photo.setFile(photoElement.file);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });

        // Loading starts at once only if read access is already granted; otherwise it waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
        }
        else
        {
            onPermissionGaranted();
        }

    }


    private void onPermissionGaranted()
    {
        new AsyncLoadPhoto().execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A refusal or an empty grant array closes the screen without setResult, so the caller
        // sees the default canceled result.
        if (requestCode == REQUEST_PERMISSION_STORAGE)
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onPermissionGaranted();
            else
                finish();
    }


    /**
     * Runs on the AsyncTask's background thread. It gathers images and/or videos from external
     * storage according to the flags, then merges both kinds and re-sorts them by date. If both
     * flags are false, or both queries return null cursors, it returns an empty array.
     */
    private PhotoElement[] getPhotoAndVideo(ContentResolver cr)
    {
        ArrayList<PhotoElement> elementArrayList = new ArrayList<>();
        Cursor cursor;
        if (showPhoto)
        {
            String[] projection = new String[]{
                    MediaStore.Images.Media.TITLE,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.ImageColumns._ID,
            };
            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Column indexes follow the projection order: 0 title, 1 file path, 2 date
                    // added (read as int), 3 row id.
                    elementArrayList.add(new PhotoElement(cursor.getString(0), new File(cursor.getString(1)), cursor.getInt(2), cursor.getLong(3), false));
                }
                cursor.close();
            }
        }
        if (showVideo)
        {
            String[] projection = new String[]{
                    MediaStore.Video.Media.TITLE,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns._ID,
            };
            cursor = cr.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Video.VideoColumns.DATE_ADDED);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    elementArrayList.add(new PhotoElement(cursor.getString(0), new File(cursor.getString(1)), cursor.getInt(2), cursor.getLong(3), true));
                }
                cursor.close();
            }
        }
        // newest first
        Collections.sort(elementArrayList, new Comparator<PhotoElement>()
        {
            @Override
            public int compare(PhotoElement lhs, PhotoElement rhs)
            {
                // Descending by date: with lhs.date 100 and rhs.date 200 the result is 100, so lhs
                // sorts after rhs and the newer item comes first.
                return rhs.date - lhs.date;
            }
        });
        return elementArrayList.toArray(new PhotoElement[0]);
    }

    /**
     * Returns the last chosen or captured item and clears the slot, so a second call returns null
     * until a new pick is made.
     */
    public static PhotoVideoObject getPhoto()
    {
        PhotoVideoObject photo = PhotoChooserActivity.photo;
        clearPhoto();
        return photo;
    }

    public static void clearPhoto()
    {
        photo = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the capture launched with request code 0 is handled. The captured item is moved
        // from CaptureActivity's slot into this one and then passed on as this activity's own
        // result.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK)
        {
            photo = CaptureActivity.getPhoto();
            CaptureActivity.clearPhoto();
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Splits the loading across threads: the resolver is fetched on the UI thread, the query runs
     * in the background, and the adapter is set back on the UI thread.
     */
    private class AsyncLoadPhoto extends AsyncTask<Void, Void, PhotoElement[]>
    {
        private ContentResolver cr;

        @Override
        protected void onPreExecute()
        {
            cr = getContentResolver();
        }

        @Override
        protected PhotoElement[] doInBackground(Void... params)
        {
            return getPhotoAndVideo(cr);
        }

        @Override
        protected void onPostExecute(PhotoElement[] photoElements)
        {
            gridView.setAdapter(new PhotoChooserAdapter(photoElements, PhotoChooserActivity.this));
        }
    }
}
