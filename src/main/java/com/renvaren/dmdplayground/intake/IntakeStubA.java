/*
 * Empty abstract placeholder type with no members and no behaviour.
 */
package com.renvaren.dmdplayground.intake;

public abstract class IntakeStubA {}
