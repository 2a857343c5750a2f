/*
 * Shows the current speed in a home widget and keeps its unit label in step with the miles
 * preference. The constructor inflates a compact layout for the side panels or a fuller one for
 * every other panel, but does not attach it. loadView attaches the layout and resumes; removeView
 * detaches it and pauses; destroyView cancels any pending update and clears the navigation views.
 * While resumed, the widget is registered with the location module, whose notifySpeed calls go
 * through a worker task and then set the text on the main thread.
 */
package com.renvaren.dmd2launcher.Home.Widgets;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renvaren.dmd2launcher.Home.WidgetData;
import com.renvaren.dmd2launcher.LocationHandling.interfaces.SpeedInterface;
import com.renvaren.dmd2launcher.ModulesController;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.RemoteControllerKeys;

import java.util.concurrent.Future;

public class Speed extends Widget implements SpeedInterface{

    /**
     * Handle of the last worker task started by notifySpeed. New speed values are dropped while it
     * is still pending, and destroyView cancels it.
     */
    private Future<?> notifySpeed;
    private final ModulesController modulesController;

    private final View inflatedLayoutView;
    private final View container;
    private final AppCompatTextView indicator1_value;
    private final AppCompatTextView indicator1_unit;
    private final AppCompatTextView indicator1_unit2;
    /**
     * Not final because these are only looked up for the full layout and are set to null again in
     * destroyView.
     */
    private AppCompatTextView nav_next_indication_text;
    private AppCompatTextView nav_next_indication_distance;
    private AppCompatImageView nav_next_indication_icon;
    private LinearProgressIndicator nav_next_indication_progress;
    private ConstraintLayout next_poi_info_left_nav_panel;

