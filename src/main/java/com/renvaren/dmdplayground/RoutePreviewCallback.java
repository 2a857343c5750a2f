/*
 * Receives the result of a route preview request and either draws it on the map as a temporary GPX
 * file or reacts to the failure. The drawing and the avoids prompt run on the map screen's main
 * handler and are dropped when the routing profile has changed since the request. The stored start
 * and destination let the avoids prompt rerun the preview without avoids, and onDone runs in a
 * finally block on both paths.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.map.avoids.AvoidsManager;
import com.renvaren.dmdplayground.map.gpx.BRouterClient;
import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RoutePreviewCallback implements BRouterClient.RouteCallback {
    private final MapScreen owner;
    /**
     * The profile the request was made with; it is compared with the current profile on the main
     * thread before anything is drawn or asked.
     */
    private final String profileKey;
    private final double startLatitude;
    private final double startLongitude;
    private final String destination;
    private final Runnable onDone;

    public RoutePreviewCallback(MapScreen owner, String profileKey, double startLatitude,
                                 double startLongitude, String destination, Runnable onDone) {
        this.owner = owner;
        this.profileKey = profileKey;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.destination = destination;
        this.onDone = onDone;
    }

    @Override
    public void onRoute(List points, List warnings) {
        try {
            // Only the post happens on the calling thread, so the finally block runs onDone once
            // the work is queued, before the preview is built.
            owner.getMainHandler().post(() -> {
                if (!profileKey.equals(owner.getRoutingProfile())) {
                    Log.d("NAV", "Preview result discarded — profile changed (was " + profileKey + ", now " + owner.getRoutingProfile() + ")");
                    return;
                }
                owner.clearRoutePreview();

                owner.setPreviewFile(new GpxFile("Route Preview", ""));
                try {
                    // The id field is set through reflection to a fixed value; if that fails, the
                    // failure is only logged and the preview is still drawn.
                    Field field = GpxFile.class.getDeclaredField("id");
                    field.setAccessible(true);
                    field.set(owner.getPreviewFile(), "__route_preview__");
                } catch (Exception e) {
                    Log.w("NAV", "Could not set preview file ID: " + e.getMessage());
                }
                // All the points go into one segment of a single track.
                List segments = new ArrayList<>();
                segments.add(points);
                GpxTrack previewTrack = new GpxTrack("Preview", segments, "#64B5F6");
                owner.getPreviewFile().getTracks().add(previewTrack);

                owner.getPreviewFile().setVisible(true);
                owner.getPreviewFile().setTemporary(true);
                if (owner.getTrackRenderer() != null) owner.getTrackRenderer().addGpxFile(owner.getPreviewFile());

                Log.d("NAV", "Route preview shown: " + points.size() + " points");

                // Check the preview polyline against My Avoids and ask the user
                // if it crosses a block.
                if (AvoidsManager.crossesBlockedArea(owner.getContext(), points)) {
                    Log.d("NAV", "Route preview crosses a My Avoids block: asking");
                    owner.askAvoidsConflict(() -> owner.previewRouteWithoutAvoids(startLatitude, startLongitude, destination));
                }
            });
        } finally {
            onDone.run();
        }
    }

    @Override
    public void onError(String message) {
        try {
            Log.w("NAV", "Route preview failed: " + message);
            // Missing or outdated offline routing data: offer the download.
            if (message != null && (message.startsWith("OFFLINE_MAPS_MISSING:")
                    || message.startsWith("ROUTING_DATA_OUTDATED:"))) {
                owner.getMainHandler().post(() -> owner.offerOfflineMapsDownload());
                return;
            }
            // With avoids active, ask the user how to proceed
            if (AvoidsManager.hasActiveAvoids()) {
                owner.getMainHandler().post(() -> {
                    // A result for an older profile gets no prompt.
                    if (!profileKey.equals(owner.getRoutingProfile())) {
                        return;
                    }
                    owner.askAvoidsConflict(() -> owner.previewRouteWithoutAvoids(startLatitude, startLongitude, destination));
                });
            } else if (BRouterClient.isConfigurationError(message)) {
                owner.getMainHandler().post(() -> owner.showMessage(
                        owner.getContext().getString(ResourceIds2.routingErrorTitle),
                        owner.getContext().getString(ResourceIds2.routingErrorMessage),
                        12000L, null, 6));
            }
        } finally {
            onDone.run();
        }
    }
}
