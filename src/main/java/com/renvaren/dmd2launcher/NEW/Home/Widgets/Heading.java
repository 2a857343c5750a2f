/*
 * Shows a compass widget: it inflates a layout into a container and turns a compass image and
 * updates a degree label as heading readings arrive. loadView adds the view and then calls
 * onResume, which registers this object with the location service manager. removeView detaches the
 * view and calls onPause, which unregisters it, so heading updates flow only while the widget is
 * shown. Float readings are throttled to one every half second, which matches the length of the
 * 500 ms rotation animation.
 */
package com.renvaren.dmd2launcher.NEW.Home.Widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvaren.dmd2_location.interfaces.HeadingInterface;
import com.renvaren.dmd2launcher.NEW.Home.WidgetPickerDialog.WidgetData;
import com.renvaren.dmd2launcher.NEW.ModulesController;
import com.renvaren.dmd2launcher.R;

public class Heading implements HeadingInterface
{

    private final ModulesController modulesController;
    private final View inflatedLayoutView;
    private final View container;
    private boolean isResumed=false;

    /**
     * Time in ms of the last accepted heading reading; because it starts at 0, the first reading
     * always gets through.
     */
    private long lastUpdate = 0;
    private final WidgetData.WidgetPanels panel;

    private final ImageView compass_back;
    private final TextView heading_degree_text;
    public Heading(ModulesController modulesController, LayoutInflater inflater, View container, WidgetData.WidgetPanels panel)
    {

        this.modulesController=modulesController;


        inflatedLayoutView= inflater.inflate(R.layout.main_widgets_heading, (ViewGroup) container,false);
        this.container=container;
        this.panel=panel;

        compass_back=inflatedLayoutView.findViewById(R.id.compass_back);
        heading_degree_text=inflatedLayoutView.findViewById(R.id.heading_degree_text);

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
        modulesController.getLocationServiceManager().interfaceRemoveHeading(this);

        isResumed=false;
    }
    public void onResume()
    {

        modulesController.getLocationServiceManager().interfaceAddHeading(this);

        isResumed=true;
    }

    /** The text is written by UpdateRotation from the float reading. */
    @Override
    public void notifyHeadingString(String heading)
    {
    }

    @Override
    public void notifyHeadingFloat(float heading)
    {
        // Readings that arrive within 499 ms of the last accepted one are dropped, so at most one
        // rotation starts per animation. For example, after a reading accepted at t=1000, the next
        // one is accepted only at t>=1500.
        if (System.currentTimeMillis() - lastUpdate > 499)
        {
            // The image is turned by the negative heading, so it rotates against the device's
            // turn.
            UpdateRotation(-heading);
            lastUpdate = System.currentTimeMillis();
        }
    }



    /**
     * Last target angle in degrees. It is never wrapped, so it can grow past ±360 as turns add up.
     */
    float prev_image_rotation=0;
    private void UpdateRotation( float newRotation)
    {
        // Starts from the previous target so each turn continues from the last one, pivoting on
        // the image centre, taking the shorter way round from the previous angle.
        float target = prev_image_rotation + ((((newRotation - prev_image_rotation) % 360) + 540) % 360) - 180;
        // Worked example: with prev 350 and new 10, (10-350)%360 is -340 (Java keeps the sign),
        // +540 gives 200, %360 gives 200, and -180 gives 20. The target is therefore 370, a 20°
        // forward turn instead of 340° back.
        RotateAnimation ra = new RotateAnimation(
                prev_image_rotation,
                target,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        ra.setDuration(500);
        // Fill-after keeps the image at the target angle once the animation ends, instead of
        // letting it snap back to its unrotated layout.
        ra.setFillAfter(true);
        compass_back.startAnimation(ra);
        // Stored so the next animation starts where this one ends.
        prev_image_rotation =target;

        // Negating again gives back the original heading, and the int cast truncates toward zero,
        // so 123.7 shows as 123°.
        String text= (int)-newRotation+"\u00b0";
        heading_degree_text.setText(text);

    }


}
