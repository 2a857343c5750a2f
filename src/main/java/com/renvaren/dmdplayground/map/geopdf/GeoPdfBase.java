/*
 * Empty abstract base class for the geopdf package; it declares no members.
 */
package com.renvaren.dmdplayground.map.geopdf;

public abstract class GeoPdfBase {
}
