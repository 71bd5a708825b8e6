/*
 * Builds AppsFlyerLib$3 on the shared AppsFlyerLib instance with a map holding media_source, and
 * assigns to the static AppsFlyerLib.ˏॱ an anonymous conversion listener that copies whatever it
 * receives into heard. Each test calls one method of the callback, then checks the
 * deeplinkAttribution JSON stored in the appsflyer-data preferences and what the listener heard.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** AppsFlyerLib$3 merges attribution, saves it and reports to the conversion listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AttributionCallbackTest {
    /**
     * A mutable copy, because the checks read this same map back after the call.
     */
    private final Map<String, String> attribution = new HashMap<>(Collections.singletonMap("media_source", "fb"));
    private final Map<String, Object> heard = new HashMap<>();
    private AppsFlyerLib$3 callback;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("appsflyer-data", 0);
        callback = new AppsFlyerLib$3(AppsFlyerLib.getInstance(), attribution, new WeakReference<>(app));
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                // Copied so that later changes to the passed map do not alter what was heard.
                heard.put("open", new HashMap<>(data));
            }

            @Override
            public void onAttributionFailure(String error) {
                heard.put("failure", error);
            }
        };
    }

    @After
    public void tearDown() {
        // The field is static, so it is cleared to keep this listener out of other tests.
        AppsFlyerLib.ˏॱ = null;
    }

    @Test
    public void resultIsMergedSavedAndReported() throws Exception {
        callback.ˋ(Collections.singletonMap("campaign", "estate"));
        // Copied after the call, so these checks read the map the callback was built with, not the
        // argument.
        Map<String, String> merged = new HashMap<>(attribution);
        assertEquals("estate", merged.get("campaign"));
        assertEquals("fb", merged.get("media_source"));
        JSONObject saved = new JSONObject(prefs.getString("deeplinkAttribution", null));
        assertEquals("estate", saved.getString("campaign"));
        assertEquals("fb", saved.getString("media_source"));
        assertEquals(merged, heard.get("open"));
    }

    @Test
    public void failureSavesAndReachesTheListenerOnlyWhenThereIsOne() throws Exception {
        callback.ˊ("timeout");
        assertEquals("timeout", heard.get("failure"));
        assertEquals("fb", new JSONObject(prefs.getString("deeplinkAttribution", null)).getString("media_source"));

        // commit writes synchronously, so the contains check below sees the cleared preferences.
        prefs.edit().clear().commit();
        AppsFlyerLib.ˏॱ = null;
        callback.ˊ("again");
        assertFalse(prefs.contains("deeplinkAttribution"));
    }
}
