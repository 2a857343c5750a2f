/*
 * Declares an abstract class with no members, so subclasses inherit no state or behavior.
 */
package com.renvaren.dmdplayground.map.offline;

public abstract class MapSourceBase {
}
