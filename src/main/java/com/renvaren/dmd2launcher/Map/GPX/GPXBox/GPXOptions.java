/*
 * Shows a panel of three sliders that control how loaded GPX tracks are drawn: line width,
 * transparency and orientation arrow size. OpenGPXOptionsBox inflates the panel into the given
 * root, disables the bottom menu and sets each slider from its stored preference. It then wires
 * listeners that apply each change at once to every track of the file manager and save it.
 * Controller turns key actions into focus moves and one-step slider changes through setProgress,
 * so the same listeners fire. Closing slides the panel out and then hands the inflated view back
 * through the callback interface for removal.
 */
package com.renvaren.dmd2launcher.Map.GPX.GPXBox;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Map.GPX.GPXBox.Interfaces.iGPXBOX;
import com.renvaren.dmd2launcher.Map.GPX.GPXFileManager;
import com.renvaren.dmd2launcher.R;

public class GPXOptions{

    /**
     * Receives the requests to remove the inflated view (CloseMe) and to show the GPX opening
     * screen (ShowOpenGPX).
     */
    private final iGPXBOX SendDataInterface;
    /**
     * These view fields stay null until OpenGPXOptionsBox runs, and Controller checks
     * GPXOptionsBox for exactly that before it acts.
     */
    View InflatedView=null;
    ConstraintLayout GPXOptionsBox=null;
    ConstraintLayout WaypointBoxButtonClose=null;
    SeekBar track_width_slider;
    SeekBar track_transparency_slider;
    SeekBar track_orientation_arrow_slider;

    public GPXOptions(iGPXBOX SendDataInterface){
        this.SendDataInterface=SendDataInterface;
    }

    /**
     * Passing true re-enables the bottom menu that OpenGPXOptionsBox disabled; Back passes false
     * because another screen follows.
     */
    public void Close(boolean restorebottommenu){
        if(restorebottommenu){
            ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        }
        YoYo.with(Techniques.SlideOutLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXOptionsBox);
        // The 320 ms delay is a little longer than the 300 ms slide-out, so the view is removed
        // only after the animation ends.
        new Handler(Looper.getMainLooper()).postDelayed(() -> SendDataInterface.CloseMe(InflatedView),320);
    }

    private void Back(){
        Close(false);
        // This is queued after the CloseMe posted by Close with the same 320 ms delay, so the
        // opening screen is requested once the panel is gone.
        new Handler(Looper.getMainLooper()).postDelayed(SendDataInterface::ShowOpenGPX,320);
    }

