/*
 * Single callback with no arguments or result, signalling readiness to an implementer.
 */
package com.renvaren.dmd2_map.utils;

public interface ReadyInterface {
    void ready();
}
