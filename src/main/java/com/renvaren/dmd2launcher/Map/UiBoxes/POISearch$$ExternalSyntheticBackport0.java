/*
 * Declares an empty public final class with no fields, methods or behavior.
 */
package com.renvaren.dmd2launcher.Map.UiBoxes;

public final class POISearch$$ExternalSyntheticBackport0 {
}
