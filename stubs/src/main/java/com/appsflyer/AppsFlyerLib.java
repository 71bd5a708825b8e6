// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerLib (an attribution/ad service that
// can't be had here): startTracking only keeps the key, nothing is sent. It also holds the
// members the project's AppsFlyerLib$3 calls: the conversion listener ˏॱ, access$5400 (keep an
// attribution value on the device) and access$5700 (pass the merged attribution to the listener).
// It must have no anonymous classes: javac would name the third one AppsFlyerLib$3 as well.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    static final String PREFS = "appsflyer-data";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    static AppsFlyerConversionListener ˏॱ;

    private String devKey;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        this.devKey = devKey;
    }

    static void access$5400(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    static void access$5700(Map<String, String> attribution) {
        if (ˏॱ != null)
            ˏॱ.onAppOpenAttribution(attribution);
    }
}
