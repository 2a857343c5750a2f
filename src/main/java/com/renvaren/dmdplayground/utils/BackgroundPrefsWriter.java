package com.renvaren.dmdplayground.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs preference writes on one background daemon thread.
 */
public abstract class BackgroundPrefsWriter {

    private static final String TAG = "BackgroundPrefsWriter";

    /**
     * One thread runs writes in submission order. As a daemon it doesn't keep the process alive.
     */
    public static final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PrefsWriter");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Commits prepared preference changes on the background writer.
     */
    public static void commitInBackground(SharedPreferences.Editor editor) {
        if (editor == null) {
            return;
        }
        // commit() writes to disk synchronously, so it runs on the writer thread and the caller
        // doesn't wait. Its result is ignored.
        runInBackground(editor::commit);
    }

    /**
     * Runs an arbitrary prefs-touching operation on the background preference writer, or inline
     * if the writer rejects it.
     */
    public static void runInBackground(Runnable operation) {
        if (operation == null) {
            return;
        }
        try {
            writer.execute(() -> {
                try {
                    operation.run();
                } catch (Throwable operationError) {
                    // execute() gives the caller no result, so failures are only logged here.
                    Log.w(TAG, "prefs write failed", operationError);
                }
            });
        } catch (Throwable schedulingError) {
            Log.w(TAG, "writer rejected the task, running inline", schedulingError);
            // This runs on the caller's thread, and an exception from it reaches the caller.
            operation.run();
        }
    }
}
