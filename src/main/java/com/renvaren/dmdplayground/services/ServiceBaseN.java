/*
 * Empty abstract class that declares no members or behavior of its own.
 */
package com.renvaren.dmdplayground.services;

public abstract class ServiceBaseN {
}
