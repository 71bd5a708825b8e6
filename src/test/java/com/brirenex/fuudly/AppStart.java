/*
 * Boots Backend on a free port, points API.BASE_URL at it and launches MainActivity. The test
 * checks that MainActivity forwards to LoginActivity and finishes. It then builds the login screen
 * from that intent, prints the visible texts gathered by texts and asserts the login labels.
 * Finally it draws the window's decor view into target/start.png. The backend is stopped in
 * finally so the port is released even when an assertion fails.
 */
package com.brirenex.fuudly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirenex.fuudly.activitys.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

/**
 * The app's start (README "Start"): the stand-in backend on a free port, the app
 * launched from its manifest (Base, then the launcher MainActivity, which hands over to the login
 * screen while nobody is logged in). Prints what the first screen shows and saves it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 lets the backend pick a free port, read back through url().
        Backend backend = Backend.start(0);
        try {
            // Set before any activity starts, so requests go to this backend.
            API.BASE_URL = backend.url();
            assertTrue(RuntimeEnvironment.getApplication() instanceof Base);
            assertFalse(API.isLogged());

            // create() alone suffices, since the hand-over to login happens during creation.
            Activity main = Robolectric.buildActivity(MainActivity.class).create().get();
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(main.isFinishing());

            // Built from the captured intent, then the looper is idled so posted layout work runs
            // before the screen is read.
            Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            View screen = login.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            texts(screen, texts);
            System.out.println("Backend: " + backend.url() + "\nFirst screen (" + login.getClass().getSimpleName() + "):");
            for (String t : texts)
                System.out.println("  " + t);
            // "[E-mail]" is a bracketed hint, so that field must be shown empty.
            assertTrue(texts.contains("Accedi") && texts.contains("Registrati") && texts.contains("[E-mail]"));

            // Sized from the decor view's laid-out size; createBitmap rejects a zero width or
            // height.
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shot));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /**
     * The shown texts in screen order; an empty field gives its hint in brackets.
     */
    private static void texts(View v, List<String> out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown())
            return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // A non-empty text wins; otherwise a hint is added in brackets. Children are visited
            // depth-first in child order.
            if (t.length() > 0)
                out.add(t.getText().toString());
            else if (t.getHint() != null)
                out.add("[" + t.getHint() + "]");
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
