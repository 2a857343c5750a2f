/*
 * Empty placeholder type with no fields or behaviour.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets;

public class MapEmpty
{
}
