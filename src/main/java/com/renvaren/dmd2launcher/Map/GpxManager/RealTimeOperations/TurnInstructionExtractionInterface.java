/*
 * Callback fired when turn instruction extraction finishes, with a reset flag.
 */
package com.renvaren.dmd2launcher.Map.GpxManager.RealTimeOperations;

public interface TurnInstructionExtractionInterface{
    void turnInstructionComplete(boolean reset);
}
