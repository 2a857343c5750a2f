/*
 * Maps POI type strings to an ARGB color and a drawable resource id. A static block fills both
 * maps at class load through register, which writes both under the same key. colorFor and iconFor
 * look up a type and fall back to 0xFF218507 and ResourceIds.iconOther for null or unknown names;
 * createIcon draws the type's icon into a square bitmap. Keys match exactly, so "Home" and "Home
 * (will not be public)" are separate keys, both registered with the same values.
 */
package com.renvaren.dmdplayground.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.renvaren.dmdplayground.ResourceIds;

import java.util.HashMap;
import java.util.Map;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * POI category → color + drawable icon.
 */
public abstract class PoiStyles {

    /**
     * Keys are exact, case-sensitive type strings; COLORS and ICONS hold the same key set because
     * register writes both.
     */
    private static final Map<String, Integer> COLORS = new HashMap<>();
    private static final Map<String, Integer> ICONS = new HashMap<>();
    /**
     * Used for null or unregistered types and for both "Other" entries.
     */
    private static final int DEFAULT_ICON = ResourceIds.iconOther;

    static {
        // Several types share values, e.g. View Point and Cave both use 0xFFA032EE and
        // iconViewPoint, so a color or icon alone does not identify the type.
        register("Fuel Station",       0xFF4255A6, ResourceIds.iconFuelStation);
        register("Restaurant",         0xFFCE4400, ResourceIds.iconRestaurant);
        register("Accommodation",      0xFFDB00C1, ResourceIds.iconAccommodation);

        register("View Point",         0xFFA032EE, ResourceIds.iconViewPoint);
        register("Cave",               0xFFA032EE, ResourceIds.iconViewPoint);
        register("Wild Camping Spot",  0xFF209300, ResourceIds.iconCamping);
        register("Campground",         0xFF209300, ResourceIds.iconCamping);
        register("Peak",               0xFF209300, ResourceIds.iconPeak);
        register("Mountain Pass",      0xFF8A4A00, ResourceIds.iconMountainPass);
        register("Water Source",       0xFF004991, ResourceIds.iconWaterSource);
        register("Picnic Area",        0xFF58B23F, ResourceIds.iconPicnicArea);
        register("River or Lake Side", 0xFF1328BC, ResourceIds.iconRiverLakeSide);
        register("Historic / Ruins",   0xFFA032EE, ResourceIds.iconHistoric);
        register("Monument",           0xFFA032EE, ResourceIds.iconHistoric);
        register("Natural Highlight",  0xFF66BB6A, ResourceIds.iconNaturalHighlight);

        register("Motorcycle & Car Parking",  0xFF3F51B5, ResourceIds.iconParking);
        register("RV Parking",                0xFF3F51B5, ResourceIds.iconParking);
        register("Swim (Lake / River / Beach)",0xFF0050AF, ResourceIds.iconSwim);
        register("Start of a Good Trail",      0xFF3F51B5, ResourceIds.iconTrailStart);
        register("Coffee / Bar",                0xFF885302, ResourceIds.iconCoffee);
        register("Repair Shop",                 0xFF0D2653, ResourceIds.iconRepairShop);
        register("Hospital / Medical",          0xFF77290D, ResourceIds.iconHospital);
        register("Pharmacy",                    0xFF095B5B, ResourceIds.iconPharmacy);
        register("Bank / ATM",                  0xFF2E2BA5, ResourceIds.iconBank);
        register("Police",                      0xFF7C0C00, ResourceIds.iconPolice);
        register("Restrooms / WC",              0xFF187721, ResourceIds.iconRestrooms);
        register("Shopping / Store",            0xFF605B00, ResourceIds.iconShopping);

        register("Airport",                   0xFF18457A, ResourceIds.iconAirport);
        register("Ferry",                     0xFF004D77, ResourceIds.iconFerry);
        register("Toll / Barrier",            0xFFA56E00, ResourceIds.iconToll);
        register("Bridge",                    0xFF1D4ED8, ResourceIds.iconBridge);
        register("Church",                    0xFF3C0066, ResourceIds.iconChurch);
        register("Museum / Tourist Attraction",0xFF706800, ResourceIds.iconMuseum);
        register("Cemetery",                  0xFF142D38, ResourceIds.iconCemetery);
        register("Dam",                       0xFF1466AF, ResourceIds.iconDam);
        register("Fishing Spot",              0xFF00157F, ResourceIds.iconFishing);
        register("Amusement Park",            0xFF586814, ResourceIds.iconAmusementPark);
        register("Off-Road Area",             0xFF840000, ResourceIds.iconOffRoad);

        register("Information",               0xFF164899, ResourceIds.iconInformation);
        register("Water Crossing",           0xFFB45309, ResourceIds.iconWaterCrossing);

        // Personal types
        register("Other (will not be public)",   0xFF218507, DEFAULT_ICON);
        register("Fence (will not be public)",   0xFFE10B0B, ResourceIds.iconFence);
        register("Home (will not be public)",    0xFF008DDB, ResourceIds.iconHome);
        register("Work (will not be public)",    0xFF004379, ResourceIds.iconWork);
        register("Danger (will not be public)",  0xFFDD141E, ResourceIds.iconDanger);

        // Same personal types without the suffix
        register("Other",       0xFF218507, DEFAULT_ICON);
        register("Fence",       0xFFE10B0B, ResourceIds.iconFence);
        register("Home",        0xFF008DDB, ResourceIds.iconHome);
        register("Work",        0xFF004379, ResourceIds.iconWork);
        register("Danger",      0xFFDD141E, ResourceIds.iconDanger);
    }

