/*
 * Runs the screen's periodic tasks on the main thread every 30 seconds by reposting itself to the
 * tick handler; the chain stops on the first run that finds that handler null.
 */
package com.renvaren.dmdplayground;

import android.os.Handler;
import android.os.Looper;

public class PeriodicTickRunnable implements Runnable
{
    public final MapScreen screen;
    public PeriodicTickRunnable(MapScreen screen) { this.screen = screen; }

    @Override
    public void run()
    {
        // Post to main thread for UI work
        new Handler(Looper.getMainLooper()).post(() -> MapScreen.runPeriodicTasks(screen));
        // Schedule next tick
        if (MapScreen.getTickHandler(screen) != null) MapScreen.getTickHandler(screen).postDelayed(this, 30_000);
    }
}
