// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the push token is made on
// the device the first time it is asked for, kept in SharedPreferences, and announced to the
// app's FirebaseInstanceIdService.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid";
    private static final String TOKEN = "token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        Context context = application();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(TOKEN, null);
        if (token == null) {
            String id = UUID.randomUUID().toString().replace("-", "");
            token = id.substring(0, 11) + ":" + id + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(TOKEN, token).apply();
            context.startService(new Intent(FirebaseInstanceIdService.ACTION).setPackage(context.getPackageName()));
        }
        return token;
    }

    /** The running application, as the real library gets it from its start-up provider. */
    private static Context application() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            context = null;
        }
        if (context == null)
            throw new IllegalStateException("No application is running");
        return context;
    }
}
