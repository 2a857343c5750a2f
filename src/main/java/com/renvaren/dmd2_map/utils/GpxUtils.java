/*
 * Helpers for drawing GPX data on the map. Two lookup tables turn a waypoint symbol name into a
 * pin drawable resource ID, one for community files and one for user files. A converter rasterises
 * any drawable to a Bitmap for use as a marker, and a colour resolver turns a track colour name
 * and an opacity into a colour int. A haversine routine gives the distance in metres between two
 * coordinates. All methods are static and keep no state, so they can be called in any order.
 */
package com.renvaren.dmd2_map.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.renvaren.gpxparser.R;

import org.oscim.backend.canvas.Color;

/**
 * A utility class for GPX display: maps waypoint symbols to drawables, converts drawables to bitmaps,
 * resolves track colours and computes distances
 */
public class GpxUtils {
    /**
     * Maps a community waypoint symbol name to a pin drawable by exact, case-sensitive string
     * match. Several synonyms share one pin; for example "Museum", "Civil" and "Famous Building /
     * Museum or Monument" all give the museum pin. Any unlisted name, including a lowercase
     * variant such as "museum", falls to the default pin. A null name throws NullPointerException,
     * because switching on a null String does so.
     */
    public static int ReturnDrawableWaypointCommunity(String icon) {
        switch (icon) {
            case "Crossing":
                return R.drawable.gpx_pin_crossing;
            case "RV Park":
                return R.drawable.gpx_pin_rv_camping;
            case "Contact, Smiley":
            case "Information":
                return R.drawable.gpx_pin_information;
            case "Museum":
            case "Building":
            case "Famous Building or Monument":
            case "Civil":
            case "Famous Building / Museum or Monument":
                return R.drawable.gpx_pin_museum;
            case "Car Repair":
                return R.drawable.gpx_pin_repair;
            case "Fishing Hot Spot Facility":
            case "Fishing Area":
                return R.drawable.gpx_pin_fishing;
            case "invisible":
                return R.drawable.gpx_pin_invisible;
            case "Police":
            case "Police Station":
                return R.drawable.gpx_pin_police;
            // Both spellings, with and without the comma, map to the red circle pin.
            case "Skull and Crossbones":
            case "Circle Red":
            case "Danger Area":
            case "Circle, Red":
                return R.drawable.gpx_pin_circle_red;
            case "Summit":
                return R.drawable.gpx_pin_summit;
            case "Shopping Center":
            case "Convenience Store":
                return R.drawable.gpx_pin_shopping;
            case "Pharmacy":
                return R.drawable.gpx_pin_pharmacy;
            // The combined "Residence/City/Town" name is only recognised in this community table.
            case "Residence/City/Town":
            case "Residence":
                return R.drawable.gpx_pin_residential;
            case "Telephone":
            case "Phone or Phone Signal":
                return R.drawable.gpx_pin_phone;
            case "Water Source":
            case "Drinking Water":
                return R.drawable.gpx_pin_waterdrink;
            case "Military":
                return R.drawable.gpx_pin_military;
            case "Natural Park or Reserve":
            case "Park":
                return R.drawable.gpx_pin_park;
            case "Cemetery":
                return R.drawable.gpx_pin_cemetary;
            case "Toll Booth":
                return R.drawable.gpx_pin_barrier;
            case "Hospital":
            case "Medical Facility":
                return R.drawable.gpx_pin_hospital;
            case "Restricted Area":
            case "Circle with X":
                return R.drawable.gpx_pin_restricted;
            // The combined name and each single end all share the checkered pin.
            case "Start or End":
            case "End":
            case "Start":
                return R.drawable.gpx_pin_checkered;
            case "ATM":
            case "Bank":
                return R.drawable.gpx_pin_bank;
            case "ATV":
                return R.drawable.gpx_pin_atv;
            // Bar has no pin of its own and reuses the coffee pin.
            case "Bar":
                return R.drawable.gpx_pin_coffee;
            case "Dam":
                return R.drawable.gpx_pin_dam;
            case "Cave":
            case "Mine":
                return R.drawable.gpx_pin_cave;
            case "Dock":
            case "Anchor":
                return R.drawable.gpx_pin_anchor;
            case "Ferry":
                return R.drawable.gpx_pin_ferry;
            case "Lodge":
            case "Lodging":
                return R.drawable.gpx_pin_lodging;
            case "Restrooms":
                return R.drawable.gpx_pin_restrooms;
            case "Restaurant":
                return R.drawable.gpx_pin_restaurant;
            case "Picnic Area":
                return R.drawable.gpx_pin_picnic_area;
            case "Flag, Green":
                return R.drawable.gpx_pin_greenflag;
            case "Flag, Red":
                return R.drawable.gpx_pin_redflag;
            case "Swimming Area":
            case "River or Lake":
                return R.drawable.gpx_pin_swim;
            case "Airport":
                return R.drawable.gpx_pin_airport;
            case "Campground":
                return R.drawable.gpx_pin_camping;
            case "Parking":
                return R.drawable.gpx_pin_parking;
            case "Scenic Area":
                return R.drawable.gpx_pin_scenic;
            case "Flag, Blue":
                return R.drawable.gpx_pin_blueflag;
            case "Amusement Park":
                return R.drawable.gpx_pin_amusement_park;
            case "Gas Station":
                return R.drawable.gpx_pin_gas_station;
            case "Church":
                return R.drawable.gpx_pin_church;
            default:
                return R.drawable.gpx_pin_other; //Other
        }
    }

