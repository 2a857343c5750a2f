package com.renvaren.dmdplayground.map.views;

import android.graphics.Bitmap;

import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.map.gpx.RouteInstruction;

/**
 * The map's turn-instruction marker icons: the round turn glyphs of {@link TurnIcons} (and its
 * bitmap cache), keyed by an instruction point's type, whose names are those of the turn types.
 */
public final class InstructionIconGenerator {

    private InstructionIconGenerator() {}

    public static Bitmap getIconBitmap(int sizePx, InstructionPoint.InstructionType type, int exitNumber) {
        return getIconBitmap(sizePx, type, exitNumber, Double.NaN);
    }

    /** turnAngleDeg: a roundabout's turn angle (NaN when unknown: the exits are then stepped evenly). */
    public static Bitmap getIconBitmap(int sizePx, InstructionPoint.InstructionType type, int exitNumber,
                                       double turnAngleDeg) {
        return TurnIcons.getCachedTurnBitmap(sizePx, RouteInstruction.TurnType.valueOf(type.name()),
                exitNumber, turnAngleDeg);
    }
}
