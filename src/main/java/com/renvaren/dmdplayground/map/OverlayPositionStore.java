package com.renvaren.dmdplayground.map;

import android.content.Context;

import com.renvaren.dmdplayground.PipState;

/**
 * Decides where a dragged overlay card or map button goes back to when its saved position is
 * restored, and keeps such positions on screen.
 */
public final class OverlayPositionStore {

    public enum Action { USE_DEFAULT, APPLY, APPLY_CLAMPED, DEFER, SKIP_TRANSIENT }

    public static final class Outcome {
        public final Action action;
        public final float x;
        public final float y;

        Outcome(Action action, float x, float y) {
            this.action = action;
            this.x = x;
            this.y = y;
        }
    }

    private OverlayPositionStore() {
    }

    /** A picture-in-picture window is transient: positions are neither saved nor clamped there. */
    public static boolean isTransientWindow(Context context) {
        return PipState.isInPipMode();
    }

    /** Keeps a card of {@code cardSize} inside {@code parentSize}, pinned to 0 when it is larger. */
    public static float clampAxis(float value, int parentSize, int cardSize) {
        return Math.max(0, Math.min(value, parentSize - cardSize));
    }

    /**
     * No saved position keeps the default layout; a window or card not laid out yet defers with
     * the saved position; otherwise the saved position applies, clamped when it would leave the
     * parent.
     */
    public static Outcome decideRestore(Context context, boolean hasSaved, float savedX, float savedY,
                                        int parentW, int parentH, int cardW, int cardH) {
        if (!hasSaved) return new Outcome(Action.USE_DEFAULT, 0, 0);
        if (isTransientWindow(context)) return new Outcome(Action.SKIP_TRANSIENT, savedX, savedY);
        if (parentW <= 0 || parentH <= 0 || cardW <= 0 || cardH <= 0) {
            return new Outcome(Action.DEFER, savedX, savedY);
        }
        float x = clampAxis(savedX, parentW, cardW);
        float y = clampAxis(savedY, parentH, cardH);
        return new Outcome(x == savedX && y == savedY ? Action.APPLY : Action.APPLY_CLAMPED, x, y);
    }
}
