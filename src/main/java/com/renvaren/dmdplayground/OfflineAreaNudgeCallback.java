/*
 * Keeps a region's id, name, code and item list from when the area lookup was set up, so that a
 * single chosen entry can be handed back to the manager together with that region context.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.offline.MapAreaResolver;
import com.renvaren.dmdplayground.map.offline.MapServerEntry;

import java.util.List;

// Forwards the chosen map server entry of the offline area nudge back to the manager
public final class OfflineAreaNudgeCallback implements MapAreaResolver.Callback {
   public final ModulesManager manager;
   public final int regionId;
   public final String regionName;
   public final String regionCode;
   public final List items;

   public OfflineAreaNudgeCallback(final ModulesManager manager, final int regionId, final String regionName, final String regionCode, final List items) {
       this.manager = manager;
       this.regionId = regionId;
       this.regionName = regionName;
       this.regionCode = regionCode;
       this.items = items;
   }

   @Override
   public final void onResult(final MapServerEntry chosen) {
      // The chosen entry is passed through unchanged after the stored fields, in the order the
      // constructor received them.
      this.manager.onOfflineAreaNudgeResult(this.regionId, this.regionName, this.regionCode, this.items, chosen);
   }
}
