/*
 * Callbacks that report a calculation's outcome: missing segments, a ready track, or an error
 * message.
 */
package com.renvaren.dmd2_map.Router;

public interface CalculatorInterface {
    void missingSegments();
    void trackReady(boolean newOrContinue);
    void calculationError(String message);
}
