/*
 * Callback interface with one no-argument method, ready(), that returns nothing.
 */
package com.renvaren.dmd2launcher.Map.utils;

public interface ReadyInterface {
    void ready();
}