    /**
     * Same kind of lookup for user waypoint symbols, but with fewer synonyms, so some names
     * resolve differently. "Circle Red", "Start or End", "Residence/City/Town", "River or Lake",
     * "Natural Park or Reserve" and "Phone or Phone Signal" match nothing here and get the default
     * pin, while the community table gives each of them a specific pin.
     */
    public static int ReturnDrawableWaypointUser(String icon) {
        switch (icon) {
            case "Crossing":
                return R.drawable.gpx_pin_crossing;
            case "RV Park":
                return R.drawable.gpx_pin_rv_camping;
            case "Contact, Smiley":
            case "Information":
                return R.drawable.gpx_pin_information;
            case "Museum":
            case "Building":
            case "Civil":
                return R.drawable.gpx_pin_museum;
            case "Car Repair":
                return R.drawable.gpx_pin_repair;
            case "Fishing Hot Spot Facility":
            case "Fishing Area":
                return R.drawable.gpx_pin_fishing;
            case "invisible":
                return R.drawable.gpx_pin_invisible;
            case "Police":
            case "Police Station":
                return R.drawable.gpx_pin_police;
            case "Skull and Crossbones":
            case "Danger Area":
            case "Circle, Red":
                return R.drawable.gpx_pin_circle_red;
            case "Summit":
                return R.drawable.gpx_pin_summit;
            case "Shopping Center":
            case "Convenience Store":
                return R.drawable.gpx_pin_shopping;
            case "Pharmacy":
                return R.drawable.gpx_pin_pharmacy;
            case "Telephone":
                return R.drawable.gpx_pin_phone;
            case "Water Source":
            case "Drinking Water":
                return R.drawable.gpx_pin_waterdrink;
            case "Military":
                return R.drawable.gpx_pin_military;
            case "Cemetery":
                return R.drawable.gpx_pin_cemetary;
            case "Toll Booth":
                return R.drawable.gpx_pin_barrier;
            case "Hospital":
            case "Medical Facility":
                return R.drawable.gpx_pin_hospital;
            case "Residence":
                return R.drawable.gpx_pin_residential;
            case "Restricted Area":
            case "Circle with X":
                return R.drawable.gpx_pin_restricted;
            case "ATM":
            case "Bank":
                return R.drawable.gpx_pin_bank;
            case "ATV":
                return R.drawable.gpx_pin_atv;
            case "Bar":
                return R.drawable.gpx_pin_coffee;
            case "Dam":
                return R.drawable.gpx_pin_dam;
            case "End":
            case "Start":
                return R.drawable.gpx_pin_checkered;
            case "Cave":
            case "Mine":
                return R.drawable.gpx_pin_cave;
            case "Park":
                return R.drawable.gpx_pin_park;
            case "Ferry":
                return R.drawable.gpx_pin_ferry;
            case "Lodge":
            case "Lodging":
                return R.drawable.gpx_pin_lodging;
            case "Restrooms":
                return R.drawable.gpx_pin_restrooms;
            case "Restaurant":
                return R.drawable.gpx_pin_restaurant;
            case "Picnic Area":
                return R.drawable.gpx_pin_picnic_area;
            case "Flag, Green":
                return R.drawable.gpx_pin_greenflag;
            case "Flag, Red":
                return R.drawable.gpx_pin_redflag;
            case "Swimming Area":
                return R.drawable.gpx_pin_swim;
            case "Airport":
                return R.drawable.gpx_pin_airport;
            case "Campground":
                return R.drawable.gpx_pin_camping;
            case "Parking":
                return R.drawable.gpx_pin_parking;
            case "Scenic Area":
                return R.drawable.gpx_pin_scenic;
            case "Flag, Blue":
                return R.drawable.gpx_pin_blueflag;
            case "Amusement Park":
                return R.drawable.gpx_pin_amusement_park;
            case "Gas Station":
                return R.drawable.gpx_pin_gas_station;
            case "Anchor":
                return R.drawable.gpx_pin_anchor;
            case "Church":
                return R.drawable.gpx_pin_church;
            default:
                // Fallback for every unlisted symbol, as in the community table.
                return R.drawable.gpx_pin_other;
        }
    }