    /**
     * Public, so other code can add types; registering an existing type overwrites both its color
     * and its icon.
     */
    public static void register(String type, int color, int icon) {
        COLORS.put(type, color);
        ICONS.put(type, icon);
    }

    /**
     * Renders the icon for a POI type into a square bitmap.
     *
     * @param context  context used to load the drawable
     * @param poiType  the POI type string
     * @param sizePx   icon size before scaling
     * @param dpiScale scale factor applied to the size
     * @return icon bitmap (empty if the drawable can't be loaded)
     */
    public static Bitmap createIcon(Context context, String poiType, int sizePx, float dpiScale) {
        // Example: sizePx 24 at dpiScale 2.5 gives round(60.0) = 60 px; sizePx 0 gives 0, raised
        // to 1 because createBitmap rejects a zero size.
        int renderSize = Math.max(1, Math.round(sizePx * dpiScale));
        int iconRes = iconFor(poiType);

        // A new ARGB_8888 bitmap starts fully transparent, and that blank bitmap is returned if
        // the drawable cannot be loaded.
        Bitmap bitmap = Bitmap.createBitmap(renderSize, renderSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // AppCompatResources.getDrawable can return null; the bitmap is then left blank instead of
        // failing.
        Drawable drawable = AppCompatResources.getDrawable(context, iconRes);
        if (drawable != null) {
            // The bounds cover the whole bitmap, so the drawable is scaled to renderSize on both
            // axes, whatever its intrinsic size.
            drawable.setBounds(0, 0, renderSize, renderSize);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static int colorFor(String poiType) {
        // The fallback equals the color registered for "Other", so null, unknown and Other types
        // look alike.
        if (poiType == null) return 0xFF218507;
        Integer c = COLORS.get(poiType);
        return c != null ? c : 0xFF218507;
    }

    public static int iconFor(String poiType) {
        if (poiType == null) return DEFAULT_ICON;
        // A misspelled or differently cased type name misses the map and falls back to
        // DEFAULT_ICON below.
        Integer id = ICONS.get(poiType);
        return id != null ? id : DEFAULT_ICON;
    }
}
