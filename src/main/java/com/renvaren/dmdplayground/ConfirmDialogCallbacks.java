/*
 * Answers a three-way confirmation dialog about a route split. Each of the five callbacks runs the
 * supplied action first. A positive answer hands the split to the screen. A negative answer posts
 * a task that resumes the route named by routeKey. The alternate answer records dismissKey as
 * dismissed.
 */
package com.renvaren.dmdplayground;

import com.renvaren.dmdplayground.map.GeoMath;
import com.renvaren.dmdplayground.views.DialogManager;

public class ConfirmDialogCallbacks implements DialogManager.DialogCallback
{
    /**
     * Runs on every callback invocation, including onShown and onDismiss, not once per dialog.
     */
    public final Runnable action;
    public final GeoMath.SplitResult split;
    public final String routeKey;
    public final String dismissKey;
    public final MapScreen screen;
    public ConfirmDialogCallbacks(MapScreen screen, Runnable action, GeoMath.SplitResult split, String routeKey, String dismissKey){
        this.action = action;
        this.split = split;
        this.routeKey = routeKey;
        this.dismissKey = dismissKey;
        this.screen = screen;
    }

    @Override
    public void onPositive() {
        action.run();
        MapScreen.onSplitConfirmed(screen, split);
    }
    @Override
    public void onNegative() {
        action.run();
        MapScreen.getMainHandler(screen).post(() -> MapScreen.resumeRoute(screen, routeKey));
    }
    @Override
    public void onAlternate() {
        action.run();
        MapScreen.getDismissedKeys(screen).add(dismissKey);
        // The key is added to the dismissed set first; the route prompt is hidden only when that
        // key is the active one and the pins view exists.
        if (dismissKey.equals(MapScreen.getActiveKey(screen))) {
            if (MapScreen.getHubPlacePins(screen) != null) MapScreen.getHubPlacePins(screen).hideRoutePrompt();
        }
    }
    @Override
    public void onShown() {
        action.run();
    }
    @Override
    public void onDismiss() {
        action.run();
    }
}
