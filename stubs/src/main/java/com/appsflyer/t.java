// Stand-in for the AppsFlyer SDK's internal com.appsflyer.t, of which the project's
// AppsFlyerLib$3 implements the callback d: ˋ hands over resolved attribution data, ˊ an error.
package com.appsflyer;

import java.util.Map;

final class t {
    private t() {
    }

    interface d {
        void ˋ(Map<String, String> result);

        void ˊ(String error);
    }
}
