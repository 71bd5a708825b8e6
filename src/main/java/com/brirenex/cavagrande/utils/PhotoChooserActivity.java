/*
 * Lets the user pick an image by taking a camera photo or choosing a file, optionally crops it to
 * a square, then finishes with RESULT_OK or RESULT_CANCELED. onCreate checks storage permission
 * and shows the choice dialog, either at once or after the permission prompt succeeds. The dialog
 * starts the camera or the content picker, and onActivityResult wraps the returned file or URI in
 * the static photoVideoObject. It then either finishes or starts the crop activity, whose result
 * replaces that object with the cropped URI. The caller reads the result once through
 * getPhotoVideoObject, which clears it.
 */
package com.brirenex.cavagrande.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;
import com.brirenex.cavagrande.objects.PhotoVideoObject;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.List;

public class PhotoChooserActivity extends AppCompatActivity {

    /**
     * Request codes for the camera and file-picker activities started from this activity;
     * onActivityResult uses them to tell which result arrived.
     */
    public static final int SELECT_PHOTO_IMG = 100;
    public static final int SELECT_FILE_IMG = 101;

    /**
     * Extra key for the crop flag passed in the launch intent.
     */
    private static final String CROP = "crop";
    /**
     * Bundle key under which the camera output path survives recreation of the activity.
     */
    private static final String CAPTURED_PHOTO = "FILE";

    /**
     * Static so the caller can read the result after this activity has finished; it holds only the
     * last result and is cleared on read.
     */
    private static PhotoVideoObject photoVideoObject;

    /**
     * Target file handed to the camera app; it is set before the camera starts and restored in
     * onCreate, so a SELECT_PHOTO_IMG result can still find the file.
     */
    File capuredPhoto;
    AlertDialog dialog;
    boolean crop;

    public static void startActivity(Object startFromObj, int request) {
        startActivity(startFromObj, request, true);
    }

    /**
     * Accepts an Activity or a support Fragment, so the result goes back to that caller's
     * onActivityResult with the given request code. Any other object starts nothing.
     */
    public static void startActivity(Object startFromObj, int request, boolean cropPhoto) {
        Activity act = null;
        Fragment fra = null;

        Context cont = null;
        if (startFromObj instanceof Activity) {
            act = (Activity) startFromObj;
            cont = act;
        } else if (startFromObj instanceof Fragment) {
            fra = (Fragment) startFromObj;
            cont = fra.getContext();
        }

        Intent i = new Intent(cont, PhotoChooserActivity.class);
        i.putExtra(CROP, cropPhoto);

        if (act != null) {
            act.startActivityForResult(i, request);
        } else if (fra != null) {
            fra.startActivityForResult(i, request);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity may be destroyed while the camera app runs, so the pending output path is
        // read back here before any result is handled.
        if (savedInstanceState != null) {

            String capturePhoto = savedInstanceState.getString(CAPTURED_PHOTO);

            if (capturePhoto != null) {
                capuredPhoto = new File(capturePhoto);
            }
        }

        crop = getIntent().getBooleanExtra(CROP, false);

        // The dialog is built first so onWriteStorageAllowed can show it, whether now or from
        // onRequestPermissionsResult.
        dialog = getPiker();

        if (isWriteExternalStorageAllowed()) {
            onWriteStorageAllowed();
        } else {
            requestWriteStoragePermission();
        }
    }

    private void capturePhoto() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A new output file is made for each capture and stored in the field, so onActivityResult
        // can wrap the photo the camera writes there.
        capuredPhoto = ImageUtils.getOutputFile();

        try {

            // FileProvider only resolves an authority that matches a declared provider, so this
            // package-name-plus-".provider" string must match that declaration. A failure is
            // caught below, and then no camera activity starts and the activity ends as cancelled.
            Uri outputFileUri = FileProvider.getUriForFile(this, Cavagrande.getContext().getPackageName() + ".provider", capuredPhoto);

            // Before Lollipop the camera apps must be granted access to the output URI explicitly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Grants read and write on the output URI to every activity that can handle the
                // capture intent, because the chosen camera app is not known in advance.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    this.grantUriPermission(packageName, outputFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }

            i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            i.putExtra("return-data", true);

            startActivityForResult(i, SELECT_PHOTO_IMG);

        } catch (Exception e) {
            e.printStackTrace();
            cancel();
        }
    }

