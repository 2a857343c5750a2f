/*
 * Callback contract for route calculation: reports a ready track and whether it deviated, hands
 * over instruction nodes, and signals errors or missing segments.
 */
package com.renvaren.dmd2launcher.Map.Router;

import com.renvaren.dmd2launcher.Map.Router.core.OsmNodeNamed;
import com.renvaren.dmd2launcher.Map.Router.core.OsmTrack;

import java.util.List;

public interface CalculatorInterface
{
    void trackReady(boolean deviated);

    void getInstructions(OsmTrack track, List<OsmNodeNamed> instructions);

    void calculationError(String error);

    void missingSegments();
}
