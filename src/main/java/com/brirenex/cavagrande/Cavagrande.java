/*
 * Holds a process-wide Context and logging flag set through init. getContext returns null until
 * init has run, and mLog stays false unless init(Context, boolean) or a direct write changes it.
 */
package com.brirenex.cavagrande;

import android.content.Context;

public class Cavagrande {

    private static Context mApplicationContext;
    public static boolean mLog = false; //must be turned "on" by apps

    public static void init(Context mApplicationContext) {
        Cavagrande.mApplicationContext = mApplicationContext;
    }

    public static void init(Context applicationContext, boolean log) {
        Cavagrande.mApplicationContext = applicationContext;
        Cavagrande.mLog = log;
    }

    public static Context getContext() {
        return mApplicationContext;
    }
}
