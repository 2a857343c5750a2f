package com.renvaren.dmd2launcher.LocationHandling.recorder;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.renvaren.dmd2_crash_report.SessionLogger;
import com.renvaren.dmd2_location.LocationServiceManager;
import com.renvaren.dmd2_location.recorder.database.EntityRecorderPoint;
import com.renvaren.dmd2launcher.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's GPX recorder is the location module's (com.renvaren.dmd2_location.recorder), run on
 * its own thread, with the members the launcher calls beside the module's.
 */
public class GpxRecorderManager extends com.renvaren.dmd2_location.recorder.GpxRecorderManager {

    private final Handler recorderThread;
    private final LocationServiceManager serviceManager;

    public GpxRecorderManager(Context context) {
        this(context, newRecorderThread());
    }

    private GpxRecorderManager(Context context, Handler recorderThread) {
        this(context, recorderThread, new LocationServiceManager(context, null, new SessionLogger(context, BuildConfig.VERSION_NAME, "")));
    }

    private GpxRecorderManager(Context context, Handler recorderThread, LocationServiceManager serviceManager) {
        super(context, recorderThread, new Handler(Looper.getMainLooper()), serviceManager);
        this.recorderThread = recorderThread;
        this.serviceManager = serviceManager;
    }

    /** The recorder hands each saved point, waypoint, state change and clear to the listener. */
    public void interfaceAddRecorderListener(RecorderInterface listener) {
        serviceManager.interfaceAddRecorderListener(listener);
    }

    public void interfaceRemoveRecorderListener(RecorderInterface listener) {
        serviceManager.interfaceRemoveRecorderListener(listener);
    }

    private static Handler newRecorderThread() {
        HandlerThread thread = new HandlerThread("GpxRecorder");
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Reloads a recording left in the database. */
    public void onResume() {
        onStart();
    }

    /** The recording stays in the database while the launcher is paused. */
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recorderThread.getLooper().quitSafely();
    }

    /** Metres between the recorded points, summed within each track. */
    public double getDistance() {
        List<EntityRecorderPoint> points = new ArrayList<>(getRecorderPoints());
        double meters = 0;
        float[] result = new float[1];
        for (int i = 1; i < points.size(); i++) {
            EntityRecorderPoint a = points.get(i - 1);
            EntityRecorderPoint b = points.get(i);
            if (a.getTrackId() != b.getTrackId()) continue;
            Location.distanceBetween(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude(), result);
            meters += result[0];
        }
        return meters;
    }
}
