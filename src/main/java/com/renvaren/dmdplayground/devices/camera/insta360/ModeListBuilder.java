/*
 * Turns a list of capture modes into option items for the camera options panel. It keeps only
 * modes that have a label resource and that the SDK says support capture. Labels come from a fixed
 * table that maps each mode to a resource, with the constant name as fallback text.
 */
package com.renvaren.dmdplayground.devices.camera.insta360;

import android.content.Context;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.devices.camera.insta360.ui.CameraOptionsPanel;

import java.util.ArrayList;
import java.util.List;

public abstract class ModeListBuilder {

    /**
     * modes is a raw list whose elements must be CaptureMode, or the cast throws
     * ClassCastException. Null elements are skipped because getLabelRes(null) is 0, and a null
     * list gives an empty, modifiable result.
     */
    public static List buildItems(Context context, List modes, boolean addOptionsItems) {
        List items = new ArrayList();
        if (modes == null) {
            return items;
        }

        for (Object obj : modes) {
            CaptureMode mode = (CaptureMode) obj;
            if (!isSupported(mode)) {
                continue;
            }

            // The false flag marks a plain mode item. With addOptionsItems set, RECORD_NORMAL is
            // followed by one extra item for the same mode with the flag true, so [RECORD_NORMAL,
            // BURST] yields three items when both are supported.
            items.add(new CameraOptionsPanel.OptionItem(getLabel(context, mode), mode, false));

            if (mode == CaptureMode.RECORD_NORMAL && addOptionsItems) {
                items.add(new CameraOptionsPanel.OptionItem(context.getString(ResourceIds2.insta360ModeRecordNormalExtra), CaptureMode.RECORD_NORMAL, true));
            }
        }

        return items;
    }

    public static boolean isSupported(CaptureMode mode) {
        return getLabelRes(mode) != 0 && mode.supportsCapture();
    }

    public static String getLabel(Context context, CaptureMode mode) {
        if (mode == null) {
            return "";
        }
        int labelRes = getLabelRes(mode);
        if (labelRes != 0) {
            return context.getString(labelRes);
        }
        return mode.name();
    }

    public static int getLabelRes(CaptureMode mode) {
        // Needed before the switch, since switching on a null enum throws NullPointerException.
        if (mode == null) {
            return 0;
        }
        switch (mode) {
            case RECORD_NORMAL:
                return ResourceIds2.insta360ModeRecordNormal;
            case HDR_RECORD:
                return ResourceIds2.insta360ModeHdrRecord;
            case TIMELAPSE:
                return ResourceIds2.insta360ModeTimelapse;
            case TIME_SHIFT:
                return ResourceIds2.insta360ModeTimeShift;
            case BULLETTIME:
                return ResourceIds2.insta360ModeBulletTime;
            case LOOPER_RECORDING:
                return ResourceIds2.insta360ModeLoopRecording;
            case SUPER_RECORD:
                return ResourceIds2.insta360ModeSuperRecord;
            case SLOW_MOTION:
                return ResourceIds2.insta360ModeSlowMotion;
            case SELFIE_RECORD:
                return ResourceIds2.insta360ModeSelfieRecord;
            case PURE_RECORD:
                return ResourceIds2.insta360ModePureRecord;
            case CAPTURE_NORMAL:
                return ResourceIds2.insta360ModeCaptureNormal;
            case HDR_CAPTURE:
                return ResourceIds2.insta360ModeHdrCapture;
            case NIGHT_SCENE:
                return ResourceIds2.insta360ModeNightScene;
            case BURST:
                return ResourceIds2.insta360ModeBurst;
            case INTERVAL_SHOOTING:
                return ResourceIds2.insta360ModeInterval;
            case STARLAPSE_SHOOTING:
                return ResourceIds2.insta360ModeStarlapse;
            // Every CaptureMode constant has a case above; a 0 here makes isSupported report the
            // mode as unsupported and makes getLabel fall back to the constant name.
            default:
                return 0;
        }
    }
}
