/*
 * Callback contract a route-profile dialog uses to report cancel or the chosen profile name.
 */
package com.renvaren.dmd2_map.Router.dialogs;

public interface RouteProfileSelectInterface {
    void CancelDialog();

    void SetProfile(String profileString);
}
