package com.renvaren.dmdplayground.views;

import android.content.Context;
import android.widget.ScrollView;

import com.renvaren.dmdplayground.utils.DisplayUtils;

public class FadingScrollView extends ScrollView {

    public FadingScrollView(Context c) {
        super(c);

        setupFadingEdge();
    }

    /**
     * Final because the constructor calls it, so an override would run before a subclass's own
     * fields are initialized.
     */
    public final void setupFadingEdge() {
        // Enable the vertical fading edge and set its length
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength(DisplayUtils.getScaledPx(28));
    }

    @Override
    public float getTopFadingEdgeStrength() {
        // No fade at the top edge, only at the bottom
        return 0.0f;
    }
}
