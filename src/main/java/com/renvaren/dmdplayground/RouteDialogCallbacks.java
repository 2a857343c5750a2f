/*
 * Answers the route dialog: positive only shows that archiving is unsupported; negative deletes
 * the GPX file, sets screen.deleting and posts finishRouteDelete with the content view; dismissal
 * resets dialog state unless the screen is already dismissing.
 */
package com.renvaren.dmdplayground;

import android.widget.FrameLayout;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.views.DialogManager;

public class RouteDialogCallbacks implements DialogManager.DialogCallback {

    public RouteDialogCallbacks(MapScreen screen, GpxFile file, FrameLayout content) {
        this.file = file;
        this.content = content;
        this.screen = screen;
    }

    private final GpxFile file;
    private final FrameLayout content;
    private final MapScreen screen;

    @Override
    public void onPositive() {
        screen.showToast(screen.activity.getString(R.string.archive_not_supported));
    }

    @Override
    public void onNegative() {
        screen.deleteGpx(file);
        // The flag is set after deleteGpx and before the posted cleanup runs.
        screen.deleting = true;
        screen.mainHandler.post(() -> screen.finishRouteDelete(file, content));
    }

    @Override
    public void onDismiss() {
        if (!screen.dismissing) {
            screen.resetDialogState();
        }
    }
}
