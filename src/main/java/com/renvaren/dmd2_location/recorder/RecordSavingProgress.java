/*
 * Receives save progress as a percentage, plus a completion signal.
 */
package com.renvaren.dmd2_location.recorder;

public interface RecordSavingProgress {

    void finished();
    void setProgress(int value);
}
