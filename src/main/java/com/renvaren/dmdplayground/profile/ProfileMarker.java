/*
 * An empty abstract class with no members, state or behaviour.
 */
package com.renvaren.dmdplayground.profile;

public abstract class ProfileMarker {}