    /**
     * When the drawable is a BitmapDrawable that holds a bitmap, returns that bitmap as it is, at
     * its own size and without redrawing. Otherwise it draws the drawable into a new ARGB_8888
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        // Drawables that report no intrinsic size, such as solid colours that return -1, have no
        // natural dimensions to draw at, so they get the smallest possible bitmap.
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            // Every other drawable is drawn at a fixed 65 by 65 pixels whatever its intrinsic
            // size, so a 48x96 drawable is stretched to a square.
            bitmap = Bitmap.createBitmap(65, 65, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // setBounds makes the drawable fill the whole canvas; these new bounds stay set on the
        // drawable after this method returns.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }


    /**
     * Resolves a track colour name to its base colour faded by the given opacity. Null or empty
     * names become "Green". Any unmatched name also gives green through the shared default,
     * including lowercase spellings such as "red", because matching is exact.
     */
    public static int GetColorInt(String c, float opacity) {
        if ((c == null) || (c.equals(""))) {
            c = "Green";
        }
        switch (c) {
            case "Green":
            // The default branch sits beside "Green", so every unknown name also yields green.
            default:
                return Color.fade(Color.GREEN,opacity);

            case "Yellow":
            // The dark variant has no separate shade and uses the plain colour; "Dark Red" below
            // behaves the same way.
            case "Dark Yellow":
                return Color.fade(Color.YELLOW,opacity);

            case "Black":
                return Color.fade(Color.BLACK,opacity);

            case "Blue":
                return Color.fade(Color.BLUE,opacity);

            case "Cyan":
                return Color.fade(Color.CYAN,opacity);

            case "Dark Gray":
                return Color.fade(Color.DKGRAY,opacity);

            case "Gray":
                return Color.fade(Color.GRAY,opacity);

            case "Light Gray":
                return Color.fade(Color.LTGRAY,opacity);

            case "Magenta":
                return Color.fade(Color.MAGENTA,opacity);

            case "Dark Red":
            case "Red":
                return Color.fade(Color.RED,opacity);

        }
    }

    /**
     * Calculates the great circle distance in metres between two points using Haversine method
     *
     * @param lat1 - First point latitude
     * @param lon1 - First point longitude
     * @param lat2 - Second point latitude
     * @param lon2 - Second point longitude
     * @return distance in metres between the two points.
     */
    public static double Distance(double lat1, double lon1, double lat2, double lon2) {
        // Mean Earth radius in metres, which makes the result come out in metres.
        final double r = 6371E3; //m
        double a;

        try {
            // Despite their names, phi1 is the latitude difference and phi2 the longitude
            // difference, both in radians.
            double phi1 = Math.toRadians(lat2 - lat1);
            double phi2 = Math.toRadians(lon2 - lon1);
            double phiA = Math.sin(phi1 / 2);
            double phiB = Math.sin(phi2 / 2);
            // a is the haversine of the central angle, sin²(Δlat/2) +
            // cos(lat1)·cos(lat2)·sin²(Δlon/2). It ranges from 0 for identical points to 1 for
            // antipodal ones.
            a = (Math.pow(phiA, 2)) + (Math.pow(phiB, 2) * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)));
        } catch (Exception e) {
            return 0;
        }
        // The central angle 2·atan2(√a, √(1−a)) times the radius gives the distance. For example,
        // (0,0) to (0,1) gives Δlon ≈ 0.017453 rad, a ≈ 7.615e-5, an angle of about 0.017453 and a
        // distance of about 111195 m.
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * r;
    }
}
