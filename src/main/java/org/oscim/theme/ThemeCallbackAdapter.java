/*
 * Abstract base whose methods return their last argument as is, so a subclass overrides only the
 * callbacks it needs to change.
 */
package org.oscim.theme;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.theme.styles.RenderStyle;

/**
 * Theme callback that returns every value unchanged.
 */
public abstract class ThemeCallbackAdapter implements ThemeCallback {

    /**
     * The element is not read, so it may be null; the text comes back unchanged.
     */
    public String getText(MapElement element, String text) {
        return text;
    }

    public Bitmap getBitmap(Bitmap bitmap) {
        return bitmap;
    }

    @Override
    public int getColor(RenderStyle style, int color) {
        return color;
    }

    /**
     * The key and value arrays are never read, so null arrays are accepted.
     */
    public int getColor(String[] keys, String[] vals, int color) {
        return color;
    }
}
