/*
 * Handles the waypoint list of one track: opening a waypoint detail, closing the list, adding
 * waypoints through the course builder, starring and selecting. The bulk path enables or disables
 * waypoints in place and saves the track on the background executor. It then refreshes the pins,
 * the selector, the overlay and the pinned route.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.TrackWaypoint;
import com.renvaren.dmdplayground.map.straightline.GpxCourseBuilder;
import com.renvaren.dmdplayground.map.views.GpxListView;

import java.util.List;

public class StraightLineCallbacks implements GpxListView.Listener
{
    public final GpxFile track;
    public final MapScreen screen;
    public StraightLineCallbacks(MapScreen screen, GpxFile track) {
        this.track = track;
        this.screen = screen;
    }

    @Override
    public void onItemClicked(int pos)
    {
        // Clicks with no track or outside the waypoint range are ignored.
        if (track != null && pos >= 0 && pos < track.getWaypoints().size())
            MapScreen.openWaypointDetail(screen, track, pos);
    }

    @Override
    public void onBackClicked()
    {
        MapScreen.closeTrackList(screen);
    }

    @Override
    public void onAddClicked()
    {
        MapScreen.openCourseBuilder(screen, track, GpxCourseBuilder.CourseKind.WAYPOINTS, -1);
    }

    @Override
    public void onItemStarChanged(int pos, boolean star)
    {
        MapScreen.setItemStarred(screen, track, pos, star);
    }

    @Override
    public void onBulkSelectionChanged(List<Integer> positions, boolean checked)
    {
        if (track == null || positions == null || positions.isEmpty()) return;

        boolean anyChanged = false;
        List<TrackWaypoint> wps = track.getWaypoints();
        for (Integer p : positions) {
            // Null or out-of-range positions are skipped; for example, positions [0, 7] on a
            // five-waypoint track change only waypoint 0.
            if (p == null || p < 0 || p >= wps.size()) continue;
            wps.get(p).setEnabled(checked);
            anyChanged = true;
        }

        // Nothing is saved or refreshed unless at least one valid position changed.
        if (!anyChanged) return;

        // Persist off the main thread
        MapScreen.getBackgroundExecutor(screen).execute(() -> MapScreen.getTrackStore(screen).saveTrack(track));

        if (MapScreen.getHubPlacePins(screen) != null)
            MapScreen.getHubPlacePins(screen).refreshWaypoints(track);

        // The selector reselects the screen's current route only when both the selector and the
        // track store exist.
        if (MapScreen.getTrackSelector(screen) != null && MapScreen.getTrackStore(screen) != null)
            MapScreen.getTrackSelector(screen).selectRoute(MapScreen.getSelectedRoute(screen));

        MapScreen.refreshTrackOverlay(screen);

        // The pinned route refreshes only in pinned mode.
        if (MapScreen.isPinnedMode(screen) && MapScreen.getPinnedRoute(screen) != null)
            MapScreen.getPinnedRoute(screen).refresh();
    }

    @Override
    public void onItemSelectionChanged(int pos, boolean selected)
    {
        MapScreen.setItemSelected(screen, track, pos, selected);
    }
}
