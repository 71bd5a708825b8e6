/*
 * Shows a dialog offering to update the app and, on OK, either downloads a new APK through the
 * DownloadManager (when the launching intent has a "url" extra) or opens the store page for this
 * package. The static fields downloadId, file and mime are shared state: the OK handler fills
 * them, and DownloadedBroadcastReceiver uses them to match the finished download, check the APK
 * against the installed app, and then start the installer or delete the file.
 * InstalledBroadcastReceiver deletes the stored APK when a broadcast carries this app's uid. Both
 * buttons cancel the dialog, and cancelling finishes the activity.
 */
package com.brirenex.cavagrande;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.Window;

import com.brirenex.cavagrande.utils.ShareUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * This is a <u>Helper</u> class displaying a Dialog to Update the Application.
 * Opens the Store page, unless the {@code Intent} passed to the activity contains
 * the {@code url} extra, in which case the new version of the Application is downloaded
 * through the {@code DownloadManager}.
 *
 * If used for obtaining the new version, the Activity must set a
 * {@code DownloadedBroadcastReceiver} instance to be listened for when the version
 * has been downloaded, and the Activity can be closed
 */
public class UpdateActivity extends Activity {

    /**
     * A value of -1 means no download is pending; DownloadedBroadcastReceiver ignores broadcasts
     * while it is -1 and sets it back to -1 after handling the matching one.
     */
    public static long downloadId = -1;
    /**
     * Destination of the downloaded APK in the external cache directory; set to null only after
     * the file has been deleted.
     */
    public static Uri file;
    /**
     * Used both for the download request and for the install intent, so the installer can open the
     * file.
     */
    public static String mime = "application/vnd.android.package-archive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No content view is set, so the dialog is the only thing the activity shows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        new AlertDialog.Builder(this)
                .setCancelable(true)
                .setTitle(R.string.app_name)
                .setMessage(R.string.needUpdate)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling runs the OnCancelListener, which finishes the activity; the
                        // code below still runs in this call.
                        dialog.cancel();
                        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("url")) {
                            // The app name passed through ShareUtils.getPathable, plus an .apk
                            // suffix, becomes the file name.
                            file = Uri.fromFile(new File(getExternalCacheDir(), ShareUtils.getPathable(getString(R.string.app_name)) + ".apk"));
                            // The id returned by enqueue is later compared with the
                            // EXTRA_DOWNLOAD_ID of the completion broadcast.
                            downloadId = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE))
                                    .enqueue(new DownloadManager.Request(Uri.parse(getIntent().getExtras().getString("url")))
                                            .setTitle(getString(R.string.app_update, getString(R.string.app_name)))
                                            .setMimeType(mime)
                                            .setDestinationUri(file));
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + Cavagrande.getContext().getPackageName()));
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // No store app to open the page; the cancelled dialog finishes the activity
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel rather than dismiss, so that the OnCancelListener runs and the
                        // activity finishes.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Deletes the downloaded APK once a broadcast reports this app's uid; it must be registered by
     * the caller.
     */
    public static class InstalledBroadcastReceiver extends WakefulBroadcastReceiver {
        static Activity caller;
        static InstalledBroadcastReceiver myself;

        /**
         * Finishes the previously stored caller, stores the new one and returns one shared
         * instance. Example: activity A calls, then B calls, so A is finished, B is stored, and
         * both got the same receiver.
         */
        public static InstalledBroadcastReceiver getInstance(Activity caller) {
            if (InstalledBroadcastReceiver.caller != null) {
                InstalledBroadcastReceiver.caller.finish();
            }
            InstalledBroadcastReceiver.caller = caller;
            if (myself == null) {
                myself = new InstalledBroadcastReceiver();
            }
            return myself;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int uid = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).uid;
                // Deletes only when a file is pending and the broadcast's EXTRA_UID equals this
                // app's uid. file is cleared only if the delete succeeds.
                if (file != null && intent.getExtras().getInt(Intent.EXTRA_UID) == uid) {
                    File f = new File(file.getPath());
                    if (f.delete())
                        file = null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static class DownloadedBroadcastReceiver extends WakefulBroadcastReceiver {
        static Activity caller;
        static DownloadedBroadcastReceiver myself;

        /**
         * Same caller handling as InstalledBroadcastReceiver.getInstance: the earlier caller is
         * finished and the single instance is reused.
         */
        public static DownloadedBroadcastReceiver getInstance(Activity caller) {
            if (DownloadedBroadcastReceiver.caller != null) {
                DownloadedBroadcastReceiver.caller.finish();
            }
            DownloadedBroadcastReceiver.caller = caller;
            if (myself == null) {
                myself = new DownloadedBroadcastReceiver();
            }
            return myself;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadId > -1) {
                // A broadcast without the extra yields -1, which cannot equal a pending id because
                // of the check above.
                long id = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    // The installer is opened only for an APK that passes isSameApplication;
                    // otherwise the file is deleted.
                    if (isSameApplication(context, file)) {
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(file, mime);
                        // NEW_TASK is required because the receiver's context is not an activity.
                        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(installIntent);
                        } catch (ActivityNotFoundException e) {
                            // No activity available to install the package; ignored
                        }
                    } else if (file != null) {
                        if (new File(file.getPath()).delete())
                            file = null;
                    }
                    // The caller is finished whether or not the install started.
                    if (caller != null) {
                        caller.finish();
                    }
                    downloadId = -1;
                }
            }
        }

        /**
         * Returns true only if the APK can be parsed, has at least one signature, has this app's
         * package name, and its signature set equals the installed app's. HashSets compare without
         * regard to order or duplicates.
         */
        private static boolean isSameApplication(Context context, Uri apk) {
            if (apk == null || apk.getPath() == null)
                return false;
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0)
                return false;
            if (!context.getPackageName().equals(archive.packageName))
                return false;
            try {
                PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                if (installed.signatures == null)
                    return false;
                return new HashSet<Signature>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

}
