package com.brirenex.fuudly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.PhotoChooserActivity;
import com.brirenex.fuudly.objects.MainMenuObjects;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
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
     * Answers the photo chooser that the given screen just started (PhotoChooserActivity): the
     * device holds the one image file given, the user picks it, and the screen gets the result.
     */
    public static void choosePhoto(Activity from, File image) {
        Intent asked = shadowOf(from).getNextStartedActivity();
        RoboCursor media = new RoboCursor();
        media.setColumnNames(Arrays.asList(MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media._ID));
        media.setResults(new Object[][]{{image.getName(), image.getAbsolutePath(), 1, 1L}});
        shadowOf(from.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media);
        shadowOf(from.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chooser = open(PhotoChooserActivity.class, asked);
        GridView grid = (GridView) chooser.findViewById(R.id.gridView);
        assertTrue(waitFor(() -> grid.getAdapter() != null && grid.getCount() == 1));
        grid.performItemClick(null, 0, 0);
        shadowOf(from).receiveResult(asked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    /** A small JPEG file, as a camera makes. */
    public static File jpeg(String name) throws IOException {
        File f = File.createTempFile(name, ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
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
