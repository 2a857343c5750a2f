/*
 * Shows an overlay on the dashboard that lets the user pick which widget goes into a given slot,
 * and reports the choice back through a listener. Show inflates the layout into the destination
 * view, blocks the bottom menu and wires each widget icon and the select and cancel buttons. It
 * then hides the icons of widgets already placed in a visible slot, as read from stored
 * preferences. Every button plays an animation and then, after a short delay on the main thread,
 * calls ApplyWidget with a widget number and the slot index given to Show. The caller sets the
 * listener before any click and later calls Remove with the same destination view, which takes the
 * overlay out and unblocks the bottom menu.
 */
package com.renvaren.dmd2launcher.Dashboard.Dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;

/**
 * Holds one inflated overlay at a time in LayoutView, shared by Show, Remove and HideWidget. Each
 * Show should be followed by one Remove before the next Show, because a second Show overwrites the
 * field and the earlier view can no longer be removed through this object.
 */
public class WidgetSelector
{
    /**
     * Receives every selection and stays null until setListener runs. Each click handler reads it
     * only when its delayed runnable fires, so a click that runs before setListener ends in a
     * NullPointerException.
     */
    private WidgetSelectorInterface SetWidget;

    /**
     * Replaces any earlier listener. Because the posted runnables read this field when they run, a
     * click already posted but not yet run also reports to the latest listener.
     */
    public void setListener(WidgetSelectorInterface listener)
    {
        this.SetWidget = listener;
    }

    /**
     * Undoes Show by turning the bottom menu back on and detaching the overlay. It uses the view
     * stored by the last Show, so DestinationView must be the same parent passed there for the
     * removal to find it.
     */
    public void Remove(ViewGroup DestinationView)
    {
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);

