/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.renvaren.dmd2_map.GpxManager;

public class RouteInstructions {
}
