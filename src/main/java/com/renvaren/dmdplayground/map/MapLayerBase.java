package com.renvaren.dmdplayground.map;

/**
 * Abstract base with no members, state or behaviour of its own.
 */
public abstract class MapLayerBase {
}
