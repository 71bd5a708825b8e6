/*
 * Static Android helpers for unwrapping a Context to its Activity, handing out view IDs from a
 * shared atomic counter, hashing text and the app's signing certificates, converting between dp
 * and pixels, measuring the screen, formatting elapsed time and reading raw resources. Several
 * one-argument overloads (convertDpToPixel(float), getScreenWidth, getScreenHeight and the like)
 * take their Context from Cavagrande.getContext(), so that must return a usable context before
 * they run. The only state the methods share is the ID counter; everything else is computed per
 * call.
 */
package com.brirenex.cavagrande.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.brirenex.cavagrande.Cavagrande;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    /**
     * Walks down the ContextWrapper.getBaseContext() chain recursively until it meets an Activity.
     * It returns null for null input, or when the chain ends in a context that is neither an
     * Activity nor a wrapper.
     */
    public static Activity getActivityContext(Context context){
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivityContext(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    private TextView getActionBarTitleView() {
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        return (TextView) ((AppCompatActivity)Cavagrande.getContext()).findViewById(id);
    }

    /**
     * Next ID to hand out, starting at 1; every caller of generateViewId shares it, which is why
     * it is atomic.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);


    /**
     * Returns the current counter value and advances it with compare-and-set, retrying the loop if
     * another thread moved it first, so concurrent callers never receive the same value in one
     * cycle. Values stay in 1..0x00FFFFFF: when result is 0x00FFFFFF the stored next value wraps
     * to 1. Keeping the top byte zero keeps these IDs apart from aapt resource IDs, whose high
     * byte is non-zero.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Hashes the string's bytes, encoded in the platform default charset, with MD5 and returns 32
     * lowercase hex characters. It returns "" if MD5 is unavailable and throws on null text.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(text.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Integer.toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to
                // "0a" to keep exactly two characters per byte.
                while (h.length() < 2)
                    h = "0" + h;
                stringBuffer.append(h);
            }
            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Sums all lengths first, then copies each array in turn at a running offset; for example
     * {a,b} and {c} give {a,b,c}. The element class is taken from the varargs array's class (T[][]
     * to T), which is the static type at the call site. With no arguments the result is a
     * zero-length array, and a null element array throws.
     */
    public static <T> T[] arrayConcat(T[]... arrays) {
        int totalLength = 0;
        for (T[] array : arrays) {
            totalLength += array.length;
        }
        T[] result = (T[]) Array.newInstance(arrays.getClass().getComponentType().getComponentType(), totalLength);
        int offset = 0;
        for (T[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Uses -1, which keeps AutoTransition's default duration.
     */
    public static void animate(View v){
        animate(v, -1);
    }

    /**
     * Starts a delayed AutoTransition on v, so the layout changes made next inside it are
     * animated. v must be a ViewGroup because it is cast to one; null is ignored, and below KitKat
     * nothing happens. duration is in milliseconds.
     */
    public static void animate(View v, int duration){
        if(v == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Transition transition = new AutoTransition();
            if(duration != -1) transition.setDuration(duration);
            TransitionManager.beginDelayedTransition((ViewGroup) v, transition);
        }
    }

    /**
     * t is in epoch milliseconds, and the result is in whole truncated units: under 60 minutes
     * gives minutes ("45m"), under 1440 gives hours (90 minutes gives "1h"), and otherwise days
     * with a "g" suffix (3000 minutes gives 3000/60/24 = "2g").
     */
    public static String timeAgo(long t, boolean full){
        long diff = (System.currentTimeMillis() - t);

        long diffMinutes = diff / 1000 / 60;

        // A future t makes the minutes negative. With full false they are clamped to "0m"; with
        // full true they fall into the minutes branch, for example "-5m".
        if (diffMinutes < 0 && !full) {
            diffMinutes = 0;
        }

        if (diffMinutes < 60) {
            return diffMinutes+"m";
        } else if (diffMinutes >= 60 && diffMinutes < 1440) {
            return (diffMinutes / 60) + "h";
        } else {
            return (diffMinutes / 60 / 24) + "g";
        }
    }

    /**
     * Passes full = true, so future timestamps come out as negative minutes.
     */
    public static String timeAgo(long t){
        return timeAgo(t, true);
    }

    /**
     * For each signing certificate of this package, logs its SHA digest twice: once as Base64 and
     * once as hex with a colon after every byte, including the last. Any failure is logged at
     * error level rather than thrown.
     */
    public static void LogKeyStoreHash(Context context) {

        try {

            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {

                MessageDigest md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());
                byte[] digest = md.digest();

                String hash_key = new String(Base64.encode(digest, 0));

                // Pads single hex digits as md5 does; for example, digest bytes 0x0A and 0xFF give
                // "0a:ff:".
                String hex = ""; for (int i=0; i<digest.length; i++) { String appendString = Integer.toHexString(0xFF & digest[i]); if(appendString.length()==1) hex  += "0"+appendString + ":"; else hex  += appendString + ":"; }



                Log.e("hash key base64", hash_key);
                Log.e("hash key hex", hex);

            }



        } catch (PackageManager.NameNotFoundException e) {

            Log.e("name not found", e.toString());

        } catch (NoSuchAlgorithmException e) {

            Log.e("no such an algorithm", e.toString());

        } catch (Exception e) {

            Log.e("exception", e.toString());

        }

    }

    /**
     * The cast truncates toward zero, so 1.5 px becomes 1.
     */
    public static int convertDpToPixel(float dp) {
        return (int)convertDpToPixel(dp, Cavagrande.getContext());
    }

    public static int convertPixelsToDp(float pixels) {
        return (int)convertPixelsToDp(pixels, Cavagrande.getContext());
    }

    public static float dpToPixelFloat(float dp) {
        return convertDpToPixel(dp, Cavagrande.getContext());
    }

    public static float pixelToDpFloat(float pixels) {
        return convertPixelsToDp(pixels, Cavagrande.getContext());
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp
     *            A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device density
     */
    @Deprecated
    public static float convertDpToPixel(float dp, Context context){
        // Scales by densityDpi / 160, the baseline density; at 480 dpi, 10 dp gives 30 px.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param px
     *            A value in px (pixels) unit. Which we need to convert into dp
     * @param context
     *            Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    @Deprecated
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Width in pixels of the default display. Versions before HONEYCOMB_MR2 use the older
     * getWidth, and only x is filled, since that is all that is returned.
     */
    public static int getScreenWidth(){
        WindowManager wm = (WindowManager) Cavagrande.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
        }
        return size.x;
    }

    /**
     * Same as getScreenWidth but fills and returns only y.
     */
    public static int getScreenHeight(){
        WindowManager wm = (WindowManager) Cavagrande.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
        } else {
            size.y = display.getHeight();
        }
        return size.y;
    }

    @Deprecated
    public static JSONArray getJSONArray(int id, Context context) {
        return J.getJSONArray(id, context);
    }

    @Deprecated
    public static JSONObject getJSONObject(int id, Context context) {
        return J.getJSONObject(id, context);
    }

    /**
     * Decodes the raw resource as UTF-8 in 1024-character chunks into one string. Any exception,
     * such as an unknown id, makes it return null. The stream is closed in finally, even when
     * reading fails.
     */
    public static String getRawString(int id, Context context) {
        try {
            InputStream inputStream = context.getResources().openRawResource(id);

            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                inputStream.close();
            }
            return writer.toString();
        } catch (Exception e){}
        return null;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. When the model already begins with the manufacturer, only
        // the model is returned, so the name isn't repeated. Otherwise the two are joined with a
        // space, and only the manufacturer part goes through CopyUtils.capitalizeFirst.
        if (model.startsWith(manufacturer)) {
            return CopyUtils.capitalizeFirst(model);
        } else {
            return CopyUtils.capitalizeFirst(manufacturer) + " " + model;
        }
    }

}
