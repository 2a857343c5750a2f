package com.renvaren.dmdplayground.hub.trips;

import android.content.Context;
import android.os.Handler;

import com.renvaren.dmdplayground.DMDApplication;
import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.GpxDetailView;

/**
 * Photo callback: reads the received photo's info and optionally saves it to the gallery on a
 * background thread, then hands the result back to the tracker through the handler.
 */
public class PhotoUploadCallback implements GpxDetailView.PhotoCallback {
   public final TripTracker tracker;
   public final boolean saveToGallery;
   public final Handler handler;
   public final String key;

   public PhotoUploadCallback(TripTracker tracker, boolean saveToGallery, Handler handler, String key) {
      this.tracker = tracker;
      this.saveToGallery = saveToGallery;
      this.handler = handler;
      this.key = key;
   }

   @Override
   public void onPhotoReceived(GpxDetailView.Photo photo) {
      // Missing or empty photo data shows an error message and never starts the worker thread.
      if (photo == null || photo.data == null || photo.data.length == 0) {
         DMDApplication.showMessage(TripTracker.getContext(this.tracker).getString(ResourceIds2.photoErrorTitle), TripTracker.getContext(this.tracker).getString(ResourceIds2.photoErrorMessage));
         return;
      }
      // Active state and application context are captured now, at receipt, not when the thread
      // finishes.
      boolean active = TripTracker.isActive(this.tracker);
      Context appContext = TripTracker.getContext(this.tracker).getApplicationContext();
      (new Thread(() -> {
         TripPhotos.PhotoInfo info = TripPhotos.readPhotoInfo(photo.data);
         // Saving to the gallery uses timestamp 0 when the photo info could not be read.
         boolean savedToGallery = this.saveToGallery && TripPhotos.saveBytesToGallery(appContext, photo.data, info != null ? info.timeMs : 0);
         // The result goes back through the handler, so onPhotoRead runs on the handler's
         // thread.
         this.handler.post(() -> TripTracker.onPhotoRead(this.tracker, info, active, this.key, savedToGallery));
      }, "trip-photo")).start();
   }

   @Override
   public void onPhotoCancelled() {
   }
}
