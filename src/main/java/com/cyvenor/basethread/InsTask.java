package com.cyvenor.basethread;

/**
 * Handle of a task handed to InsThreadManager.execute/executeDelay; InsTaskImpl implements it.
 */
public interface InsTask {

    boolean isCanceled();

    boolean isDone();

    /** Cancels a task that has not started yet; false once it runs. */
    boolean cancel();
}
