/*
 * Empty abstract class that declares no fields, constructors or methods.
 */
package com.renvaren.dmdplayground.alerts;

public abstract class AlertAbstractD {}
