/*
 * Sets up app-wide services once per process start: attribution tracking, the Facebook event
 * logger, demo-mode flags read from resources, the Cavagrande library, the shared image loader,
 * and, for a logged-in user, preloading of user data through API. The application context and the
 * Facebook logger are kept in static fields, so getContext and trackFB only work after onCreate
 * has run. isRunning reports whether runningInstances is positive, and Push uses it to choose
 * between posting a status-bar notification and updating in-app state.
 */
package com.brirenex.fuudly;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.brirenex.cavagrande.Cavagrande;
import com.brirenex.fuudly.objects.MainMenuObjects;

public class Base extends Application {

    /**
     * Assigned in onCreate; trackFB checks it for null rather than assuming setup is done.
     */
    public static AppEventsLogger fbLogger;

    /**
     * Application context saved in onCreate and handed out by getContext; it stays null until
     * onCreate runs.
     */
    private static Context baseContext;

    /**
     * Read only through isRunning, where any value above zero counts as running.
     */
    public static int runningInstances = 0;
    public static boolean noCache = false;

    public static boolean isRunning(){
        return runningInstances > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");

        // Must be assigned before the SDK call below, which reads it through getContext(), and
        // before the resource reads that use it.
        baseContext = getApplicationContext();

        MainMenuObjects.init();

        FacebookSdk.sdkInitialize(getContext());
        fbLogger = AppEventsLogger.newLogger(this);
        AppEventsLogger.activateApp(this);

        getApplicationContext().setTheme(R.style.AppTheme);
        // Demo-mode switches come from boolean resources, so the build's resources decide them
        // rather than code.
        API.DEMO_MODE_OBJECT = baseContext.getResources().getBoolean(R.bool.useDemoAPIObjectMode);
        API.DEMO_MODE_JSON = baseContext.getResources().getBoolean(R.bool.useDemoAPIJSONMode);

        Cavagrande.init(baseContext, false);

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory;
        // images fade in over 200 ms and are cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)  // default
                .delayBeforeLoading(10)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(200, true, true, false))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        // With LIFO, the most recently requested image is loaded first, using 5 worker threads at
        // one step below normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(5)
                .threadPriority(Thread.NORM_PRIORITY - 1)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // Must run before any ImageLoader use, such as the large-icon load in
        // Push.createNotification.
        ImageLoader.getInstance().init(config);

        // preload user scope
        if(API.isLogged() && API.getUserInfo() == null)
            API.updateUserInfo();
        // User info is fetched only when none is held yet, while following and favourites are
        // refreshed on every start for a logged-in user.
        if(API.isLogged()) {
            API.updateFollowing();
            API.updateFavourites();
        }
    }

    public static void trackFB(String s) {
        trackFB(s, null, null);
    }

    /**
     * A non-null sum logs a valued event; otherwise a plain event is logged with the optional
     * bundle, which trackFB(s) passes as null. Without a logger, the call writes an error log
     * instead of throwing.
     */
    public static void trackFB(String s, Double sum, Bundle bundle) {
        if(sum != null) {
            if(fbLogger != null) {
                fbLogger.logEvent(s, sum, bundle);
            }
        }else{
            if(fbLogger != null) {
                fbLogger.logEvent(s, bundle);
            }
        }
        if(fbLogger == null) {
            Log.e("Base:", "Called track() but fbLogger was not initialized");
        }
    }

    public static Context getContext() {
        return baseContext;
    }

    public static boolean dev;
    public static boolean loc;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so classes in secondary dex files can already be
        // loaded when onCreate starts.
        MultiDex.install(this);
    }
}
