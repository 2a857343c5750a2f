/*
 * Reports the end of a widget pick; true means a widget was saved.
 */
package com.renvaren.dmd2launcher.Home.Widgets.SystemWidgets;

public interface SystemWidgetLoadInterface {

    public void loadWidgetToView(boolean status);

}
