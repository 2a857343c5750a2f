package com.renvaren.dmdplayground.map.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.map.gpx.PointTagLookup;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.util.Locale;
import java.util.Map;

/**
 * The card of a point or place on the map: its name, kind, distance and coordinates, and the
 * actions on it (navigate, route, waypoint, save, back), told to the listener.
 */
public class MapPointInfoPanel {

    /** What the card's buttons ask of the screen; the members past the first five have defaults. */
    public interface MapPointListener {
        void onBack();
        void onNavigate(double lat, double lon);
        void onShowRoute(double lat, double lon);
        void onAddWaypoint(double lat, double lon, String name);
        void onSaveFavorite(double lat, double lon);
        default void onLookup(double lat, double lon, boolean isHere) { }
        default void onPlaceAction(double lat, double lon, String label, String address, String actionKey, boolean isOpen) { }
        default void onCopyName(double lat, double lon, String name) { }
        default void onCopyCoordinates(double lat, double lon) { }
        default void onEditPoint(PointTagLookup.GpxPointBuilder point) { }
        default void onMoreInfo(double lat, double lon) { }
        default void onRouteAction(double lat, double lon, String label, String address, Map extras, boolean isOpen) { }
    }

    public final PointTagLookup.GpxPointBuilder point;
    public final String name;
    public final LinearLayout root;
    public final Button waypointButton;
    public final Button navigateButton;
    public final Button editButton;
    public final Button fuelButton;
    public MapPointListener listener;
    /** Set once the point is a waypoint of the planned route: the waypoint button says so. */
    public boolean waypointAdded;

    /** {@code distanceKm} from the rider (0: unknown); {@code withActions} false shows the point alone. */
    public MapPointInfoPanel(Context context, PointTagLookup.GpxPointBuilder point, double distanceKm, boolean withActions) {
        this.point = point;
        String kind = point.tags.get("amenity") != null ? point.tags.get("amenity") : point.category;
        String coords = String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude);
        this.name = point.tags.get("name") != null ? point.tags.get("name") : coords;

        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = DisplayUtils.getScaledPx(10);
        root.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE1A1A2E);
        bg.setCornerRadius(pad);
        root.setBackground(bg);
        root.setClickable(true);

        root.addView(text(context, name, 0xFFFFFFFF, 18));
        StringBuilder sub = new StringBuilder(kind != null ? kind : "");
        if (distanceKm > 0) sub.append(sub.length() > 0 ? " · " : "").append(UnitUtils.formatDistance(distanceKm));
        if (sub.length() > 0) root.addView(text(context, sub.toString(), 0xFFB0BEC5, 14));
        if (!coords.equals(name)) root.addView(text(context, coords, 0xFF9E9E9E, 12));

        LinearLayout buttons = new LinearLayout(context);
        navigateButton = button(context, R.string.point_info_navigate, () -> listener.onNavigate(point.latitude, point.longitude));
        Button route = button(context, R.string.point_info_route, () -> listener.onShowRoute(point.latitude, point.longitude));
        waypointButton = button(context, R.string.point_info_waypoint, () -> listener.onAddWaypoint(point.latitude, point.longitude, name));
        Button save = button(context, R.string.point_info_save, () -> listener.onSaveFavorite(point.latitude, point.longitude));
        Button back = button(context, R.string.point_info_back, () -> listener.onBack());
        // A place's edit form, or the card of the road under a bare map point (none off the roads), and a fuel station's fuel survey
        editButton = button(context, R.string.point_info_edit, () -> listener.onEditPoint(point));
        fuelButton = button(context, R.string.point_info_fuel,
                () -> listener.onPlaceAction(point.latitude, point.longitude, name, null, "place_fuel", true));
        for (Button b : new Button[]{navigateButton, route, waypointButton, save, editButton, fuelButton}) {
            boolean shown = b == editButton ? kind != null || point.roadTags != null : b != fuelButton || "fuel".equals(kind);
            if (withActions && shown) buttons.addView(b);
        }
        buttons.addView(back);
        // Each action keeps its word on one line; on a narrow screen the row scrolls sideways.
        android.widget.HorizontalScrollView row = new android.widget.HorizontalScrollView(context);
        row.addView(buttons);
        root.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    public final TextView text(Context context, String s, int color, float sp) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return t;
    }

    public final Button button(Context context, int label, Runnable action) {
        Button b = new Button(context);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(v -> {
            if (listener != null) action.run();
        });
        return b;
    }

    public void setListener(MapPointListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return root;
    }

    /** The first action takes the focus (remote keys move on from it). */
    public void selectFirst() {
        View first = navigateButton.getParent() != null ? navigateButton : root;
        first.setFocusable(true);
        first.requestFocus();
    }

    /** The waypoint button tells whether the point was added to the planned route. */
    public void setWaypointAdded(boolean added) {
        waypointAdded = added;
        waypointButton.setText(added ? R.string.point_info_waypoint_added : R.string.point_info_waypoint);
    }

    public void setUseAlternateLabel(boolean alternate) {
        setWaypointAdded(alternate);
    }
}
