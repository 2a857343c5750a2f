/*
 * Saves a photo received from the GPX detail view into the ride photo outbox. The photo is tagged
 * with the time it arrived and with the last location, if that fix passes the usable-fix filter.
 * The outbox reports the result, which is shown as a saved or failed toast.
 */
package com.renvaren.dmdplayground;

import android.location.Location;

import com.renvaren.dmdplayground.hub.GpxDetailView;
import com.renvaren.dmdplayground.hub.ridephotos.LocationFilter;
import com.renvaren.dmdplayground.hub.ridephotos.RidePhotoOutbox;

public class LocationSnapshotCallback implements GpxDetailView.PhotoCallback
{
    public final MapScreen screen;
    public LocationSnapshotCallback(MapScreen screen) { this.screen = screen; }

    @Override
    public void onPhotoReceived(GpxDetailView.Photo photo)
    {
        // The timestamp is taken when the photo arrives, not from the location fix.
        final long photoTs = System.currentTimeMillis();
        Location loc = MapScreen.getLocationSource(screen) != null
                ? MapScreen.getLocationSource(screen).getLastLocation() : null;
        double lat;
        double lng;
        // A missing location source, a null fix, or a fix that isUsableFix rejects given its
        // accuracy and age stores NaN coordinates instead.
        if (loc != null && LocationFilter.isUsableFix(
                loc.getLatitude(), loc.getLongitude(),
                loc.hasAccuracy(), loc.getAccuracy(),
                RidePhotoOutbox.ageMillis(loc))) {
            lat = loc.getLatitude(); lng = loc.getLongitude();
        } else { lat = Double.NaN; lng = Double.NaN; }
        RidePhotoOutbox.getInstance(MapScreen.getContext(screen))
                .addPhoto(photo.data, photoTs, lat, lng, ok ->
                        DMDApplication.showToast(MapScreen.getContext(screen).getString(ok ? ResourceIds2.photoSaved : ResourceIds2.photoFailed)));
    }

    @Override
    public void onPhotoCancelled() { }
}
