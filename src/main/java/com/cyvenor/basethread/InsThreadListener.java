package com.cyvenor.basethread;

/**
 * Callbacks of one task: handed to its pool, about to run, finished running.
 */
public interface InsThreadListener {

    void onAdded();

    void onPreRun();

    void onPostRun();
}