    private void choosePhoto() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to image content that can be
        // opened as a stream; the chosen URI arrives in the result data.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, SELECT_FILE_IMG);
    }

    private AlertDialog getPiker() {

        String[] itms = {Cavagrande.getContext().getString(R.string.take_photo), Cavagrande.getContext().getString(R.string.pick_file)};

        AlertDialog.Builder piker = new AlertDialog.Builder(this);
        piker.setTitle(Cavagrande.getContext().getString(R.string.choose_image));

        DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Index 0 and 1 follow the order of the itms array: take photo, then pick file.
                if (which == 0) {
                    capturePhoto();
                } else if (which == 1) {
                    choosePhoto();
                }
            }
        };
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, itms);

        piker.setAdapter(adp, menuListener);

        // Dismissing the dialog without a choice ends the activity with RESULT_CANCELED.
        piker.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancel();
            }
        });

        return piker.create();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (capuredPhoto != null) {
            outState.putString(CAPTURED_PHOTO, capuredPhoto.getAbsolutePath());
        }
    }

    /**
     * Returns the last result and clears it, so a second call returns null until another pick
     * completes.
     */
    public static PhotoVideoObject getPhotoVideoObject() {
        PhotoVideoObject returnValue = photoVideoObject;
        photoVideoObject = null;
        return returnValue;
    }

    public void startCrop() {
        // Opens the cropper locked to a 1:1 aspect ratio with guidelines shown; its result comes
        // back under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(photoVideoObject.getUri())
                .setFixAspectRatio(true)
                .setAspectRatio(1, 1)
                .setActivityMenuIconColor(0x545454)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this);
    }

    public boolean requestWriteStoragePermission() {
        if (isWriteExternalStorageAllowed()) {
            return true;
        }
        // Request code 1 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);

        return false;
    }

    public boolean isWriteExternalStorageAllowed() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SELECT_FILE_IMG || requestCode == SELECT_PHOTO_IMG) {

            if (resultCode == RESULT_OK) {

                // The file branch stores the URI from the picker. The camera branch stores the
                // File the camera wrote to, since the camera result carries the photo in the
                // EXTRA_OUTPUT file.
                switch (requestCode) {

                    case SELECT_FILE_IMG:

                        Uri selectImg = data.getData();
                        if (selectImg != null) {
                            photoVideoObject = new PhotoVideoObject();
                            photoVideoObject.setUri(selectImg);
                        }

                        break;

                    case SELECT_PHOTO_IMG:

                        if (capuredPhoto != null) {
                            photoVideoObject = new PhotoVideoObject();
                            photoVideoObject.setFile(capuredPhoto);
                        }

                        break;
                }

                // When crop is on and there is an image, finishing waits for the crop result handled
                // below.
                if (crop && photoVideoObject != null) {

                    startCrop();

                } else {

                    endOk();

                }
            } else {
                cancel();
            }
        }

        // A crop result replaces the picked image with the cropped URI. If that URI is null, the
        // activity neither finishes nor sets a result.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                if (resultUri != null) {
                    photoVideoObject = new PhotoVideoObject();
                    photoVideoObject.setUri(resultUri);
                    endOk();
                }
            } else {
                cancel();
            }
        }

    }

    private void endOk() {
        setResult(RESULT_OK);
        finish();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onWriteStorageAllowed() {
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cancel listener is removed first, so cancelling the dialog here does not call
        // cancel() and finish an activity that is already being destroyed. Cancelling still closes
        // the dialog window.
        dialog.setOnCancelListener(null);
        dialog.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If request is cancelled, the result arrays are empty
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only a grant for request code 1 shows the picker; a denial or any other request code
            // ends the activity as cancelled.
            onWriteStorageAllowed();
        } else {
            cancel();
        }
    }
}
