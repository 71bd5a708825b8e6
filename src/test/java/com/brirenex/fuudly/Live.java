package com.brirenex.fuudly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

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
        if (email != null)
            assertTrue(API.login(email, "fuudly").dai());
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

    /** Runs the main looper until the condition holds or 10 s pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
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
