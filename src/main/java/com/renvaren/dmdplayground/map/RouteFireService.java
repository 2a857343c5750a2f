package com.renvaren.dmdplayground.map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires detected along a route. Holds the detection that the route alert markers
 * (GpxMapLayerManager.updateRouteAlertMarkers) and the saved route alerts (RouteAlertsManager) carry.
 */
public class RouteFireService {

    /** Told once, on the main thread, with the fires near the route or why there are none. */
    public interface RouteFireCallback {
        void onFiresReady(java.util.List<FireDetection> fires);
        void onError(String message);
    }

    private final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Fires near the route. No file of the program names the service of point detections, so the
     * call ends in onError and the route alerts go on with the weather alone (the fire part is then
     * not cached as "no fires").
     */
    public void fetchRouteFires(java.util.List<com.renvaren.dmdplayground.map.gpx.GpxPoint> points, RouteFireCallback callback) {
        mainHandler.post(() -> callback.onError("No fire detection source"));
    }

    /** One fire detection near the route. */
    public static class FireDetection {
        public final double lat;
        public final double lon;

        public FireDetection(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("lat", lat);
            o.put("lon", lon);
            return o;
        }

        public static FireDetection fromJson(JSONObject o) {
            return new FireDetection(o.optDouble("lat", 0), o.optDouble("lon", 0));
        }
    }
}
