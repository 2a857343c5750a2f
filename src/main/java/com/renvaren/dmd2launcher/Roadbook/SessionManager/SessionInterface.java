/*
 * Callbacks through which the session manager dialog reports renames, active-session deletion,
 * location, load and close requests to its owner.
 */
package com.renvaren.dmd2launcher.Roadbook.SessionManager;

import com.renvaren.dmd2launcher.RoomDB.EntityRoadbook;

public interface SessionInterface {

    void replaceActiveDBName(final String name);
    void resetOpenDBSession();
    void viewLocation(final EntityRoadbook roadbook);
    void loadSession(final EntityRoadbook roadbook);
    void CloseDialog();
}
