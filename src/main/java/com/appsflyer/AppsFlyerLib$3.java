/*
 * Merges a result map into the captured attribution map, saves that map as JSON under
 * "deeplinkAttribution" while the Context is still reachable, and then passes it to
 * AppsFlyerLib.access$5700. On the error path it saves the unmerged map and forwards the error,
 * but only when AppsFlyerLib.ˏॱ is set.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$3 implements t.d {
   private Map attributionData;
   private AppsFlyerLib appsFlyerLib;
   private WeakReference contextReference;

   AppsFlyerLib$3(AppsFlyerLib appsFlyerLib, Map attributionData, WeakReference contextReference) {
      this.appsFlyerLib = appsFlyerLib;
      this.attributionData = attributionData;
      this.contextReference = contextReference;
   }

   @Override
   public final void ˋ(Map<String, String> result) {
      Iterator<String> iterator = result.keySet().iterator();

      while(iterator.hasNext()) {
         String key = iterator.next();
         this.attributionData.put(key, result.get(key));
      }

      // Saves the map only after the merge, so the stored JSON includes the new keys.
      this.saveDeepLinkAttribution(this.attributionData);
      AppsFlyerLib.access$5700(this.attributionData);
   }

   @Override
   public final void ˊ(String error) {
      if(AppsFlyerLib.ˏॱ != null) {
         this.saveDeepLinkAttribution(this.attributionData);
         AppsFlyerLib.ˏॱ.onAttributionFailure(error);
      }

   }

   private void saveDeepLinkAttribution(Map data) {
      // The WeakReference may have been cleared by then, and if so nothing is saved.
      if(this.contextReference.get() != null) {
         JSONObject json = new JSONObject(data);
         AppsFlyerLib.access$5400((Context)this.contextReference.get(), "deeplinkAttribution", json.toString());
      }

   }
}
