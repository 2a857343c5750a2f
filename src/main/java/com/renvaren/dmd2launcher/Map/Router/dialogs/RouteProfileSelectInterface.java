/*
 * Declares the callbacks that receive the profile dialog's outcome: a chosen profile name, a
 * planner start or a cancel.
 */
package com.renvaren.dmd2launcher.Map.Router.dialogs;

public interface RouteProfileSelectInterface {

    void SetProfile(String profile);

    void StartPlanner();

    void CancelDialog();
}
