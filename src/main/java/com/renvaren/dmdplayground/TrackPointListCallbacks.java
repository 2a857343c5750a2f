/*
 * Handles the options view for one GPX file's tracks, together with the track point given at
 * construction. Most callbacks check a track index against the file's track list and ignore values
 * out of range. Highlight, colour and preset edits are saved with persistTrack, and the track
 * panel is refreshed only when it is open.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.TrackPoint;
import com.renvaren.dmdplayground.map.views.MapOptionsView3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrackPointListCallbacks implements MapOptionsView3.Listener
{
    public final GpxFile track;
    public final TrackPoint point;
    public final MapScreen screen;
    public TrackPointListCallbacks(MapScreen screen, GpxFile track, TrackPoint point) {
        this.track = track;
        this.point = point;
        this.screen = screen;
    }

    @Override
    public void onBack()
    {
        MapScreen.closeTrackEditor(screen);
    }
    @Override
    public void onEdit(int segmentIndex)
    {
        // An index out of range still opens the selection, with a null track and index -1.
        if (segmentIndex >= 0 && segmentIndex < track.getTracks().size()) {
            MapScreen.onTrackSelected(screen, track, track.getTracks().get(segmentIndex), segmentIndex);
        } else {
            MapScreen.onTrackSelected(screen, track, null, -1);
        }
    }
    @Override
    public void onClear(int segmentIndex)
    {
        if (segmentIndex < 0 || segmentIndex >= track.getTracks().size()) return;
        GpxTrack t = track.getTracks().get(segmentIndex);
        // The label falls back to the file's getName2 when the track has no name; the label and
        // colour are read before removeTrackRange runs.
        String label = t.getName() != null && !t.getName().isEmpty() ? t.getName() : track.getName2();
        MapScreen.removeTrackRange(screen, track, segmentIndex);
        MapScreen.showUndoMessage(screen,label, MapScreen.colorOf(t));
    }
    @Override
    public void onExport(int segmentIndex)
    {
        if (segmentIndex < 0 || segmentIndex >= track.getTracks().size()) return;
        GpxTrack tr = track.getTracks().get(segmentIndex);
        // The name dialog is prefilled with the track name, or the unnamed-track string when that
        // name is null or empty.
        String base = tr.getName() != null && !tr.getName().isEmpty() ? tr.getName() : MapScreen.getContext(screen).getString(ResourceIds2.unnamedTrack);
        MapScreen.showNameDialog(screen, track, true, segmentIndex, base, false);
    }
    @Override
    public void onReverse(int segmentIndex)
    {
        if (segmentIndex < 0 || segmentIndex >= track.getTracks().size()) return;
        GpxTrack t = track.getTracks().get(segmentIndex);
        String lbl = t.getName() != null && !t.getName().isEmpty() ? t.getName() : MapScreen.getContext(screen).getString(ResourceIds2.unnamedTrack);
        // The menu gets the track, a label with the same fallback as export, and the point given
        // at construction.
        MapScreen.showTrackPointMenu(screen, t, lbl, point);
    }
    @Override
    public void onRemoveSegment(int segmentIndex)
    {
        MapScreen.removeTrackRange(screen, track, segmentIndex);
    }
    @Override
    public void onRemoveTrack()
    {
        // The custom setting is switched off only inside the runnable handed to withConfirm, and
        // only if the options view exists then.
        MapScreen.withConfirm(screen, () -> {
            if (MapScreen.getTrackOptions(screen) != null) MapScreen.getTrackOptions(screen).setCustomEnabled(false);
        });
    }
    @Override
    public void onSelectTrack()
    {
        MapScreen.withOriginalPreset(screen, () -> {
            if (MapScreen.getTrackOptions(screen) != null) MapScreen.getTrackOptions(screen).setPresetName("original");
        });
    }
    @Override
    public void onTrackChanged(int trackIndex, boolean visible)
    {
        if (trackIndex >= 0 && trackIndex < track.getTracks().size()) {
            GpxTrack t = track.getTracks().get(trackIndex);
            MapScreen.applyTrackChange(screen, track, visible, false, t.getName(), false);
        }
    }
    @Override
    public void onElevationChanged(int trackIndex, boolean enabled)
    {
        if (trackIndex < 0 || trackIndex >= track.getTracks().size()) return;
        GpxTrack t = track.getTracks().get(trackIndex);
        // Nothing happens when the track already has the requested highlight state.
        if (t.isHighlighted() == enabled) return;
        MapOptionsView3 options = MapScreen.getTrackOptions(screen);
        List<GpxTrack> targets = Collections.singletonList(t);
        // The first runnable applies the highlight and saves. The second sets the elevation switch
        // to t.isHighlighted() at the time it runs, so the switch shows the applied or the
        // unchanged state.
        MapScreen.confirmChange(screen, targets,
                () -> {
                    t.setHighlighted(enabled);
                    MapScreen.persistTrack(screen, track);
                },
                () -> {
                    if (options != null) options.setElevationEnabled(t.isHighlighted());
                });
    }
    @Override
    public void onShadeChanged(int trackIndex, boolean enabled)
    {
        MapScreen.applyShade(screen, track, trackIndex, enabled);
    }
    @Override
    public void onColorChanged(int trackIndex, String colorValue)
    {
        if (trackIndex >= 0 && trackIndex < track.getTracks().size()) {
            // The colour value is stored through setTitle, and only that row of the open panel is
            // refreshed.
            track.getTracks().get(trackIndex).setTitle(colorValue);
            MapScreen.persistTrack(screen, track);
            if(MapScreen.isTrackPanelOpen(screen))
            {
                if(MapScreen.getTrackPanel(screen)!=null)
                {
                    MapScreen.getTrackPanel(screen).refreshItem(trackIndex);
                }
            }
        }
    }
    @Override
    public void onPresetChanged(String presetName)
    {
        if (presetName == null || presetName.isEmpty()) return;
        List<GpxTrack> tracks = track.getTracks();
        if (tracks.isEmpty()) return;

        // Every track gets the preset name as its title, then the file is saved once; a null or
        // empty name, or no tracks, returns early.
        for (GpxTrack t : tracks) t.setTitle(presetName);
        MapScreen.persistTrack(screen, track);
        if(MapScreen.isTrackPanelOpen(screen))
        {
            if(MapScreen.getTrackPanel(screen)!=null)
            {
                MapScreen.getTrackPanel(screen).refreshAll();
            }
        }
    }
    @Override
    public void onReset()
    {
        MapScreen.resetTrackOptions(screen);
    }

    @Override
    public void onShare(int segmentIndex)
    {
        if (segmentIndex < 0 || segmentIndex >= track.getTracks().size()) return;
        GpxTrack t = track.getTracks().get(segmentIndex);
        // Sharing needs a first segment with points. Start is the first point of the first segment
        // and end the last point of the last segment; for example, segments of 3 and 2 points give
        // indices 0 and 4.
        if (t.getSegments().isEmpty() || t.getSegments().get(0).isEmpty()) return;
        // Pool every segment's points.
        List<GpxPoint> allPoints = new ArrayList<>();
        for (List<GpxPoint> segment : t.getSegments()) allPoints.addAll(segment);
        if (allPoints.isEmpty()) return;
        GpxPoint start = allPoints.get(0);
        GpxPoint end = allPoints.get(allPoints.size() - 1);
        // The draft HUB id and signature are set before the segment ends are applied.
        MapScreen.setDraftHubId(screen, track != null ? track.getHubGpxId() : null);
        MapScreen.setDraftSignature(screen, track != null ? track.getSignatureTrackId() : null);
        MapScreen.applySegmentEnds(screen, allPoints, start, end);
    }
}
