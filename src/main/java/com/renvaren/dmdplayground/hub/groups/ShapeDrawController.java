package com.renvaren.dmdplayground.hub.groups;

import com.renvaren.dmdplayground.ResourceIds2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.oscim.core.GeoPoint;

/**
 * Pure state machine for the map's "draw shape" tool: holds the active mode
 * and the tapped points.
 */
public final class ShapeDrawController {

    public enum ShapeMode {
        NONE,
        MARKER,
        POLYLINE,
        POLYGON,
        RECTANGLE,
        CIRCLE,
        /** Taps are reported as deletions. */
        DELETE,
    }

    /**
     * Result of handing a tap off to the controller.
     */
    public enum TapResult {
        /** Tap was ignored (no active mode). */
        NONE,
        /** Single marker point added through {@link ShapeMode#MARKER}. */
        MARKER,
        /** One more point added to a multi-point shape. */
        POINT,
        /** First corner or centre of two-tap shapes — waiting for the second. */
        FIRST,
        /** Second tap – both points of a two-tap shape are defined. */
        SECOND,
        /** Tap in delete mode. */
        DELETE,
    }

    /** Hint for the current drawing state. */
    public enum HintState {
        READY,              // enough points
        NOTHING,            // no drawing mode
        MARKER_HINT,        // marker mode
        NEED_TWO_POINTS,    // polyline needs 2+
        NEED_THREE_POINTS,  // polygon needs 3+
        NEED_TWO_TAPS,      // rectangle / circle need two taps
    }

    private ShapeMode mode = ShapeMode.NONE;
    /** Running point list, exposed read-only below. */
    private final List<GeoPoint> points = new ArrayList<>();
    /** First tap for {@link ShapeMode#RECTANGLE} / {@link ShapeMode#CIRCLE}. */
    private GeoPoint firstPoint;

    public ShapeMode getMode() {
        return mode;
    }

    /** Read-only view of the accumulated points. */
    public List<GeoPoint> getPoints() {
        return Collections.unmodifiableList(points);
    }

    /** First tap for rectangle / circle two-tap shapes. */
    public GeoPoint getFirstPoint() {
        return firstPoint;
    }

    /**
     * Reset the mode and clear accumulated points. Setting {@code null} is
     * treated as {@link ShapeMode#NONE}.
     */
    public void setMode(ShapeMode newMode) {
        // Every call clears points and firstPoint, even when the mode does not change.
        mode = newMode != null ? newMode : ShapeMode.NONE;
        clearPoints();
    }

    public void clearPoints() {
        points.clear();
        firstPoint = null;
    }

    /**
     * Process a map tap. Returns a {@link TapResult} that tells the caller what
     * happened; the shape points buffer is updated in place.
     */
    public TapResult onTap(GeoPoint tap) {
        // A null tap is ignored in every mode and leaves the state unchanged.
        if (tap == null) return TapResult.NONE;
        switch (mode) {
            case MARKER:
                // Marker mode keeps at most one point, and each tap replaces it.
                points.clear();
                points.add(tap);
                return TapResult.MARKER;
            case POLYLINE:
            case POLYGON:
                points.add(tap);
                return TapResult.POINT;
            case RECTANGLE:
            case CIRCLE:
                // The first tap only records firstPoint. points stays empty until the second tap.
                if (firstPoint == null) {
                    firstPoint = tap;
                    points.clear();
                    return TapResult.FIRST;
                }
                // Further taps keep firstPoint and replace the second point, so after SECOND
                // points always holds exactly two entries.
                points.clear();
                points.add(firstPoint);
                points.add(tap);
                return TapResult.SECOND;
            case DELETE:
                return TapResult.DELETE;
            case NONE:
            default:
                return TapResult.NONE;
        }
    }

    /**
     * Pop the last thing the user did within the current mode. For
     * polyline/polygon that's the last added point; for two-tap shapes it is
     * first clearing the second point and then the first; for marker it clears
     * the placed point. Returns {@code true} when something was undone.
     */
    public boolean undo() {
        switch (mode) {
            case POLYLINE:
            case POLYGON:
                if (points.isEmpty()) return false;
                points.remove(points.size() - 1);
                return true;
            case MARKER:
                if (points.isEmpty()) return false;
                points.clear();
                return true;
            case RECTANGLE:
            case CIRCLE:
                // Clearing the second point keeps firstPoint. The prompt still asks for the second
                // tap, and the next tap returns SECOND.
                if (points.size() == 2) {
                    points.clear();
                    return true;
                }
                if (firstPoint != null) {
                    firstPoint = null;
                    return true;
                }
                return false;
            case DELETE:
            case NONE:
            default:
                return false;
        }
    }

    /** String resource of the prompt for the current mode. */
    public int getPromptResId() {
        switch (mode) {
            case MARKER:
                return ResourceIds2.draw_prompt_marker;
            case POLYLINE:
                return ResourceIds2.draw_prompt_polyline;
            case POLYGON:
                return ResourceIds2.draw_prompt_polygon;
            case RECTANGLE:
                return firstPoint == null
                        ? ResourceIds2.draw_prompt_rectangle_first
                        : ResourceIds2.draw_prompt_rectangle_second;
            case CIRCLE:
                return firstPoint == null
                        ? ResourceIds2.draw_prompt_circle_first
                        : ResourceIds2.draw_prompt_circle_second;
            case DELETE:
                return ResourceIds2.draw_prompt_delete;
            case NONE:
            default:
                return ResourceIds2.draw_prompt_none;
        }
    }

    /** Which "you need this" hint should render right now. */
    public HintState getHint() {
        switch (mode) {
            case MARKER:
                return HintState.MARKER_HINT;
            case POLYLINE:
                // For example, a polyline with 1 point gives NEED_TWO_POINTS, and a polygon with 2
                // points gives NEED_THREE_POINTS.
                return points.size() >= 2 ? HintState.READY : HintState.NEED_TWO_POINTS;
            case POLYGON:
                return points.size() >= 3 ? HintState.READY : HintState.NEED_THREE_POINTS;
            case RECTANGLE:
            case CIRCLE:
                return points.size() == 2 ? HintState.READY : HintState.NEED_TWO_TAPS;
            // DELETE has no hint of its own and ends up here as NOTHING.
            case NONE:
            default:
                return HintState.NOTHING;
        }
    }
}
