/*
 * Callback receiving whether the OBD connection is currently up.
 */
package com.renvaren.dmd2launcher.OBD.Interfaces;

public interface ConnectionStatus
{
    void isConnected(boolean isConnected);
}
