package com.brirenex.fuudly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.PhotoChooserActivity;
import com.brirenex.fuudly.objects.MainMenuObjects;
import com.brirenex.fuudly.objects.PhotoElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import backend.Backend;

/**
 * Shared by the job tests: a fresh stand-in backend, a seeded user logged in, screens opened the
 * way the app opens them, and waiting for answers that arrive from background threads.
 */
public final class Live {

    public static Backend backend;

    /** Starts a fresh backend on a free port, points the app at it and logs in the seeded user (null: nobody). */
    public static Backend start(String email) {
        backend = Backend.start(0);
        API.BASE_URL = backend.url();
        API.logOut();
        // Statics outlive a test, while Base.onCreate (and so MainMenuObjects.init) runs for each.
        MainMenuObjects.menuElements.clear();
        MainMenuObjects.init();
        if (email != null)
            try {
                assertTrue(API.login(email, "fuudly").dai());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        idle();
        return backend;
    }

    public static void stop() {
        if (backend != null)
            backend.stop();
        backend = null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds or 10 s pass; the looper's clock moves on with
     * the wait, so delayed tasks (Handler.postDelayed) run too.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return a;
    }

    /** Opens the screen that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null)
            return null;
        return (T) open((Class<T>) Class.forName(i.getComponent().getClassName()), i);
    }

    /**
     * The device's media store as the MediaStore provider lists it, photos and videos apart
     * (Robolectric's own fake lists every file under both).
     */
    public static class DeviceMedia extends ContentProvider {
        final List<ContentValues> photos = new ArrayList<>(), videos = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            for (ContentValues v : uri.getPathSegments().contains("video") ? videos : photos) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = v.get(projection[i]);
                c.addRow(row);
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo (a small JPEG) or a video saved on the device and listed in its media store, newest last. */
    public static File deviceMedia(String name, boolean video) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(MediaStore.AUTHORITY);
        DeviceMedia store = client != null && client.getLocalContentProvider() instanceof DeviceMedia
                ? (DeviceMedia) client.getLocalContentProvider() : new DeviceMedia();
        if (client != null)
            client.close();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        File f = new File(app.getExternalCacheDir(), name + (video ? ".mp4" : ".jpg"));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.TITLE, name);
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DATE_ADDED, store.photos.size() + store.videos.size() + 1);
        v.put(MediaStore.MediaColumns._ID, store.photos.size() + store.videos.size() + 1);
        (video ? store.videos : store.photos).add(v);
        return f;
    }

    /** A JPEG photo saved on the device (see deviceMedia). */
    public static File jpeg(String name) throws IOException {
        return deviceMedia(name, false);
    }

    /**
     * Answers the photo chooser (PhotoChooserActivity) that the given screen just started: the
     * user picks the newest photo on the device, and the screen gets the result.
     */
    public static void choosePhoto(Activity from) {
        choosePhoto(from, null);
    }

    /** As choosePhoto(from), picking this photo of the device (null: the newest). */
    public static void choosePhoto(Activity from, File photo) {
        Intent asked = shadowOf(from).getNextStartedActivity();
        shadowOf(from.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chooser = open(PhotoChooserActivity.class, asked);
        GridView grid = (GridView) chooser.findViewById(R.id.gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getCount() > 0));
        int pick = 0;
        while (photo != null && !photo.equals(((PhotoElement) grid.getItemAtPosition(pick)).file))
            pick++;
        grid.performItemClick(null, pick, 0);
        shadowOf(from).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** A Firebase message arrives with this JSON under "message", as the app's server sends it. */
    public static void push(String message) throws ClassNotFoundException {
        serve(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message", message));
    }

    /** Runs the service the manifest names for this start intent, as the system would. */
    public static void serve(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo to = app.getPackageManager().resolveService(intent.setPackage(app.getPackageName()), 0);
        assertTrue("no service for " + intent, to != null);
        Robolectric.buildService(Class.forName(to.serviceInfo.name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        idle();
    }

    /** Taps the shown view with this text, as a finger would: the first clickable view under it takes it. */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        assertTrue("no view shows " + text, v != null);
        while (!v.isClickable())
            v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * Picks the row with this text in the newest popup list that shows it (a PopupMenu, a
     * ListPopupWindow of suggestions), as a finger would; waits for it to show.
     */
    public static void choose(Activity a, String text) {
        View[] row = new View[1];
        assertTrue("no popup shows " + text, waitFor(() -> {
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
            for (int w = windows.size() - 1; w >= 0 && row[0] == null; w--) {
                row[0] = withText(windows.get(w), text);
                while (row[0] != null && !(row[0].getParent() instanceof AdapterView))
                    row[0] = row[0].getParent() instanceof View ? (View) row[0].getParent() : null;
            }
            return row[0] != null;
        }));
        AdapterView<?> list = (AdapterView<?>) row[0].getParent();
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The first shown TextView with exactly this text, or null. */
    public static TextView withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = withText(((ViewGroup) v).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }

    /** Every text the views show, one a line. */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), b);
    }
}
