/*
 * Listener whose setProgress receives the percentages that saveToFile posts while saving.
 */
package com.renvaren.dmd2launcher.LocationHandling.recorder;

public interface RecordSavingProgress extends com.renvaren.dmd2_location.recorder.RecordSavingProgress {
    void setProgress(int pro);
    void finished();
}
