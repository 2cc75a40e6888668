/*
 * Caches Play services availability codes by minimum APK version in a SparseIntArray and asks
 * GoogleApiAvailabilityLight only when the cache cannot answer. getCachedCode uses -1 to mark a
 * missing entry, and clear empties every entry so the next lookups query again.
 */
package app.core;

import android.content.Context;
import android.util.SparseIntArray;

import com.google.android.gms.common.internal.Preconditions;

public final class ApiAvailabilityCache {

   private final SparseIntArray statusCache;
   private com.google.android.gms.common.GoogleApiAvailabilityLight availability;

   public ApiAvailabilityCache(com.google.android.gms.common.GoogleApiAvailabilityLight availability) {
      this.statusCache = new SparseIntArray();
      Preconditions.checkNotNull(availability);
      this.availability = availability;
   }

   public final int getErrorCode(Context context, com.google.android.gms.common.api.Api.Client client) {
      Preconditions.checkNotNull(context);
      Preconditions.checkNotNull(client);
      int result = 0;
      // Clients that do not need Play services get 0 without the cache being read or written.
      if(!client.requiresGooglePlayServices()) {
         return 0;
      };

      int minVersion = client.getMinApkVersion();
      int cached = this.getCachedCode(context, minVersion);
      if(cached != -1) {
         return cached;
      }
      // A higher version already known to be available means this one is available too.
      int match = -1;
      // Only a strictly higher key holding code 0 counts: with {20:0} cached, minVersion 10
      // resolves to 0 without a query.
      for(int i = 0; i < this.statusCache.size(); ++i) {
         int key = this.statusCache.keyAt(i);
         if(key > minVersion && this.statusCache.get(key) == 0) {
            match = 0;
            break;
         }
      }

      if(match == -1) {
         result = this.availability.isGooglePlayServicesAvailable(context, minVersion);
      }
      // Non-zero results are cached as well, so an unavailable status stays cached until clear is
      // called.
      this.statusCache.put(minVersion, result);
      return result;
   }

   public final int getCachedCode(Context context, int minVersion) {
      return this.statusCache.get(minVersion, -1);
   }

   public final void clear() {
      this.statusCache.clear();
   }
   
}
