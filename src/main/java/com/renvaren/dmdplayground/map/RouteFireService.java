package com.renvaren.dmdplayground.map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires detected along a route. Holds the detection that the route alert markers
 * (GpxMapLayerManager.updateRouteAlertMarkers) and the saved route alerts (RouteAlertsManager) carry.
 */
public class RouteFireService {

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
