/*
 * Helpers for sharing content. Two methods send text or an image through the system chooser. A
 * dialog offers Facebook, Twitter or other targets and hands off to a ShareFileHandler, which for
 * the other option can first get a new output file. Direct Facebook link sharing and Twitter
 * web-intent sharing run only while Cavagrande.getContext() is an Activity. The share calls start
 * activities from that context rather than from one passed in.
 */
package com.brirenex.cavagrande.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.cavagrande.R;

import java.io.File;

public class ShareUtils {

    /**
     * Shares plain text through a chooser; text must be non-null because toString is called on it.
     */
    public static void shareBtn(String title, CharSequence text) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        Cavagrande.getContext().startActivity(Intent.createChooser(sharingIntent, Cavagrande.getContext().getString(R.string.share_with)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Also attaches the image URI as EXTRA_STREAM and adds FLAG_GRANT_READ_URI_PERMISSION, so the
     * receiving app can read a content URI.
     */
    public static void shareBtn(String title, CharSequence text, Uri image) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("image/jpeg");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        sharingIntent.putExtra(Intent.EXTRA_STREAM, image);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Cavagrande.getContext().startActivity(Intent.createChooser(sharingIntent, Cavagrande.getContext().getString(R.string.share_photo)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Replaces each character in the list below with an underscore. Example: "My App: v1.0"
     * becomes "My App_ v1_0". Spaces and other characters are kept.
     */
    public static String getPathable(String fromString) {

        String filtered = fromString.replace("\"", "_").replace("*", "_");
        filtered = filtered.replace("/", "_");
        filtered = filtered.replace(":", "_");
        filtered = filtered.replace("<", "_");
        filtered = filtered.replace(">", "_");
        filtered = filtered.replace("?", "_");
        filtered = filtered.replace("\\", "_");
        filtered = filtered.replace("|", "_");
        filtered = filtered.replace("+", "_");
        filtered = filtered.replace(",", "_");
        filtered = filtered.replace(".", "_");
        filtered = filtered.replace(";", "_");
        filtered = filtered.replace("=", "_");
        filtered = filtered.replace("[", "_");
        filtered = filtered.replace("]", "_");

        return filtered;
    }

    public static File getOutputFile() {

        File dir = Environment.getExternalStorageDirectory();

        String appName = getPathable(Cavagrande.getContext().getString(R.string.app_name));

        // Targets a per-app folder under the DCIM directory of external storage, named from the
        // app name after getPathable.
        File appDir = new File(dir.getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM + "/" + appName + "/");

        // mkdir creates only the last folder, so when it cannot be created the file goes in the
        // external storage root instead.
        appDir.mkdir();

        File photoFile = appDir;
        if (!photoFile.exists()) photoFile = dir;

        // A millisecond timestamp in the name keeps calls made at different times from sharing a
        // file name.
        photoFile = new File(photoFile, "share_" + System.currentTimeMillis() + ".jpg");
        return photoFile;
    }

    /**
     * Callback for the choice made in the share dialog; fileNeeded is a no-op by default and is
     * called before prepareForOther when an output file was requested.
     */
    abstract public static class ShareFileHandler {
        abstract public void prepareForFacebook(File fileShare);

        abstract public void prepareForTwitter(File fileShare);

        abstract public void prepareForOther(File fileShare);

        public void fileNeeded(File fileShare) {
        }
    }

    public static AlertDialog createSharer(final ShareFileHandler handle) {
        return createSharer(handle, false);
    }

    public static AlertDialog createSharer(final ShareFileHandler handle, final boolean needFile) {

        final Context cont = Cavagrande.getContext();

        String[] itms = {cont.getString(R.string.share_facebook), cont.getString(R.string.share_twitter), cont.getString(R.string.share_other)};
        AlertDialog.Builder share = new AlertDialog.Builder(Cavagrande.getContext());
        share.setTitle(cont.getString(R.string.share_title));
        DialogInterface.OnClickListener menuShare = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selected) {

                // Indexes follow the itms order. Facebook and Twitter always receive a null file;
                // only the third option can receive one.
                if (selected == 0) {

                    handle.prepareForFacebook(null);

                } else if (selected == 1) {

                    handle.prepareForTwitter(null);

                } else {
                    File fileShare = null;

                    // Without needFile, prepareForOther is called with null and fileNeeded is not
                    // called.
                    if (needFile) {
                        fileShare = getOutputFile();
                        handle.fileNeeded(fileShare);
                    }

                    handle.prepareForOther(fileShare);
                }
            }
        };
        // The dialog and its adapter are built on the context returned by Cavagrande.getContext(),
        // so that context must be able to host a dialog when show is called.
        ArrayAdapter<String> adpShare = new ArrayAdapter<String>(Cavagrande.getContext(), android.R.layout.select_dialog_item, itms);

        share.setAdapter(adpShare, menuShare);

        return share.create();
    }

    public static void openFacebookSharer(String url) {
        // Uses the app name as the default description.
        openFacebookSharer(url, Cavagrande.getContext().getString(R.string.app_name));
    }

    public static void openFacebookSharer(String url, String description) {
        openFacebookSharer(url, description, "");
    }

    public static void openFacebookSharer(String url, String description, String imageUrl) {

        // Nothing happens unless the shared context is an Activity, because the share dialog needs
        // one to show on.
        if (Cavagrande.getContext() instanceof Activity) {

            FacebookSdk.sdkInitialize(Cavagrande.getContext());
            ShareLinkContent.Builder content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setContentDescription(description);

            // A null or empty image URL leaves the link preview without an explicit image.
            if (imageUrl != null && !imageUrl.equals("")) {
                content.setImageUrl(Uri.parse(imageUrl));
            }

            ShareDialog.show(((Activity) Cavagrande.getContext()), content.build());
        }
    }

    public static void openTwitterSharer(String url, String message, String accountName) {

        if (Cavagrande.getContext() instanceof Activity) {

            // The url, message and account are each encoded as a query value.
            String tweetUrl = "https://twitter.com/intent/tweet?url=" + Uri.encode(url) + "&text=" + Uri.encode(message) + "&via=" + Uri.encode(accountName);
            Uri uri = Uri.parse(tweetUrl);
            Cavagrande.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));

        }
    }
}
