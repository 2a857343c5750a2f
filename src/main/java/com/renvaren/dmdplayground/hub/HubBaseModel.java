/*
 * Empty abstract base type that declares no fields or methods of its own.
 */
package com.renvaren.dmdplayground.hub;

public abstract class HubBaseModel {
}
