/*
 * Empty abstract base type with no members or behaviour.
 */
package com.renvaren.dmdplayground.map.offline;

public abstract class OfflineBase {}
