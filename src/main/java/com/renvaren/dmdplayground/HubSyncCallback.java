/*
 * Receives the HUB folder listing for one local GPX file and decides whether uploading it would
 * create a duplicate. Titles are compared after lowercasing and removing a trailing ".gpx". A
 * match posts the duplicate dialog on the main handler. No match, or a failed listing, posts work
 * that enqueues the file, marks it pending and processes the upload queue.
 */
package com.renvaren.dmdplayground;

import android.util.Log;
import android.widget.FrameLayout;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.HubGpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxFile;

import java.util.List;

public class HubSyncCallback implements HubApiService.FolderListCallback {
   /**
    * This is the local file being checked, and it is the file enqueued when no duplicate is found.
    */
   private final GpxFile file;
   private final FrameLayout mapRoot;
   private final MapScreen screen;
   public HubSyncCallback(MapScreen screen, GpxFile file, FrameLayout mapRoot) {
      this.file = file;
      this.mapRoot = mapRoot;
      this.screen = screen;
   }
      @Override
      public void onSuccess4(List folders,
                             List hubFiles,
                             List recentFolders,
                             Integer recentFileCount) {
         // Find a HUB file with the same title, ignoring case and a ".gpx" suffix
         String localName = file.getName2();
         HubGpxFile match = null;
         // With a null local name no comparison is made, so match stays null and the file goes
         // straight to upload.
         if (localName != null) {
            // Only a final lowercase ".gpx" is removed, so "Ride.GPX" becomes "ride" and
            // "a.gpx.gpx" becomes "a.gpx".
            String stripped = localName.toLowerCase().replaceAll("\\.gpx$", "");
            // The raw list is cast to HubGpxFile elements; items of any other type would fail with
            // ClassCastException here.
            for (HubGpxFile f : (List<HubGpxFile>) hubFiles) {
               // A hub file with a null title compares as an empty string.
               String ft = f.getTitle() != null
                       ? f.getTitle().toLowerCase().replaceAll("\\.gpx$","") : "";
               // The first matching hub file wins and the search stops there.
               if (stripped.equals(ft)) { match = f; break; }
            }
         }
         final HubGpxFile dup = match;
         final GpxFile target = file;
         if (dup != null) {
            // A duplicate opens a dialog instead of uploading, and passes the map root to that
            // dialog.
            MapScreen.getMainHandler(screen).post(() -> MapScreen.showHubDuplicateDialog(screen, target, dup, mapRoot));
         } else {
            MapScreen.getMainHandler(screen).post(() -> {
               // The steps run in order on the main thread: enqueue, mark the file pending, then
               // process the queue.
               MapScreen.getHubUploadQueue(screen).enqueue(target);
               MapScreen.markPendingHubSync(screen, target);
               android.util.Log.d("ModulesManager", "Syncing to HUB: " + target.getName2());
               MapScreen.processHubQueue(screen);
            });
         }
      }

      /**
       * The error case uses the same enqueue, mark and process sequence as the no-match case and
       * also logs the error text.
       */
      @Override public void onError(String t) {
         // Even if duplicate check fails, proceed with upload
         MapScreen.getMainHandler(screen).post(() -> {
            MapScreen.getHubUploadQueue(screen).enqueue(file);
            MapScreen.markPendingHubSync(screen, file);
            android.util.Log.w("ModulesManager", "HUB duplicate check failed, uploading anyway: " + t);
            MapScreen.processHubQueue(screen);
         });
      }
   }
