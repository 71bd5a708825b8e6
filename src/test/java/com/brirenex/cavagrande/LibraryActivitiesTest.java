/*
 * Starts each library screen the way app code does, through ImageUtils, ShareUtils,
 * PhotoChooserActivity or a Robolectric activity build, then drives it through shadows. Dialog
 * buttons are clicked on the latest AlertDialog, and the main looper is idled so posted work runs
 * before the checks. Images are served by TestServer or written as PNG files, and the
 * picked-content test feeds a content Uri through the shadow content resolver. Native graphics
 * mode lets bitmaps really be encoded and decoded.
 */
package com.brirenex.cavagrande;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brirenex.cavagrande.objects.PhotoVideoObject;
import com.brirenex.cavagrande.utils.ImageUtils;
import com.brirenex.cavagrande.utils.PhotoChooserActivity;
import com.brirenex.cavagrande.utils.ShareUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;

/** The library's own screens and the share chooser, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryActivitiesTest {
    final Application app = RuntimeEnvironment.getApplication();

    {
        // JUnit builds a new instance for each test, so this runs before every test.
        Cavagrande.init(app);
    }

    @Test
    public void imageViewerShowsTheTappedImage() throws Exception {
        // The image loader singleton must be set up before the viewer asks it for images.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        try (TestServer server = new TestServer()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // Only /b.png is served; /a.png gets the server's 404, and index 1 below selects
            // b.png.
            server.files.put("/b.png", png.toByteArray());
            ImageUtils.openImageViewer(app, new String[]{server.base() + "/a.png", server.base() + "/b.png"}, 1, new View(app));
            Intent started = shadowOf(app).getNextStartedActivity();
            // The viewer is started from the application context, so the intent needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

            final ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, started).setup().get();
            assertEquals(2, viewer.mViewPager.getAdapter().getCount());
            assertEquals(1, viewer.mViewPager.getCurrentItem());
            // Images load in the background, so the pages are polled until one ImageView has a
            // drawable.
            TestServer.await(() -> {
                for (int i = 0; i < viewer.mViewPager.getChildCount(); i++)
                    if (((ImageView) viewer.mViewPager.getChildAt(i)).getDrawable() != null)
                        return true;
                return false;
            });
        }
    }

    @Test
    public void updateOpensTheStoreOrDownloadsTheApk() {
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.needUpdate), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(update).getNextStartedActivity().getDataString());

        // With a url extra, the positive button is expected to download the file instead of
        // opening the store, with the request's destination equal to UpdateActivity.file.
        Intent withUrl = new Intent(app, UpdateActivity.class).putExtra("url", "https://example.invalid/app.apk");
        Robolectric.buildActivity(UpdateActivity.class, withUrl).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(UpdateActivity.downloadId);
        assertEquals(UpdateActivity.file, shadowOf(request).getDestination());
        assertTrue(UpdateActivity.file.getPath().endsWith(".apk"));
    }

    @Test
    public void updateWithoutAStoreAppFinishes() {
        // With this set, starting an activity that nothing resolves throws, as on a device with no
        // store app, and the activity is expected to finish.
        shadowOf(app).checkActivities(true);
        Activity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.isFinishing());
    }

    @Test
    public void shareOpensTheChooser() {
        ShareUtils.shareBtn("Ricetta", "Guarda questa ricetta");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Guarda questa ricetta", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void twitterShareKeepsTheWholeMessage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The started intent is then read from this activity's shadow rather than the
        // application's.
        Cavagrande.init(activity);
        ShareUtils.openTwitterSharer("https://fuudly.it/r?id=1&t=2", "Pasta & ceci #ricetta +1", "fuudly");
        Uri tweet = shadowOf(activity).getNextStartedActivity().getData();
        // Reading the parameters back unchanged shows that &, # and + were encoded in the tweet
        // Uri.
        assertEquals("https://fuudly.it/r?id=1&t=2", tweet.getQueryParameter("url"));
        assertEquals("Pasta & ceci #ricetta +1", tweet.getQueryParameter("text"));
    }

    @Test
    public void pickedContentIsCopiedWholeSerializedAndScaledToTheBudget() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 2500 by 2000 pixels is 5,000,000 in all; the expected scaled area below, 1,250,000, is a
        // quarter of that, as if both sides were halved.
        Bitmap.createBitmap(2500, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // a provider's stream hands its bytes over in parts, as a pipe does
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 100), new ByteArrayInputStream(bytes, 100, bytes.length - 100)));
        PhotoVideoObject photo = new PhotoVideoObject();
        photo.setUri(picked);
        // Size and file contents must match the whole PNG, so the copy has to keep reading past
        // the first 100-byte part.
        assertEquals(bytes.length, photo.getSize());
        assertArrayEquals(bytes, Files.readAllBytes(photo.getFile().toPath()));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // A round trip through Java serialization; afterwards only the Uri is checked.
        new ObjectOutputStream(saved).writeObject(photo);
        Object back = new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())).readObject();
        assertEquals(picked, ((PhotoVideoObject) back).getUri());

        PhotoVideoObject.Size size = photo.getScaledSizes();
        assertEquals(1250 * 1000, size.width * size.height);
    }

    @Test
    public void photoChooserReturnsThePickedImage() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoChooserActivity.startActivity(caller, 7, false);
        ShadowActivity.IntentForResult open = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, open.requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PhotoChooserActivity chooser = Robolectric.buildActivity(PhotoChooserActivity.class, open.intent).setup().get();
        // The second dialog item is expected to open a content picker with ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        File image = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.fromFile(image);
        // Delivers the picked file as the result of the picker the chooser started; the chooser is
        // expected to finish with RESULT_OK and expose the Uri through the static
        // getPhotoVideoObject.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertTrue(chooser.isFinishing());
        assertEquals(picked, PhotoChooserActivity.getPhotoVideoObject().getUri());
    }
}
