/*
 * Shows the current speed in a widget, using a compact layout for the side panels and a default
 * layout elsewhere. While resumed, the widget is registered with the location service manager,
 * which pushes ready-formatted speed strings into the value label. The unit label is set from the
 * miles preference on each resume, so a changed preference appears after the next resume. loadView
 * attaches the view and resumes; removeView detaches it and pauses.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvaren.dmd2_location.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class Speed implements SpeedInterface
{

    private final ModulesController modulesController;
    private final View inflatedLayoutView;
    private final View container;

    private final TextView indicator1_value;
    private final TextView indicator1_unit;

    private boolean isResumed=false;

    public Speed(ModulesController modulesController, LayoutInflater inflater, View container, WidgetData.WidgetPanels panel)
    {

        this.modulesController=modulesController;

        // The left and right panels share the panels layout; every other panel value falls to the
        // default layout.
        switch (panel)
        {
            default:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_speed, (ViewGroup) container,false);
                break;
            case left_panel:
            case right_panel:
                inflatedLayoutView= inflater.inflate(R.layout.main_widgets_speed_panels, (ViewGroup) container,false);
                break;
        }



        this.container=container;

        indicator1_value =inflatedLayoutView.findViewById(R.id.indicator1_value);
        indicator1_unit =inflatedLayoutView.findViewById(R.id.indicator1_unit);



    }


    public boolean isResumed() {return isResumed;}
    public void loadView()
    {
        if (inflatedLayoutView!=null)
        {
            ((ViewGroup) container).addView(inflatedLayoutView);
        }
        onResume();
    }

    public void removeView()
    {
        if (inflatedLayoutView!=null)
        {
            ((ViewGroup) container).removeView(inflatedLayoutView);
        }

        onPause();

    }

    public void onPause()
    {

        modulesController.getLocationServiceManager().interfaceRemoveSpeed(this);
        isResumed=false;
    }
    public void onResume()
    {
        // The unit label is set before registering, so the first pushed value already appears
        // beside the matching unit.
        if(modulesController.getPreferencesHelper().isUseMiles())
        {
            indicator1_unit.setText("MPH");
        }else
        {
            indicator1_unit.setText("KM/H");
        }


        // Registration lasts until onPause, which removeView calls after detaching the view.
        modulesController.getLocationServiceManager().interfaceAddSpeed(this);
        isResumed=true;
    }


    /** The location service writes the speed in the unit set by the miles preference. */
    @Override
    public void notifySpeed(String speed)
    {
        indicator1_value.setText(speed);
    }


}
