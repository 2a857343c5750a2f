/*
 * Shows a six-switch power box panel on the home screen: switch buttons, an idle toggle, a profile
 * selector and editable switch names. Taps and long presses go to the power box manager held by
 * ModulesController, and the manager reports state back through the PowerBoxInterface callbacks,
 * which repaint icons, backgrounds and labels. While resumed, the widget is registered as a
 * manager listener, and resuming also starts either device setup or a connection. Every callback
 * does nothing while paused, so state that arrives after onPause is not shown. loadView and
 * removeView pair attaching the layout with onResume and onPause.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.Libs.PowerBox.PowerBoxInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

public class PowerBox extends Widget implements PowerBoxInterface{

    /**
     * Inflated against the container only for layout params, and added to it in loadView.
     */
    private View inflatedLayoutView;
    /**
     * Switch fields are numbered by the manager's switch number, not by view id; the constructor
     * lookups hold the mapping.
     */
    private AppCompatImageView switch1_button;
    private AppCompatImageView switch2_button;
    private AppCompatImageView switch3_button;
    private AppCompatImageView switch4_button;
    private AppCompatImageView switch5_button;
    private AppCompatImageView switch6_button;
    /**
     * idle, c2_state and profile are boxes whose background marks on or off; profile_enabled is
     * the text label inside the profile box.
     */
    private ConstraintLayout idle;
    private ConstraintLayout c2_state;
    private ConstraintLayout profile;
    private AppCompatTextView profile_enabled;
    /**
     * Labels for switch names, numbered the same way as the switch fields.
     */
    private AppCompatTextView app1_name;
    private AppCompatTextView app2_name;
    private AppCompatTextView app3_name;
    private AppCompatTextView app4_name;
    private AppCompatTextView app5_name;
    private AppCompatTextView app6_name;

    private final View container;
    /**
     * The shared controller gives access to the inflater, main-thread handler, preferences and the
     * power box manager that every listener here uses.
     */
    private final ModulesController modulesController;

    public PowerBox(ModulesController modulesController, View container, WidgetData.WidgetPanels panel) {
        this.modulesController=modulesController;
        this.container=container;
        // Only the bottom panel has its own layout, and all other panels use the default one. Both
        // layouts must hold every id looked up below, or the listener setup that follows throws on
        // a null view.
        switch (panel){
            case bottom:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_powerbox_bottom, (ViewGroup) container,false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_powerbox, (ViewGroup) container,false);
                break;
        }

        // Switch numbers map to view ids out of order: switches 1, 2 and 3 use the app1, app3 and
        // app5 views, and switches 4, 5 and 6 use app2, app4 and app6. The name labels below
        // follow the same mapping, so switch 2 and its name both sit in the app3 slot.
        switch1_button=inflatedLayoutView.findViewById(R.id.app1_icon);
        switch2_button=inflatedLayoutView.findViewById(R.id.app3_icon);
        switch3_button=inflatedLayoutView.findViewById(R.id.app5_icon);
        switch4_button=inflatedLayoutView.findViewById(R.id.app2_icon);
        switch5_button=inflatedLayoutView.findViewById(R.id.app4_icon);
        switch6_button=inflatedLayoutView.findViewById(R.id.app6_icon);
        idle=inflatedLayoutView.findViewById(R.id.idle);
        c2_state=inflatedLayoutView.findViewById(R.id.c2_state);
        profile=inflatedLayoutView.findViewById(R.id.profile);
        profile_enabled=inflatedLayoutView.findViewById(R.id.profile_enabled);
        app1_name=inflatedLayoutView.findViewById(R.id.app1_name);
        app2_name=inflatedLayoutView.findViewById(R.id.app3_name);
        app3_name=inflatedLayoutView.findViewById(R.id.app5_name);
        app4_name=inflatedLayoutView.findViewById(R.id.app2_name);
        app5_name=inflatedLayoutView.findViewById(R.id.app4_name);
        app6_name=inflatedLayoutView.findViewById(R.id.app6_name);

        // Each switch tap plays the press animation, then posts toggleButtonState with that switch
        // number to the main thread. This class changes the icon only in setSwitchState, when the
        // manager reports back.
        switch1_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(1)), switch1_button));

        switch2_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(2)), switch2_button));

        switch3_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(3)), switch3_button));

        switch4_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(4)), switch4_button));

        switch5_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(5)), switch5_button));

        switch6_button.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleButtonState(6)), switch6_button));

        // The idle box forwards to toggleIdleState; its background is changed later, through
        // setIdleState.
        idle.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().toggleIdleState()), idle));

        profile.setOnClickListener(view -> Animate.buttonPressCallback(() -> modulesController.getMainThreadHandler()
                .post(() -> modulesController.getPowerBoxManager().selectProfile()), profile));

        // A long press on the profile box opens the manager's settings; returning true consumes
        // the press, so no click fires after it.
        profile.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().showSettings();
            return true;
        });

        // Starting names come from the profile preferences under the keys powerbox_switchname_1 to
        // powerbox_switchname_6, with "Switch N" when a key is unset. Long-pressing a label asks
        // the manager to rename that switch, and the new name comes back through setSwitchName.
        app1_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_1","Switch 1"));
        app1_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(1);
            return true;
        });

        app2_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_2","Switch 2"));
        app2_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(2);
            return true;
        });

        app3_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_3","Switch 3"));
        app3_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(3);
            return true;
        });

        app4_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_4","Switch 4"));
        app4_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(4);
            return true;
        });

        app5_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_5","Switch 5"));
        app5_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(5);
            return true;
        });

        app6_name.setText(modulesController.getPreferencesHelper().getPreferencesProfile().getString("powerbox_switchname_6","Switch 6"));
        app6_name.setOnLongClickListener(view -> {
            modulesController.getPowerBoxManager().setSwitchName(6);
            return true;
        });
    }

    /**
     * Adds the layout only when both it and the container exist, then resumes, which registers the
     * listener and starts setup or a connection.
     */
    @Override
    public void loadView() {
        if (inflatedLayoutView!=null && container!=null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        onResume();
    }

    @Override
    public void destroyView() {
        // Listeners are cleared one view at a time, each in its own try, so one failing view does
        // not stop the rest of the cleanup.
        try{
            if (switch1_button!=null){
                switch1_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (switch2_button!=null){
                switch2_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (switch3_button!=null){
                switch3_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (switch4_button!=null){
                switch4_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (switch5_button!=null){
                switch5_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (switch6_button!=null){
                switch6_button.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (idle!=null){
                idle.setOnClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (profile!=null){
                profile.setOnClickListener(null);
                profile.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app1_name!=null){
                app1_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app2_name!=null){
                app2_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app3_name!=null){
                app3_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app4_name!=null){
                app4_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app5_name!=null){
                app5_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        try{
            if (app6_name!=null){
                app6_name.setOnLongClickListener(null);
            }
        }catch (Exception ignored){
        }

        // Detaches the layout from whatever parent currently holds it.
        try{
            if (inflatedLayoutView!=null && inflatedLayoutView.getParent() instanceof ViewGroup){
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }
        }catch (Exception e){
        }
    }

    /**
     * Detaches from the container, then pauses, so the manager stops calling back into a hidden
     * widget.
     */
    @Override
    public void removeView() {
        if (inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }

    @Override
    public void onPause() {
        // The widget leaves the manager's listeners; onResume adds it again.
        if (isResumed){
            isResumed =false;
            modulesController.getPowerBoxManager().removeListener(this);
        }
    }

    @Override
    public void onResume() {
        // The flag guard keeps a repeated resume from calling setup or connect again and from
        // adding the listener twice.
        if (!isResumed){
            Log.v("PowerBoxConnect","Power Box Widget on Resume");
            isResumed =true;
            Log.v("PowerBoxConnect","Power Box setup? "+modulesController.getPowerBoxManager().isDeviceSetup());
            // If no device is set up, the setup dialog starts and no connection is made on this
            // pass; the widget is a listener either way, so the box picked there reaches it.
            if (!modulesController.getPowerBoxManager().isDeviceSetup()){
                modulesController.getPowerBoxManager().startSetupDialog();
            }else{
                modulesController.getPowerBoxManager().connectToPowerBox();
            }
            modulesController.getPowerBoxManager().addListener(this);
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_powerbox_title);
    }

    @Override
    public boolean getGotControllerActions() {
        return false;
    }

    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes key) {
    }

    /**
     * Paints switch buttonNumber on or off with the on and off drawables. Only switch1_button is
     * null-checked before the switch, and numbers outside 1 to 6 match no case and change nothing.
     */
    @Override
    public void setSwitchState(int buttonNumber, boolean buttonState) {
        // A paused widget ignores state reports, so after resuming it keeps whatever was last
        // drawn until the manager reports again.
        if (isResumed){
            if (switch1_button!=null){
                switch (buttonNumber){
                    case 1:
                        if (buttonState){
                            switch1_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch1_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                    case 2:
                        if (buttonState){
                            switch2_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch2_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                    case 3:
                        if (buttonState){
                            switch3_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch3_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                    case 4:
                        if (buttonState){
                            switch4_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch4_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                    case 5:
                        if (buttonState){
                            switch5_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch5_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                    case 6:
                        if (buttonState){
                            switch6_button.setImageResource(R.drawable.powerbox_on_button);
                        }else{
                            switch6_button.setImageResource(R.drawable.powerbox_off_button);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Only cButton 2 has a view here, and reports for any other number are ignored. The c2 box
     * gets the thick selected contour when on and the unselected one when off.
     */
    @Override
    public void setCstate(int cButton, boolean cState) {
        if (isResumed){
            if (c2_state!=null){
                if (cButton==2){
                    if (cState){
                        c2_state.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
                    }else{
                        c2_state.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
                    }
                }
            }
        }

    }

    /**
     * The idle box shows the selected contour when idle is on; for example, setIdleState(true)
     * selects it and false clears it.
     */
    @Override
    public void setIdleState(boolean idleState) {
        if (isResumed){
            if (idle!=null){
                if (idleState){
                    idle.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
                }else{
                    idle.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
                }
            }
        }

    }

    /**
     * Profile 0 is the user profile, shown as USR with the plain contour, and 1 shows P1 selected.
     * Every other id, not only 2, falls into the last branch and shows P2 selected, so an id of 3
     * also reads P2.
     */
    @Override
    public void setSelectedProfile(int profile_id) {
        if (isResumed){
            if (profile_enabled!=null && profile!=null){
                if (profile_id==0){
                    profile_enabled.setText("USR");
                    profile.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
                }else if (profile_id==1){
                    profile_enabled.setText("P1");
                    profile.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
                }else{
                    profile_enabled.setText("P2");
                    profile.setBackgroundResource(R.drawable.global_box_contour_thick_selected);
                }
            }
        }

    }

    /**
     * Gives the same result as setSelectedProfile(0): the USR label with the unselected contour.
     */
    @Override
    public void setUserProfile() {
        if (isResumed){
            if (profile_enabled!=null && profile!=null){
                profile_enabled.setText("USR");
                profile.setBackgroundResource(R.drawable.global_box_contour_thick_unselected);
            }
        }
    }

    /**
     * Writes a renamed switch label using the same switch-to-slot mapping as the constructor.
     * app1_name is the only null check for all six labels, and numbers outside 1 to 6 change
     * nothing.
     */
    @Override
    public void setSwitchName(int switchNumber, String name) {
        if (isResumed){
            if (app1_name!=null){
                switch (switchNumber){
                    case 1:
                        app1_name.setText(name);
                        break;
                    case 2:
                        app2_name.setText(name);
                        break;
                    case 3:
                        app3_name.setText(name);
                        break;
                    case 4:
                        app4_name.setText(name);
                        break;
                    case 5:
                        app5_name.setText(name);
                        break;
                    case 6:
                        app6_name.setText(name);
                        break;
                }
            }
        }

    }
}
