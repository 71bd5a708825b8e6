/*
 * Runs the device camera app for a photo or a video and keeps the result in a static field for the
 * caller. If both kinds are allowed, onCreate first shows a chooser dialog; otherwise it goes
 * straight to capture. capture picks a new file and hands the camera a FileProvider URI for it.
 * onActivityResult keeps the file only if the camera wrote bytes to it. The file path and kind are
 * saved with the instance state, so a recreated screen can still read the camera's result.
 */
package com.brirenex.fuudly.activitys;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.brirenex.cavagrande.utils.ShareUtils;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.PhotoVideoObject;

import java.io.File;

/**
 * Takes a photo or a video with the device's camera app. When both are allowed the user picks one
 * first. The result is handed over through the static getPhoto, like PhotoChooserActivity does;
 * the result intent carries no data.
 */
public class CaptureActivity extends AppCompatActivity {

    /**
     * Intent extra keys for the two booleans startActivity sends; onCreate reads them with
     * defaults of photo true and video false.
     */
    public static final String PHOTO = "photo";
    public static final String VIDEO = "video";

    /**
     * Private request code for the camera app; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_FILE = "file";
    private static final String STATE_IS_PHOTO = "is_photo";

    /**
     * The last capture, kept after this screen finishes until the caller takes it.
     */
    private static PhotoVideoObject photo;

    /**
     * The file the camera app is asked to write. It is set only by capture or by restoring state,
     * and it stays null until then.
     */
    private File outputFile;
    /**
     * The kind chosen in the last capture call; it is copied into the PhotoVideoObject and saved
     * with the state.
     */
    private boolean isPhoto = true;

    public static void startActivity(Activity activity, boolean showPhoto, boolean showVideo, int requestCode) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        intent.putExtra(PHOTO, showPhoto);
        intent.putExtra(VIDEO, showVideo);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the last successful capture, or null if there was none or clearPhoto was called; a
     * cancelled capture leaves the old value in place.
     */
    public static PhotoVideoObject getPhoto() {
        return photo;
    }

    public static void clearPhoto() {
        photo = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The camera app may outlive this screen; the pending file comes back with the state.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString(STATE_FILE);
            outputFile = path != null ? new File(path) : null;
            // If the key is missing, the default of true treats the pending capture as a photo.
            isPhoto = savedInstanceState.getBoolean(STATE_IS_PHOTO, true);
            // The early return keeps a recreated screen from showing the chooser or starting the
            // camera again while a result is still pending.
            return;
        }

        boolean showPhoto = getIntent().getBooleanExtra(PHOTO, true);
        boolean showVideo = getIntent().getBooleanExtra(VIDEO, false);

        if (showPhoto && showVideo) {
            new AlertDialog.Builder(this)
                    .setItems(new String[]{getString(R.string.screens_take_photo), getString(R.string.screens_take_video)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Item 0 is the photo string and item 1 the video string, so
                                    // which == 0 means a photo.
                                    capture(which == 0);
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    })
                    .show();
        } else {
            // With showPhoto only, this gives a photo; with showVideo only, !true gives a video;
            // with neither set, !false still gives a photo.
            capture(!showVideo);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any capture the file is null, so no path is saved and onCreate restores null.
        if (outputFile != null)
            outState.putString(STATE_FILE, outputFile.getAbsolutePath());
        outState.putBoolean(STATE_IS_PHOTO, isPhoto);
    }

    /**
     * The camera app writes into a new file next to the app's other pictures, shared through the
     * app's FileProvider.
     */
    private void capture(boolean photo) {
        // This must be set before the camera starts, because onActivityResult reads it afterwards
        // to label the result.
        isPhoto = photo;
        Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
        File dir = ShareUtils.getOutputFile().getParentFile();
        // The timestamp gives each capture its own name, for example capture_<millis>.jpg or
        // capture_<millis>.mp4.
        outputFile = new File(dir, "capture_" + System.currentTimeMillis() + (photo ? ".jpg" : ".mp4"));
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority; the catch below handles that case like a missing
            // camera app.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", outputFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Lets the camera app write to the content URI and read it back.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            Toast.makeText(Base.getContext(), R.string.screens_no_camera, Toast.LENGTH_LONG).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        // A file of length zero means nothing was written; java.io.File also reports 0 for a file
        // that does not exist, so an OK result without a file still counts as cancelled.
        if (resultCode == Activity.RESULT_OK && outputFile != null && outputFile.length() > 0) {
            PhotoVideoObject captured = new PhotoVideoObject();
            captured.isPhoto = isPhoto;
            captured.setFile(outputFile);
            // This replaces any earlier capture; the caller reads it through getPhoto after
            // receiving RESULT_OK.
            photo = captured;
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
