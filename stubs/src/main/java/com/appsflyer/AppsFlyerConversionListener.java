// Stand-in for the AppsFlyer SDK's com.appsflyer.AppsFlyerConversionListener: hears the
// attribution of an app open, or why it failed.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
