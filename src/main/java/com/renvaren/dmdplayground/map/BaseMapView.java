/*
 * Package declaration for an abstract map view base type with no members.
 */
package com.renvaren.dmdplayground.map;

public abstract class BaseMapView {
}