    public Speed(ModulesController modulesController, View container, WidgetData.WidgetPanels panel){
        this.modulesController = modulesController;
        // left_panel and right_panel get the compact layout, which has no navigation views, so the
        // nav_next_* fields stay null for them.
        switch (panel){
            case left_panel:
            case right_panel:
                // attachToRoot is false, so the container only supplies layout parameters here and
                // the view is added later in loadView.
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_speed_panels,(ViewGroup) container, false);
                break;
            default:
                inflatedLayoutView = modulesController.getInflater().inflate(R.layout.home_widgets_speed,(ViewGroup) container, false);
                nav_next_indication_text =inflatedLayoutView.findViewById(R.id.nav_next_indication_text);
                nav_next_indication_distance =inflatedLayoutView.findViewById(R.id.nav_next_indication_distance);
                nav_next_indication_icon =inflatedLayoutView.findViewById(R.id.nav_next_indication_icon);
                nav_next_indication_progress =inflatedLayoutView.findViewById(R.id.nav_next_indication_progress);
                next_poi_info_left_nav_panel =inflatedLayoutView.findViewById(R.id.next_poi_info_left_nav_panel);
                break;
        }
        this.container = container;
        // These ids are looked up in both layouts; indicator1_unit2 is null-checked in
        // setDefaultUnits, so it does not need to exist in a layout.
        indicator1_value = inflatedLayoutView.findViewById(R.id.indicator1_value);
        indicator1_unit = inflatedLayoutView.findViewById(R.id.indicator1_unit);
        indicator1_unit2 = inflatedLayoutView.findViewById(R.id.indicator1_unit2);
    }

    @Override
    public void loadView() {
        // The parent check stops a second addView, which Android rejects with
        // IllegalStateException when a view already has a parent.
        if(inflatedLayoutView!=null&&container!=null&&inflatedLayoutView.getParent()==null){
            ((ViewGroup)container).addView(inflatedLayoutView);
        }
        // Resuming registers for speed updates and refreshes the unit labels.
        onResume();
    }

    @Override
    public void destroyView() {

        try {
            // cancel(false) does not interrupt a task that is already running, so a text update it
            // has already posted to the main thread can still run.
            if(notifySpeed!=null&&!notifySpeed.isDone()&&!notifySpeed.isCancelled()){
                notifySpeed.cancel(false);
            }

        }catch (Exception exception){

        }
        // Clearing the handle lets the first notifySpeed after the next resume start a new task.
        notifySpeed =null;
        try {
            if(nav_next_indication_icon!=null){
                nav_next_indication_icon.setTag(null);
                nav_next_indication_icon.setImageDrawable(null);
            }

        }catch (Exception exception){

        }
        try {
            if(nav_next_indication_text!=null){
                nav_next_indication_text.setText(null);
            }

        }catch (Exception exception){

        }
        try {
            if(nav_next_indication_distance!=null){
                nav_next_indication_distance.setText(null);
            }

        }catch (Exception exception){

        }
        try {
            if(nav_next_indication_progress!=null){
                nav_next_indication_progress.setProgress(0);
            }

        }catch (Exception exception){

        }
        try {
            if(next_poi_info_left_nav_panel!=null){
                next_poi_info_left_nav_panel.setTag(null);
                next_poi_info_left_nav_panel.setBackground(null);
            }

        }catch (Exception exception){

        }
        try {
            // Removes the view from whatever parent it has, which need not be the container.
            if(inflatedLayoutView != null && inflatedLayoutView.getParent() instanceof ViewGroup){
                ((ViewGroup) inflatedLayoutView.getParent()).removeView(inflatedLayoutView);
            }

        }catch (Exception exception){

        }
        nav_next_indication_text=null;
        nav_next_indication_distance=null;
        nav_next_indication_icon=null;
        nav_next_indication_progress=null;
        next_poi_info_left_nav_panel=null;

    }

    @Override
    public void removeView() {
        // Only detaches the view; the view references stay, so a later loadView can attach the
        // same view again.
        if(inflatedLayoutView!=null){
            ((ViewGroup)container).removeView(inflatedLayoutView);
        }
        onPause();
    }

    @Override
    public void onPause() {
        // The guard lets onPause run more than once while removing the listener only once.
        if(isResumed){
            isResumed =false;
            modulesController.getLocationDMD().interfaceRemoveSpeed(this);
        }
    }

    @Override
    public void onResume() {
        if(!isResumed){
            isResumed =true;
            modulesController.getLocationDMD().interfaceAddSpeed(this);
            // Refreshing on every resume shows a change of the miles preference that happened
            // while the widget was paused.
            setDefaultUnits();
        }
    }

    /**
     * Controller-locked mode and key presses have no effect here, which matches
     * getGotControllerActions returning false.
     */
    @Override
    public void enterControllerLockedMode() {

    }

    @Override
    public void exitControllerLockedMode() {

    }
    @Override
    public void onKeyPress(RemoteControllerKeys.controllerKeyTypes keyType){

    }
    @Override
    public boolean getGotControllerActions(){
        return false;
    }

    /**
     * Shows MPH when getUseMiles is true and KM/H otherwise, and calls setText only when the shown
     * text differs.
     */
    private void setDefaultUnits(){
        if(indicator1_unit!=null){
            if(modulesController.getPreferencesHelper().getUseMiles()){
                if(!((indicator1_unit).getText().equals("MPH"))){
                    (indicator1_unit).setText("MPH");
                }
                if(indicator1_unit2!=null&&!indicator1_unit2.getText().equals("MPH")){
                    (indicator1_unit2).setText("MPH");
                }
            }else{
                if(!(indicator1_unit).getText().equals("KM/H")){
                    (indicator1_unit).setText("KM/H");
                }
                if(indicator1_unit2!=null&&!(indicator1_unit2).getText().equals("KM/H")){
                    (indicator1_unit2).setText("KM/H");
                }
            }
        }
    }

    @Override
    public void notifySpeed(String speed) {
        if(isResumed){
            // Updates are throttled rather than queued: a value that arrives while the previous
            // task is pending is discarded, and the display keeps the older value until the next
            // call.
            if(notifySpeed ==null||notifySpeed.isDone()){
                notifySpeed = modulesController.runMultiThread(() -> {
                    // isResumed is checked again on the worker, because the widget may have paused
                    // between scheduling and running.
                    if(isResumed){
                        if(indicator1_value!=null){
                            // The values "1", "2" and "3" are shown as "0". For example, "2" shows
                            // "0", while "15" shows "15".
                            if(speed.equals("1")||speed.equals("2")||speed.equals("3")){
                                // The current text is compared and the text view is changed on
                                // the main thread.
                                modulesController.getMainThreadHandler().post(() -> {
                                    if(!(indicator1_value).getText().equals("0")){
                                        (indicator1_value).setText("0");
                                    }
                                });
                            }else{
                                modulesController.getMainThreadHandler().post(() -> {
                                    if(!(indicator1_value).getText().equals(speed)){
                                        (indicator1_value).setText(speed);
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public String getWidgetShortName() {
        return modulesController.getContext().getString(R.string.home_widget_speed_title);
    }

}
