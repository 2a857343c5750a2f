/*
 * Callbacks an implementer supplies for map locking, widget and menu display, warnings, GPX
 * opening, SOS cancelling and teardown.
 */
package com.renvaren.dmd2_map;

public interface CallbacksInterface {
    void setMapLock(boolean isLocked, boolean animate);
    void setWidgetsVisibility(boolean hide);
    void setShowMenu();
    void superDestroy();
    void showWarning();
    void openGPX();
    void cancelSOS();
}