        DestinationView.removeView(LayoutView);
    }
    /**
     * Root of the inflated selector layout. Show sets it, and Remove and HideWidget read it, so
     * both need Show to have run first.
     */
    View LayoutView=null;

    /**
     * widgetIndex is the dashboard slot being edited. It is not read here except to be passed back
     * as the second ApplyWidget argument; the first argument is the chosen widget number.
     */
    public void Show (Context context, ViewGroup DestinationView, LayoutInflater LInflater, int widgetIndex)
    {
        // Blocks the bottom menu while the overlay is up. Only Remove turns it back on, so a Show
        // that is never followed by Remove leaves the menu blocked.
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);

        // attachToRoot is false, so inflate uses DestinationView only for layout parameters and
        // returns the new root. That root is then added by hand and kept in LayoutView for later
        // removal.
        LayoutView =LInflater.inflate(R.layout.dashboard_widget_selector,DestinationView,false);
        DestinationView.addView(LayoutView);

        // Shared by every icon's focus listener, each of which writes the description of the icon
        // that gained focus into it.
        TextView textDescription = (TextView) LayoutView.findViewById(R.id.text_description);

        ConstraintLayout layout_close=(ConstraintLayout) LayoutView.findViewById(R.id.cancel_button);
        layout_close.setOnClickListener(view ->
        {
            // ZoomOut and ZoomIn are started back to back on the same view, each lasting 100 ms.
            // The 150 ms delay below is longer than either, so the listener runs after both
            // animations.
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(layout_close);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(layout_close);

            // 99999 in both arguments tells the listener the selection was cancelled
            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(99999, 99999),150);
        });

        ConstraintLayout layout_select=(ConstraintLayout) LayoutView.findViewById(R.id.select_button);
        // Container whose focused direct child the select button reads to decide the result.
        LinearLayout scroller=(LinearLayout) LayoutView.findViewById(R.id.scroller);
        // Select reports whichever icon holds focus inside the scroller, not one remembered from
        // earlier clicks, so focus navigation decides what is sent.
        layout_select.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(layout_select);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(layout_select);

            // Focus is read when this delayed runnable runs, 150 ms after the click, not at the
            // moment of the click.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
            {
                // With no focused child the result falls back to 0, the same number the none icon
                // sends.
                int selectedWidget = 0;
                if(scroller.getFocusedChild() != null)
                {
                    // The tag is turned into text and parsed. Every direct child of the scroller
                    // that can hold focus must carry a tag whose text is a decimal integer, or
                    // parseInt throws NumberFormatException inside the posted runnable.
                    selectedWidget = Integer.parseInt(scroller.getFocusedChild().getTag()+"");
                }

                SetWidget.ApplyWidget(selectedWidget, widgetIndex);
            }
            ,150);
        });


        //region NONE
        ImageView widget_0=(ImageView) LayoutView.findViewById(R.id.none);
        // Each icon click sends its own fixed widget number together with the slot index: 0 here
        // and 1 to 7 in the regions below. The same pattern repeats for each icon, so a new widget
        // needs a new region, a new number and a matching case in HideWidget.
        widget_0.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_0);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_0);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(0, widgetIndex),150);
        });

        // Only gaining focus updates the description. Losing focus leaves the text in place, so it
        // shows the last icon that gained focus.
        widget_0.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.none_empty_widget_desc));
            }
        });
        //endregion


        //region SPEED
        ImageView widget_1=(ImageView) LayoutView.findViewById(R.id.speed);
        // Number 1 here matches case 1 in HideWidget, which hides this same speed view. The two
        // mappings must stay in step.
        widget_1.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_1);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_1);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(1, widgetIndex),150);
        });

        widget_1.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.speed_widget_desc));
            }
        });
        //endregion

        //region APPS
        ImageView widget_2=(ImageView) LayoutView.findViewById(R.id.apps);
        widget_2.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_2);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_2);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(2, widgetIndex),150);
        });

        widget_2.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.fav_apps_widgets));
            }
        });
        //endregion


        //region TRIP
        ImageView widget_3=(ImageView) LayoutView.findViewById(R.id.trip);
        // Trip sends 3, which HideWidget maps back to R.id.trip.
        widget_3.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_3);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_3);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(3, widgetIndex),150);
        });

        widget_3.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.trip_info));
            }
        });
        //endregion

        //region CLOCK
        ImageView widget_4=(ImageView) LayoutView.findViewById(R.id.clock);
        widget_4.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_4);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_4);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(4, widgetIndex),150);
        });

        widget_4.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.digital_clock));
            }
        });
        //endregion

        //region COMPASS
        ImageView widget_5=(ImageView) LayoutView.findViewById(R.id.compass);
        widget_5.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_5);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_5);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(5, widgetIndex),150);
        });

        widget_5.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.compass_widget));
            }
        });
        //endregion

        //region SYSTEM
        ImageView widget_6=(ImageView) LayoutView.findViewById(R.id.syswidget);
        // Number 6 has no case in HideWidget, so this icon stays visible whatever the stored slots
        // hold.
        widget_6.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_6);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_6);

            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(6, widgetIndex),150);
        });

        widget_6.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.system_widget));
            }
        });
        //endregion

        //region LOGO
        ImageView widget_7=(ImageView) LayoutView.findViewById(R.id.logo);
        widget_7.setOnClickListener(view ->
        {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_7);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .repeat(0)
                    .playOn(widget_7);

            // Logo sends 7, and HideWidget's case 7 hides R.id.logo.
            new Handler(Looper.getMainLooper()).postDelayed(() -> SetWidget.ApplyWidget(7, widgetIndex),150);
        });

        widget_7.setOnFocusChangeListener((view, focused) ->
        {
            if(focused)
            {
                textDescription.setText(context.getString(R.string.logo_widget));
            }
        });
        //endregion



        widget_0.requestFocus();

        // Hide the widgets that are already placed in a visible dashboard slot
        if(MainActivity.PortraitMode)
        {
            // Each slot is skipped when its stored widget number is 0 or its visibility flag is
            // false. Otherwise the number is read again and passed to HideWidget. When the key is
            // stored, both reads return the same value, and the defaults matter only when it is
            // absent. The none icon was given focus just above and has no case in HideWidget, so
            // it is never hidden and focus stays on a visible view. In portrait with nothing
            // stored, slots 1, 4 and 7 pass, hiding speed (1), apps (2) and compass (5).
            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_1",1) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_1",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_1",1));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_2",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_2",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_2",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_3",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_3",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_3",3));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_4",2) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_4",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_4",2));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_5",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_5",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_5",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_6",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_6",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_6",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_7",3) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_7",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_7",5));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_8",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_8",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_8",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_9",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_9",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_9",4));
            }

        }
        else
        {


            // Landscape uses the same keys but different defaults for slots 3 and 9. With nothing
            // stored, slots 1, 3, 4, 7 and 9 pass, hiding speed (1), trip (3), apps (2), compass
            // (5) and clock (4). That leaves none, system and logo shown.
            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_1",1) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_1",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_1",1));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_2",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_2",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_2",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_3",3) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_3",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_3",3));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_4",2) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_4",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_4",2));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_5",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_5",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_5",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_6",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_6",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_6",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_7",5) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_7",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_7",5));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_8",0) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_8",false))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_8",0));
            }

            if(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_9",4) != 0 && PreferencesInstance.getInstance().getPreferences(context).getBoolean("visibility_9",true))
            {
                HideWidget(PreferencesInstance.getInstance().getPreferences(context).getInt("widget_9",4));
            }

        }

    }

    /**
     * Maps a widget number to its icon and sets it GONE, so it takes no space in the scroller and
     * cannot take focus. Numbers 1 to 5 and 7 have cases, while 0, 6 and any other value change
     * nothing. Nothing here makes an icon visible again, but each Show inflates a fresh layout, so
     * icons hidden in one Show are shown again the next time.
     */
    private void HideWidget(int widgetIndex)
    {
        switch (widgetIndex)
        {
            case 1:
                ((ImageView) LayoutView.findViewById(R.id.speed)).setVisibility(View.GONE);
                break;

            case 2:
                ((ImageView) LayoutView.findViewById(R.id.apps)).setVisibility(View.GONE);
                break;

            case 3:
                ((ImageView) LayoutView.findViewById(R.id.trip)).setVisibility(View.GONE);
                break;

            case 4:
                ((ImageView) LayoutView.findViewById(R.id.clock)).setVisibility(View.GONE);
                break;

            case 5:
                ((ImageView) LayoutView.findViewById(R.id.compass)).setVisibility(View.GONE);
                break;

            case 7:
                ((ImageView) LayoutView.findViewById(R.id.logo)).setVisibility(View.GONE);
                break;
        }
    }


    /**
     * The first argument is the chosen widget number: 0 to 7 from an icon, or the parsed focused
     * tag from select. The second is the slot index given to Show, except on cancel, which sends
     * the sentinel in both.
     */
    public interface WidgetSelectorInterface
    {
        void ApplyWidget(int widgetIndex, int pos);
    }
}