    public void OpenGPXOptionsBox(Activity activity, ViewGroup root, GPXFileManager gpxFileManager) {
        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
        // The layout is inflated without attaching and then added by hand, so InflatedView is the
        // panel's own root and can later be passed to CloseMe.
        InflatedView=activity.getLayoutInflater().inflate(R.layout.map_box_gpxoptions, root, false);
        root.addView(InflatedView);

        GPXOptionsBox=InflatedView.findViewById(R.id.WaypointBox);
        // The panel stays hidden while the listeners are wired and only becomes visible as the
        // slide-in starts at the end of this method.
        GPXOptionsBox.setVisibility(View.GONE);

        WaypointBoxButtonClose=InflatedView.findViewById(R.id.waypoint_close_button);
        track_width_slider=InflatedView.findViewById(R.id.track_width_slider);
        // When nothing is stored, the defaults are 4 for width and 90 for transparency and arrow
        // size. Progress is set before any listener is attached, so this seeding neither reapplies
        // values to tracks nor rewrites preferences.
        int pos=PreferencesInstance.getInstance().Preferences.getInt("gpx_track_width",4);
        track_width_slider.setProgress(pos);

        track_transparency_slider=InflatedView.findViewById(R.id.track_transparency_slider);
        pos=PreferencesInstance.getInstance().Preferences.getInt("gpx_track_transparency_int",90);
        track_transparency_slider.setProgress(pos);

        track_orientation_arrow_slider=InflatedView.findViewById(R.id.track_orientation_arrow_slider);
        pos=PreferencesInstance.getInstance().Preferences.getInt("gpx_track_arrow_size",90);
        track_orientation_arrow_slider.setProgress(pos);



        // The button shrinks for 100 ms and grows back over the next 100 ms; Back runs after 200
        // ms so the press animation is complete first.
        WaypointBoxButtonClose.setOnClickListener(v -> {
            YoYo.with(Techniques.ZoomOut)
                    .duration(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonClose);
            YoYo.with(Techniques.ZoomIn)
                    .duration(100)
                    .delay(100)
                    .repeat(0)
                    .playOn(WaypointBoxButtonClose);
            new Handler(Looper.getMainLooper()).postDelayed(this::Back,200);
        });

        track_width_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar patSeekBar, int i, boolean b) {
                // A width of 0 is raised to 1 for both the tracks and the stored value. For
                // example, position 0 is saved as 1, so the slider opens at 1 next time.
                if(i==0){
                    i=1;
                }

                if(gpxFileManager!=null){
                    if(gpxFileManager.GPXFiles!=null && !gpxFileManager.GPXFiles.isEmpty()){
                        for(int counter=0;counter<gpxFileManager.GPXFiles.size();counter++){
                            // Only tracks that are non-null and have a pathLayer are resized; each
                            // track also receives the file that owns it.
                            if(gpxFileManager.GPXFiles.get(counter).GPXTracks!=null && !gpxFileManager.GPXFiles.get(counter).GPXTracks.isEmpty()){
                                for(int counter2=0;counter2<gpxFileManager.GPXFiles.get(counter).GPXTracks.size();counter2++){
                                    if(gpxFileManager.GPXFiles.get(counter).GPXTracks.get(counter2)!=null && gpxFileManager.GPXFiles.get(counter).GPXTracks.get(counter2).pathLayer!=null){
                                        gpxFileManager.GPXFiles.get(counter).GPXTracks.get(counter2).ChangeWidth(gpxFileManager.GPXFiles.get(counter),i);
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs on every progress change, including steps made by Controller, so the stored
                // width always follows the last applied value.
                PreferencesInstance.getInstance().getEditor(activity).putInt("gpx_track_width",i);
                PreferencesInstance.getInstance().getEditor(activity).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar patSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar patSeekBar) {

            }
        });

        track_transparency_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar patSeekBar, int i, boolean b) {
                // the applied alpha never drops to zero, the stored slider position may
                float trans=(float) (i==0 ? 1 : i) /(float)100;

                // Example: position 45 gives an alpha of 0.45 and position 0 gives 0.01.
                if(gpxFileManager!=null) {
                    if (gpxFileManager.GPXFiles != null && !gpxFileManager.GPXFiles.isEmpty()) {
                        for(int counter=0;counter<gpxFileManager.GPXFiles.size();counter++){
                            // Here every track of each non-null file with a non-empty track list
                            // is given the alpha.
                            if(gpxFileManager.GPXFiles.get(counter)!=null && gpxFileManager.GPXFiles.get(counter).GPXTracks!=null && !gpxFileManager.GPXFiles.get(counter).GPXTracks.isEmpty()){
                                for(int counter2=0;counter2<gpxFileManager.GPXFiles.get(counter).GPXTracks.size();counter2++){
                                    gpxFileManager.GPXFiles.get(counter).GPXTracks.get(counter2).ChangeTransparency(gpxFileManager.GPXFiles.get(counter),trans);
                                }
                            }
                        }
                    }
                }
                // The raw int is what restores the slider position on the next open, and the float
                // keeps the alpha actually applied, e.g. 0 and 0.01.
                PreferencesInstance.getInstance().getEditor(activity).putInt("gpx_track_transparency_int",i);
                PreferencesInstance.getInstance().getEditor(activity).putFloat("gpx_track_transparency",trans);
                PreferencesInstance.getInstance().getEditor(activity).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar patSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar patSeekBar) {

            }
        });

        track_orientation_arrow_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar patSeekBar, int i, boolean b) {
                // The arrow size is passed on as the raw slider value with no minimum. The
                // activity is handed to ChangeArrowSize together with the owning file.
                if(gpxFileManager!=null) {
                    if (gpxFileManager.GPXFiles != null && !gpxFileManager.GPXFiles.isEmpty()) {
                        for(int counter=0;counter<gpxFileManager.GPXFiles.size();counter++) {
                            if (gpxFileManager.GPXFiles.get(counter).GPXTracks != null && !gpxFileManager.GPXFiles.get(counter).GPXTracks.isEmpty()) {
                                for(int counter2=0;counter2<gpxFileManager.GPXFiles.get(counter).GPXTracks.size();counter2++){
                                    gpxFileManager.GPXFiles.get(counter).GPXTracks.get(counter2).ChangeArrowSize(activity,gpxFileManager.GPXFiles.get(counter),i);
                                }
                            }
                        }
                    }

                    // Unlike the other two sliders, the arrow size is saved only when a file
                    // manager was given.
                    PreferencesInstance.getInstance().getEditor(activity).putInt("gpx_track_arrow_size",i);
                    PreferencesInstance.getInstance().getEditor(activity).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar patSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar patSeekBar) {

            }
        });

        // This is the counterpart of the 300 ms SlideOutLeft in Close.
        YoYo.with(Techniques.SlideInLeft)
                .duration(300)
                .repeat(0)
                .playOn(GPXOptionsBox);
        GPXOptionsBox.setVisibility(View.VISIBLE);
    }

    /**
     * Actions are ignored until the panel has been opened, and an unknown action string does
     * nothing.
     */
    public void Controller(String action){
        if(GPXOptionsBox!=null){
            switch (action){
                case "ZOOMOUT":
                // Both actions behave like a press of the close button: the button animates, and
                // after 200 ms Back closes the panel and reopens the GPX screen.
                case "BACK":
                    WaypointBoxButtonClose.callOnClick();
                    break;
                // Focus moves from width to transparency, to arrow size, then to the close button.
                // If the close button or no listed view has focus, nothing changes.
                case "DOWN":
                    if(track_width_slider.isFocused()){
                        track_transparency_slider.requestFocus();
                    }else if(track_transparency_slider.isFocused()){
                        track_orientation_arrow_slider.requestFocus();
                    }else if(track_orientation_arrow_slider.isFocused()){
                        WaypointBoxButtonClose.requestFocus();
                    }
                    break;
                // This is the reverse order of DOWN, and it stops at the width slider.
                case "UP":
                    if(WaypointBoxButtonClose.isFocused()){
                        track_orientation_arrow_slider.requestFocus();
                    }else if(track_orientation_arrow_slider.isFocused()){
                        track_transparency_slider.requestFocus();
                    }else if(track_transparency_slider.isFocused()){
                        track_width_slider.requestFocus();
                    }
                    break;
                // LEFT and RIGHT step the focused slider by one within 0 and its maximum. Each
                // step goes through the listener, which applies and saves the value. For example,
                // width at 1 stepped left shows 0 while tracks and preferences keep 1.
                case "LEFT":

                    if(track_width_slider.isFocused()){
                        if(track_width_slider.getProgress()>0){
                            track_width_slider.setProgress(track_width_slider.getProgress()-1);
                        }
                    }else if(track_transparency_slider.isFocused()){
                        if(track_transparency_slider.getProgress()>0){
                            track_transparency_slider.setProgress(track_transparency_slider.getProgress()-1);
                        }
                    }else if(track_orientation_arrow_slider.isFocused()){
                        if(track_orientation_arrow_slider.getProgress()>0){
                            track_orientation_arrow_slider.setProgress(track_orientation_arrow_slider.getProgress()-1);
                        }
                    }
                    break;
                // At the maximum the step is skipped, so no listener call or save happens for an
                // extra press.
                case "RIGHT":
                    if(track_width_slider.isFocused()){
                        if(track_width_slider.getProgress()<track_width_slider.getMax()){
                            track_width_slider.setProgress(track_width_slider.getProgress()+1);
                        }
                    }else if(track_transparency_slider.isFocused()){
                        if(track_transparency_slider.getProgress()<track_transparency_slider.getMax()){
                            track_transparency_slider.setProgress(track_transparency_slider.getProgress()+1);
                        }
                    }else if(track_orientation_arrow_slider.isFocused()){
                        if(track_orientation_arrow_slider.getProgress()<track_orientation_arrow_slider.getMax()){
                            track_orientation_arrow_slider.setProgress(track_orientation_arrow_slider.getProgress()+1);
                        }
                    }
                    break;
            }


        }
    }


}
