/*
 * Base for home-screen indicator widgets. A constructor either inflates a layout for the panel or
 * takes a ready-made view, finds the value text view, sets a default text and adds the view to the
 * container. Subclasses attach data sources through onListenerRegister and onListenerUnregister.
 * onResume and onPause call these only when the resumed flag actually flips, so repeated resumes
 * or pauses never register or unregister twice. Values can arrive on any thread and go through
 * safeSetText, which posts the change to the main thread handler.
 */
package com.renvaren.dmd2launcher.Home.Widgets.Indicators.Sensors;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;

public abstract class IndicatorSensor {
    protected final ModulesController modulesController;
    protected final View container;
    protected final AppCompatTextView indicator1_value;
    protected final View inflatedLayoutView;
    /**
     * Starts false, so the first onResume registers listeners and a pause before any resume does
     * nothing.
     */
    private boolean isResumed = false;

    protected IndicatorSensor(ModulesController inModulesController, View inContainer, WidgetData.WidgetPanels panel, String defaultValue){
        modulesController = inModulesController;

        container = inContainer;

        inflatedLayoutView = inflatePanelLayout(modulesController, container, panel);

        indicator1_value = inflatedLayoutView.findViewById(R.id.indicator1_value);
        if (defaultValue != null){
            indicator1_value.setText(defaultValue);
        }
        ((ViewGroup) inContainer).addView(inflatedLayoutView);
    }

    protected IndicatorSensor(ModulesController inModulesController, View inContainer, View customInflatedView, String defaultValue){
        modulesController = inModulesController;

        container = inContainer;

        inflatedLayoutView = customInflatedView;

        indicator1_value = inflatedLayoutView.findViewById(R.id.indicator1_value);
        // Custom layouts may lack the value view, so the default text is set only when it exists;
        // safeSetText makes the same null check later.
        if (defaultValue != null && indicator1_value != null){
            indicator1_value.setText(defaultValue);
        }
        ((ViewGroup) inContainer).addView(customInflatedView);
    }

    private static View inflatePanelLayout(ModulesController mc, View container, WidgetData.WidgetPanels panel){
        // center_top and center_bottom share the wide layout, while roadbook and map_widgets each
        // get their own. Every other panel falls back to the plain numeric layout. attachToRoot is
        // false because the constructor adds the view itself.
        switch (panel){
            case center_top:
            case center_bottom:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_wide, (ViewGroup) container, false);
            case roadbook:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_roadbook, (ViewGroup) container, false);
            case map_widgets:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_big, (ViewGroup) container, false);
            default:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric, (ViewGroup) container, false);
        }
    }

    /**
     * Static so that subclasses can call it inside their super(...) argument before the instance
     * exists. It mirrors inflatePanelLayout but picks the bar variants, except map_widgets, which
     * gets the same big layout in both.
     */
    protected static View inflateBarLayout(ModulesController mc, View container, WidgetData.WidgetPanels panel){
        switch (panel){
            case center_top:
            case center_bottom:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_wide_bar, (ViewGroup) container, false);
            case roadbook:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_roadbook_bar, (ViewGroup) container, false);
            case map_widgets:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_big, (ViewGroup) container, false);
            default:
                return mc.getInflater().inflate(R.layout.home_widgets_sensors_numeric_bar, (ViewGroup) container, false);
        }
    }

    public abstract String getLabel();

    public void onLongPress(){
    }

    /**
     * Only detaches the view and does not pause, so listeners stay registered unless onPause is
     * also called.
     */
    public void removeView(){
        if (inflatedLayoutView != null){
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }
    }

    public boolean isResumed() {
        return isResumed;
    }

    public void onPause(){
        if (isResumed) {
            isResumed = false;
            onListenerUnregister();
        }
    }

    public void onResume(){
        if (!isResumed) {
            isResumed = true;
            onListenerRegister();
        }
    }

    /**
     * The empty defaults let widgets without a data source skip registration entirely.
     */
    protected void onListenerRegister() {}
    protected void onListenerUnregister() {}

    //sets the text but only if the text has changed
    protected void safeSetText(String inText){
        if (indicator1_value != null) {
            if (!indicator1_value.getText().equals(inText)) {
                // Posting lets worker tasks from runMultiThread call this, while the view itself
                // is only touched on the main thread.
                modulesController.getMainThreadHandler().post(() -> indicator1_value.setText(inText));
            }
        }
    }
}
