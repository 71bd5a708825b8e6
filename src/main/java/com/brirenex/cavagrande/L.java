package com.brirenex.cavagrande;

import android.widget.Toast;

/**
 * Logging helpers that write only when Cavagrande.mLog is on; null messages are dropped rather
 * than passed to Log or Toast.
 */
public class L {

    final static String TAG = "CavagrandeLibrary";

    /**
     * Simple Log VERBOSE messages wrapper
     *
     * @param str The message to be logged,
     */
    public static void v(String str) {
        if (Cavagrande.mLog && str != null)
            android.util.Log.v(TAG(), str);
    }

    /**
     * Simple Log DEBUG messages wrapper
     *
     * @param str The message to be logged,
     */
    public static void d(String str) {
        if (Cavagrande.mLog && str != null)
            android.util.Log.d(TAG(), str);
    }

    /**
     * Simple Log ERROR messages wrapper
     *
     * @param str The message to be logged,
     */
    public static void e(String str) {
        if (Cavagrande.mLog && str != null)
            android.util.Log.e(TAG(), str);
    }

    /**
     * Simple Log INFO messages wrapper
     *
     * @param str The message to be logged,
     */
    public static void i(String str) {
        if (Cavagrande.mLog && str != null)
            android.util.Log.i(TAG(), str);
    }

    /**
     * Toast a message
     *
     * @param str The message to be shown,
     */
    public static void t(String str) {
        // Even toasts are gated by the log flag, so they behave as debug output rather than user
        // messages.
        if (Cavagrande.mLog && str != null)
            Toast.makeText(Cavagrande.getContext(), str, Toast.LENGTH_SHORT).show();
    }

    public static String TAG() {
        return (TAG);
    }
}
