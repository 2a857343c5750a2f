package com.renvaren.dmdplayground.devices.camera.insta360;

import android.content.Context;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.Insta360ModePickerDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Display labels and availability rules for Insta360 capture / recording
 * modes.
 */
public final class Insta360Modes {

    /**
     * Static helpers only; never instantiated.
     */
    private Insta360Modes() {}

    /** Returns the resource id for a mode's user-visible label, or 0 if unknown. */
    public static int stringRes(Insta360Mode mode) {
        // Returning 0 for null also makes isUserSelectable short-circuit before it dereferences a
        // null mode.
        if (mode == null) return 0;
        switch (mode) {
            case RECORD_NORMAL:      return R.string.devices_insta360_mode_record_normal;
            case HDR_RECORD:         return R.string.devices_insta360_mode_hdr_record;
            case TIMELAPSE:          return R.string.devices_insta360_mode_timelapse;
            case TIME_SHIFT:         return R.string.devices_insta360_mode_time_shift;
            case BULLETTIME:         return R.string.devices_insta360_mode_bullet_time;
            case LOOPER_RECORDING:   return R.string.devices_insta360_mode_looper;
            case SUPER_RECORD:       return R.string.devices_insta360_mode_super_record;
            case SLOW_MOTION:        return R.string.devices_insta360_mode_slow_motion;
            case SELFIE_RECORD:      return R.string.devices_insta360_mode_selfie;
            case PURE_RECORD:        return R.string.devices_insta360_mode_pure_record;
            case CAPTURE_NORMAL:     return R.string.devices_insta360_mode_capture_normal;
            case HDR_CAPTURE:        return R.string.devices_insta360_mode_hdr_capture;
            case NIGHT_SCENE:        return R.string.devices_insta360_mode_night_scene;
            case BURST:              return R.string.devices_insta360_mode_burst;
            case INTERVAL_SHOOTING:  return R.string.devices_insta360_mode_interval;
            case STARLAPSE_SHOOTING: return R.string.devices_insta360_mode_starlapse;
            default:                 return 0;
        }
    }

    /**
     * Returns an empty string for null, and the raw constant name if the mode has no label
     * resource.
     */
    public static String labelOf(Context ctx, Insta360Mode mode) {
        if (mode == null) return "";
        int res = stringRes(mode);
        return res != 0 ? ctx.getString(res) : mode.name();
    }

    /**
     * Whether a mode should appear in a user-facing picker: it needs a known
     * label and {@link Insta360Mode#isSdkCaptureSupported()} must be true.
     */
    public static boolean isUserSelectable(Insta360Mode m) {
        // Label check runs first, so a null mode returns false instead of throwing.
        return stringRes(m) != 0 && m.isSdkCaptureSupported();
    }

    /**
     * Build the picker entry list from the given modes, skipping those that
     * aren't user-selectable. When the flag is set, RECORD_NORMAL is
     * followed by an extra HDR row for the same mode.
     */
    public static List<Insta360ModePickerDialog.Entry> buildEntries(
            Context ctx, List<Insta360Mode> modes, boolean pano360) {
        List<Insta360ModePickerDialog.Entry> entries = new ArrayList<>();
        // A null list gives an empty, mutable list rather than null.
        if (modes == null) return entries;
        for (Insta360Mode m : modes) {
            if (!isUserSelectable(m)) continue;
            entries.add(new Insta360ModePickerDialog.Entry(labelOf(ctx, m), m, false));
            // Input order is kept, and duplicates in the list give duplicate rows. For example,
            // [RECORD_NORMAL, BURST] with pano360 set gives three rows: normal, normal HDR, burst,
            // provided both modes are selectable.
            if (m == Insta360Mode.RECORD_NORMAL && pano360) {
                entries.add(new Insta360ModePickerDialog.Entry(
                        ctx.getString(R.string.devices_insta360_mode_record_normal_hdr),
                        Insta360Mode.RECORD_NORMAL,
                        /* useHdr */ true));
            }
        }
        return entries;
    }
}
