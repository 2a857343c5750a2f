/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.renvaren.dmdplayground.map.offline;

public abstract class MapEntryBase {
}
