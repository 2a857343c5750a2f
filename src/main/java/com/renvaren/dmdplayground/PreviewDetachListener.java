package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import android.util.Log;
import android.view.View;

import com.renvaren.dmdplayground.map.views.RouteProfileView;

// Drops the "Choose Route Type" preview when its view is detached without a dismiss.
public class PreviewDetachListener implements View.OnAttachStateChangeListener {
    public final MapScreen mapScreen;
    public final RouteProfileView profileView;
    public final View anchorView;

    public PreviewDetachListener(MapScreen mapScreen, RouteProfileView profileView, View anchorView) {
        this.mapScreen = mapScreen;
        this.profileView = profileView;
        this.anchorView = anchorView;
    }

    @Override public void onViewAttachedToWindow(View v) { }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Posted so the check runs after the detach completes; an anchor that is attached again by
        // then keeps the preview.
        mainHandler(mapScreen).post(() -> {
            // Act only while this is still the current preview and its anchor is off the window.
            if (getPreviewProfileView(mapScreen) != profileView || anchorView.isAttachedToWindow()) return;
            Log.i("NavPreview", "Choose Route Type left the screen without a dismiss \u2014 dropping the preview");
            // The preview is dismissed, flagged inactive and cleared before the preview UI is
            // updated.
            dismissNavPreview(mapScreen);
            setPreviewActive(mapScreen, false);
            setPreviewProfileView(mapScreen, null);
            updateNavPreview(mapScreen);
        });
    }
}
