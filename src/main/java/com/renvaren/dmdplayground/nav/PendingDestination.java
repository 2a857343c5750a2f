package com.renvaren.dmdplayground.nav;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxRoute;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-shot pending destination point, handed over until it is taken, plus a few small
 * static helpers.
 */
public final class PendingDestination {

    /** One-shot "begin navigation at this point", cleared by {@link #takePending}. */
    @Nullable public double[] pendingLatLng;
    /** The place name for the pending point. */
    @Nullable public String pendingName;

    /** Mark a GPX as a navigation track and set its optional ids. */
    public static void applyNames(@NonNull GpxFile file, @Nullable String sourceTrailName, @Nullable String sourceTrailId) {
        // The navigation flag is set even when both ids are null or empty.
        file.setNavigation(true);
        // Empty strings count as absent, so the setter is not called and any existing id stays.
        if (sourceTrailName != null && !sourceTrailName.isEmpty()) file.setHubGpxId(sourceTrailName);
        if (sourceTrailId != null && !sourceTrailId.isEmpty()) file.setSignatureTrackId(sourceTrailId);
    }

    /** Ids of the given files that are navigation tracks. */
    @NonNull public static List<String> collectPoints(@NonNull Iterable<GpxFile> files) {
        // Null entries are skipped, order follows the iteration of files, and empty input yields
        // an empty list.
        List<String> ids = new ArrayList<>();
        for (GpxFile f : files) {
            if (f != null && f.isNavigation()) ids.add(f.getId());
        }
        return ids;
    }

    @NonNull public static GpxRoute buildRoute(@NonNull String name,
                                          double startLat, double startLon,
                                          double lat, double lon,
                                          @Nullable String profile,
                                          @Nullable String id) {
        // Always exactly two points: the start first, then the destination.
        List<GpxPoint> pts = new ArrayList<>();
        pts.add(new GpxPoint(startLat, startLon));
        pts.add(new GpxPoint(lat, lon));
        GpxRoute r = new GpxRoute(name, pts, null, profile);
        r.setStartIsRiderFix(true);
        if (id != null && !id.isEmpty()) r.setDescription(id);
        return r;
    }

    // ---- pending destination handoff ----

    public void setPending(double lat, double lon, @Nullable String name, boolean clear, @NonNull NavCallback host) {
        // Clearing drops any pending point and reports the given position instead of resetting the
        // host; name is ignored on this path.
        if (clear) {
            pendingLatLng = null;
            pendingName = null;
            host.onLocationChanged(lat, lon);
            return;
        }
        // takePending hands out this same array.
        pendingLatLng = new double[]{lat, lon};
        pendingName = name;
        host.onReset();
    }

    public double[] takePending() {
        // Returns null when nothing is pending. pendingName is cleared too, so read it before
        // taking; a second call returns null until setPending stores a new point.
        if (pendingLatLng == null) return null;
        double[] p = pendingLatLng;
        pendingLatLng = null;
        pendingName = null;
        return p;
    }
}
