/*
 * Single callback that receives a widget type and a slot number, both as ints.
 */
package com.renvaren.dmd2launcher.Map.Interfaces;

public interface WidgetSelectorInterface {

    public void ApplyWidget(int widgetType, int slot);

}
