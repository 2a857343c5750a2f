/*
 * Runs a control screen for screen brightness, stream volume and a screen rotation lock, driven by
 * touch or by controller key actions that arrive as strings in ReportKeyPress. Key input moves a
 * selection among an exit state (0), the brightness box (1), the volume box (2) and the left menu
 * (3). The exit state hands focus back to a bottom menu through ControllerHelperInstance, and a
 * non-null dialog field blocks most keys. Slider changes write system brightness and stream
 * volume; brightness needs write-settings permission plus a saved maximum. Rotation choices are
 * kept in preferences and sent to MainActivity as local broadcasts, and onResume rereads system
 * state and starts the controller listener that onPause stops.
 */
package com.renvaren.dmd2launcher.ControlStation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvaren.dmd2launcher.ControlStation.Activities.ControlStationOptions;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerHelperInstance;
import com.renvaren.dmd2launcher.Global.Classes.Controller.ControllerListener;
import com.renvaren.dmd2launcher.Global.Classes.PreferencesInstance;
import com.renvaren.dmd2launcher.Global.Dialogs.DialogConfirmTextOnly;
import com.renvaren.dmd2launcher.Global.UIElements.LeftMenu.LeftMenuGenerator;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.MainActivity;
import com.renvaren.dmd2launcher.R;
import com.renvaren.kotlin_utils.VerticalSlider;

import java.util.ArrayList;

public class ControlStation extends Fragment {
    /**
     * Inflated once in onCreateView and reused on later calls, so views and listeners are bound a
     * single time per fragment instance.
     */
    View LayoutView =null;

    VerticalSlider BrightnessSlider;
    VerticalSlider VolumeSlider;
    TextView brightness_amount_val;
    TextView volume_amount_val;
    TextView command_guide;

    ImageView RotationLockButton;
    ImageView RotationToggleButton;
    TextView rotation_lock_state;

    ConstraintLayout brightness_amount;
    ConstraintLayout brightness_title;

    ConstraintLayout VolumeBox;
    ConstraintLayout BrightnessBox;
    TextView volume_title_text;

    LeftMenuGenerator LeftMenu =null;

    /**
     * Result of checkSystemWritePermission, refreshed by StartBright on each resume and after the
     * maximum is saved.
     */
    boolean canWriteSettings =false;
    /**
     * Set when SetBrightness first launches StartBrightnessSetup and cleared in onResume, so
     * moving the slider without permission opens the setup screen or dialog at most once per
     * resume.
     */
    boolean BrightnessSetupStarted =false;
    /**
     * Raw system SCREEN_BRIGHTNESS value, read in StartBright only when writing settings is
     * allowed.
     */
    int curr_Brightness =100;
    /**
     * Raw brightness that counts as 100%, loaded from the SystemMaxBrightness preference;
     * percentages are scaled against it in both directions.
     */
    int MaxBrightness =255;
    /**
     * False while the preference holds its 99999 default or 0; brightness is neither shown nor
     * written until this is true.
     */
    boolean GotMaxBright=false;
    /**
     * Stream driven by the volume slider: 0 music, 1 voice call, 2 ring, cycled in that order by
     * ChangeVolumeSource.
     */
    int AudioSource =0;
    /**
     * Cleared when setting ring volume throws an exception mentioning Do Not Disturb; while false,
     * SetVolume shows a dialog instead of changing volume, and Action sets it back when the user
     * opens the policy access screen.
     */
    boolean DNDPermissions =true;
    /**
     * Gate for SetVolume writing to AudioManager. It stays false until onResume has placed the
     * slider at the current volume, and onPause clears it again, so slider updates made while it
     * is false can change the label but not the stream.
     */
    boolean FirstAudioSet =false;

    /**
     * Key focus state: 0 no box selected with the bottom menu enabled, 1 brightness box, 2 volume
     * box, 3 left menu.
     */
    int CurrentControl =0;

    /**
     * Box (1 or 2) that zoom keys reselect when leaving state 0, and the box onResume highlights;
     * DOWN and BACK store the box they leave.
     */
    int ExitControl =1;

    ControllerListener controllerListener =null;

    /**
     * Non-null while a DialogConfirmTextOnly is on screen; most key actions are ignored until
     * Action removes it and sets this back to null.
     */
    DialogConfirmTextOnly dialog=null;

    AudioManager AudioM;

    /**
     * Receives the command of the confirmed dialog. SAVEBRIGHT stores the current system
     * brightness (255 if unset) as the 100% reference and reruns StartBright so GotMaxBright and
     * the slider pick it up; a stored 0 still counts as unset there. Whatever the command, the
     * dialog is then removed so key handling resumes.
     */
    void Action(String command){
        if(command.equals("SAVEBRIGHT")){

            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("SystemMaxBrightness", android.provider.Settings.System.getInt(requireActivity().getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS,255));
            PreferencesInstance.getInstance().getEditor(requireContext()).apply();
            StartBright();

        }else  if(command.equals("GET_POLICY_ACCESS")){
            // The notification policy access screen is opened only from API 23; on older versions
            // this command just closes the dialog. DNDPermissions is set back to true so the next
            // volume change is tried again instead of reopening the dialog.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                DNDPermissions =true;
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                requireActivity().startActivity(intent);
            }

        }
        if(dialog !=null){
            dialog.Remove(LayoutView.findViewById(R.id.control_station_main));
            dialog=null;
        }
    }

    /**
     * Callback from LeftMenuGenerator with the label of the chosen item, matched against the same
     * string resources used to build the menu in onCreateView; the hide item matches neither
     * branch. Whatever was chosen, focus then returns to the brightness box.
     */
    public void LeftMenuSetVal(String command){
        if(command.equals(requireActivity().getResources().getString(R.string.set_max_brightness))){
            ShowMaxBrightSetDialog();
        }else if(command.equals(requireActivity().getResources().getString(R.string.control_station_options))){
            startActivity(new Intent(getActivity(), ControlStationOptions.class));

        }
        CurrentControl=1;
        command_guide.setText(getResources().getString(R.string.bright_command_instruction));
        BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
        VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created only when absent, and routes every controller action string to ReportKeyPress;
        // it is started in onResume and stopped in onPause.
        if(controllerListener==null){
            controllerListener = new ControllerListener();
            controllerListener.setListener(this::ReportKeyPress);
        }

        // Used for reading and writing the music, voice call and ring stream volumes.
        AudioM=((AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(LayoutView==null) {

            LayoutView = inflater.inflate(R.layout.controlstation, container, false);

            brightness_amount_val = LayoutView.findViewById(R.id.brightness_amount_val);
            BrightnessSlider = LayoutView.findViewById(R.id.brightness_slider);

            // The slider reports a percentage from 0 to 100, and each change goes straight to
            // SetBrightness, which only writes it once permission and a maximum are known.
            BrightnessSlider.setOnProgressChangeListener((integer, aBoolean) -> {
                SetBrightness(integer);
                return null;
            });

            BrightnessBox = LayoutView.findViewById(R.id.brightness_box);
            VolumeBox = LayoutView.findViewById(R.id.volume_box);


            command_guide = LayoutView.findViewById(R.id.command_guide);

            brightness_title = LayoutView.findViewById(R.id.brightness_title);
            brightness_amount = LayoutView.findViewById(R.id.brightness_amount);

            RotationLockButton = LayoutView.findViewById(R.id.LockRotationButton);

            RotationToggleButton = LayoutView.findViewById(R.id.RotationToggle);
            rotation_lock_state = LayoutView.findViewById(R.id.rotation_lock_state);

            // Tapping either the title or the value toggles automatic and manual brightness, the
            // same as ENTER on the brightness box.
            brightness_title.setOnClickListener(v -> {
                ToggleBrightMode();

            });
            brightness_amount.setOnClickListener(v -> {
                ToggleBrightMode();
            });

            volume_amount_val = LayoutView.findViewById(R.id.volume_amount_val);
            volume_title_text = LayoutView.findViewById(R.id.volume_title_text);
            VolumeSlider = LayoutView.findViewById(R.id.volume_slider);

            // Each change goes to SetVolume, which writes the stream chosen by AudioSource.
            VolumeSlider.setOnProgressChangeListener((integer, aBoolean) -> {
                SetVolume(integer);
                return null;
            });
            // Tapping the volume title cycles the controlled stream music, call, ring, then back
            // to music.
            volume_title_text.setOnClickListener(v -> {
                ChangeVolumeSource();
            });

            // When unlocked, the toggle icon follows MainActivity.forced_rotation and is dimmed to
            // 0.3 alpha, because its click does nothing until the lock is on.
            if (!PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("ROTATIONLOCKED", false)) {
                rotation_lock_state.setText(getString(R.string.rotation_unlocked));
                RotationLockButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_lock_rotation_not_locked_unselected));


                // 0, 90 and 180 each get their own icon and angle; any other value, 270 included,
                // shows the landscape icon unrotated.
                if (MainActivity.forced_rotation == 90) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_reserve_landscape_unselected));
                    RotationToggleButton.setRotation(0f);
                } else if (MainActivity.forced_rotation == 180) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(90f);
                } else if (MainActivity.forced_rotation == 0) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(270f);
                }else {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(0f);
                }
                RotationToggleButton.setAlpha(0.3f);


            } else {
                rotation_lock_state.setText(getString(R.string.rotation_locked));
                RotationLockButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_lock_rotation_locked_unselected));
                // When locked, the icon follows the saved ROTATION preference (default 90); here
                // 270 has its own branch and any other value, 0 included, falls to the 270 degree
                // icon angle.
                if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 90) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_reserve_landscape_unselected));
                    RotationToggleButton.setRotation(0f);
                } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 180) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(90f);
                } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 270) {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(0f);
                } else  {
                    RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                    RotationToggleButton.setRotation(270f);
                }
                RotationToggleButton.setAlpha(1f);

            }

            // Plays a 100 ms zoom out and zoom in on the button, then runs LockRotationClick 200
            // ms later on the main thread so the animation is seen before the state changes.
            RotationLockButton.setOnClickListener(v -> {
                YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(RotationLockButton);
                YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(RotationLockButton);
                new Handler(Looper.getMainLooper())
                        .postDelayed(this::LockRotationClick, 200);


            });

            // The toggle only reacts while the ROTATIONLOCKED preference is true; otherwise taps
            // are ignored.
            RotationToggleButton.setOnClickListener(v -> {
                if (PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("ROTATIONLOCKED", false)) {
                    YoYo.with(Techniques.ZoomOut).duration(100).repeat(0).playOn(RotationToggleButton);
                    YoYo.with(Techniques.ZoomIn).duration(100).repeat(0).playOn(RotationToggleButton);
                    new Handler(Looper.getMainLooper())
                            .postDelayed(this::ToggleRotation, 200);
                }

            });



            // Items are passed as two parallel lists, icon and label at the same index, in the
            // order set maximum, options, hide; LeftMenuSetVal compares against these labels.
            LeftMenu = new LeftMenuGenerator(this::LeftMenuSetVal);

            ArrayList<Drawable> Icons = new ArrayList<>();
            ArrayList<String> Vals = new ArrayList<>();

            Icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_brightness));
            Vals.add(requireActivity().getResources().getString(R.string.set_max_brightness));

            Icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_map_options));
            Vals.add(requireActivity().getResources().getString(R.string.control_station_options));

            Icons.add(AppCompatResources.getDrawable(requireActivity(), R.drawable.ic_close_menu));
            Vals.add(requireActivity().getResources().getString(R.string.hide_menu));


            // The menu is attached to the control_station_main container, the same parent the
            // dialogs are shown in.
            LeftMenu.StartLayout(requireActivity(), inflater, LayoutView.findViewById(R.id.control_station_main), Icons, Vals);


        }
        return LayoutView;
    }

    /**
     * Advances AudioSource one step and moves the slider to that stream's level as a percentage of
     * its maximum, clamped to 0 to 100; for example, ring at 5 of 7 gives 500/7 = 71.
     * FirstAudioSet is cleared around the change and then restored. If the slider listener fires
     * for this setProgress, SetVolume therefore does not write the rounded percentage back to the
     * stream.
     */
    private void ChangeVolumeSource(){
        boolean audioSet = FirstAudioSet;
        FirstAudioSet = false;
        if(AudioSource ==0){
            AudioSource =1;
            volume_title_text.setText(getResources().getString(R.string.calls_volume));
            int curVolume=AudioM.getStreamVolume(AudioManager.STREAM_VOICE_CALL)*100/AudioM.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            if(curVolume<0){
                curVolume=0;
            }
            if(curVolume>100){
                curVolume=100;
            }
            VolumeSlider.setProgress(curVolume);
        }else if(AudioSource ==1){
            AudioSource =2;
            volume_title_text.setText(getResources().getString(R.string.ring_volume));
            int curVolume=AudioM.getStreamVolume(AudioManager.STREAM_RING)*100/AudioM.getStreamMaxVolume(AudioManager.STREAM_RING);
            if(curVolume<0){
                curVolume=0;
            }
            if(curVolume>100){
                curVolume=100;
            }
            VolumeSlider.setProgress(curVolume);
        }else if(AudioSource ==2){
            AudioSource =0;
            volume_title_text.setText(getResources().getString(R.string.music_volume));
            int curVolume=AudioM.getStreamVolume(AudioManager.STREAM_MUSIC)*100/AudioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if(curVolume<0){
                curVolume=0;
            }
            if(curVolume>100){
                curVolume=100;
            }
            VolumeSlider.setProgress(curVolume);
        }
        FirstAudioSet = audioSet;
    }

    /**
     * Maps each controller action string to a focus change, a slider step or a menu move; null and
     * unknown actions are ignored. All branches except CENTERLONG, BACK and EXIT do nothing while
     * a dialog is open. ZOOMIN, ENTER, UP from state 0, and ZOOMOUT on a box or in state 0 call
     * DisableBottomMenu(true). DOWN from a box, and BACK with the menu closed, call it with false.
     */
    private void ReportKeyPress(String action) {

        // ZOOMIN raises the selected slider by 10, capped at 100, so 95 gives 105 and then 100. In
        // state 0 it first reselects the box saved in ExitControl and restores its highlight and
        // hint, then steps that box.
        if (action != null && action.equals("ZOOMIN")) {
            if(dialog==null) {
                ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                int var = 0;
                if (CurrentControl == 1) {
                    var = BrightnessSlider.getProgress() + 10;
                    if (var > 100) {
                        var = 100;
                    }
                    if (var <= 0) {
                        var = 1;
                    }
                    // Any exception from moving the brightness slider is logged under DMD2 instead
                    // of leaving the key callback.
                    try {
                        BrightnessSlider.setProgress(var);
                    }catch (Exception e){
                        Log.v("DMD2",e.toString());
                    }
                }else if (CurrentControl == 2) {
                    var = VolumeSlider.getProgress() + 10;
                    if (var > 100) {
                        var = 100;
                    }
                    if (var <= 0) {
                        var = 1;
                    }
                    VolumeSlider.setProgress(var);
                } else if (CurrentControl == 0) {
                    if (ExitControl == 1) {
                        CurrentControl = 1;
                        command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                        BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                        VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                        var = BrightnessSlider.getProgress() + 10;
                        if (var > 100) {
                            var = 100;
                        }
                        if (var <= 0) {
                            var = 1;
                        }
                        try {
                            BrightnessSlider.setProgress(var);
                        }catch (Exception e){
                            Log.v("DMD2",e.toString());
                        }
                    } else if (ExitControl == 2) {
                        CurrentControl = 2;
                        command_guide.setText(getResources().getString(R.string.volume_command_instruction));
                        BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                        VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                        var = VolumeSlider.getProgress() + 10;
                        if (var > 100) {
                            var = 100;
                        }
                        if (var <= 0) {
                            var = 1;
                        }
                        VolumeSlider.setProgress(var);
                    }
                }
            }

        } else if (action != null && action.equals("SHOW")) {
            // SHOW opens the left menu only if it is not already visible; CurrentControl is left
            // as it was.
            if(dialog == null) {
                if (LeftMenu != null) {
                    if (LeftMenu.LeftMenu.getVisibility() != View.VISIBLE) {
                        LeftMenu.BMgoto("SHOW");
                    }
                }
            }

        }else if (action != null && action.equals("ZOOMOUT")) {
            // With the left menu open, ZOOMOUT closes it and returns focus to the brightness box.
            // Otherwise it lowers the selected slider by 10, floored at 0 (5 minus 10 gives -5 and
            // then 0), reselecting the ExitControl box first when in state 0. In state 3 with the
            // menu closed nothing happens.
            if(dialog==null) {

                if (LeftMenu != null && LeftMenu.LeftMenu.getVisibility() == View.VISIBLE) {
                    LeftMenu.BMgoto("EXIT");
                    CurrentControl = 1;
                    command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                    BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                    VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                } else {
                    int var = 0;
                    if (CurrentControl == 1) {
                        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                        var = BrightnessSlider.getProgress() - 10;
                        if (var > 100) {
                            var = 100;
                        }
                        if (var <= 0) {
                            var = 0;
                        }
                        try {
                            BrightnessSlider.setProgress(var);
                        }catch (Exception e){
                            Log.v("DMD2",e.toString());
                        }
                    }else if (CurrentControl == 2) {
                        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                        var = VolumeSlider.getProgress() - 10;
                        if (var > 100) {
                            var = 100;
                        }
                        if (var <= 0) {
                            var = 0;
                        }
                        VolumeSlider.setProgress(var);
                    } else if (CurrentControl == 0) {
                        ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                        if (ExitControl == 1) {
                            CurrentControl = 1;
                            command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                            BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                            VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                            var = BrightnessSlider.getProgress() - 10;
                            if (var > 100) {
                                var = 100;
                            }
                            if (var <= 0) {
                                var = 0;
                            }
                            try {
                                BrightnessSlider.setProgress(var);
                            }catch (Exception e){
                                Log.v("DMD2",e.toString());
                            }
                        } else if (ExitControl == 2) {
                            CurrentControl = 2;
                            command_guide.setText(getResources().getString(R.string.volume_command_instruction));
                            BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                            VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                            var = VolumeSlider.getProgress() - 10;
                            if (var > 100) {
                                var = 100;
                            }
                            if (var <= 0) {
                                var = 0;
                            }
                            VolumeSlider.setProgress(var);
                        }

                    }
                }
            }

        }else if (action != null && action.equals("UP")) {
            // UP moves through the menu in state 3 and enters the menu from either box. From state
            // 0 it selects the brightness box and takes focus from the bottom menu.
            if(dialog==null) {
                if (CurrentControl == 3) {
                    LeftMenu.BMgoto("UP");
                } else if (CurrentControl == 1 || CurrentControl == 2) {
                    CurrentControl = 3;
                    LeftMenu.BMgoto("UP");
                } else if (CurrentControl == 0) {
                    ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                    CurrentControl = 1;
                    command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                    BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                    VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                }
            }
        }else if (action != null && action.equals("RIGHT")) {
            // RIGHT and LEFT only switch between the two boxes when one is already selected; in
            // states 0 and 3 they are ignored.
            if(dialog == null){
                if( CurrentControl == 1 || CurrentControl == 2){
                    CurrentControl =2;
                    command_guide.setText(getResources().getString(R.string.volume_command_instruction));
                    VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected) );
                    BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected) );
                }
            }
        }else if (action != null && action.equals("LEFT")) {
            if(dialog==null) {
                if (CurrentControl == 1 || CurrentControl == 2) {
                    CurrentControl = 1;
                    command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                    BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                    VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                }
            }
        }else if (action != null && action.equals("DOWN")) {
            // DOWN moves down the menu in state 3. From a box it saves that box in ExitControl,
            // clears both highlights, shows the exit hint and re-enables the bottom menu, entering
            // state 0.
            if(dialog==null) {
                if (CurrentControl == 3) {
                    LeftMenu.BMgoto("DOWN");
                } else if (CurrentControl == 1 || CurrentControl == 2) {
                    ExitControl = CurrentControl;
                    CurrentControl = 0;
                    command_guide.setText(getResources().getString(R.string.control_station_exit));
                    BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                    VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
                    ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                }
            }
        }else if (action != null && action.equals("CENTERLONG")) {
            // CENTERLONG swaps between the brightness and volume boxes, and unlike most keys it
            // also acts while a dialog is open; other states are ignored.
            if (CurrentControl == 1) {
                CurrentControl = 2;
                command_guide.setText(getResources().getString(R.string.volume_command_instruction));
                VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
            } else if (CurrentControl == 2) {
                CurrentControl = 1;
                command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));
            }
        }else if (action != null && action.equals("ENTER")) {
            if(dialog==null) {
                //Enter
                ControllerHelperInstance.getInstance().DisableBottomMenu(true);
                // ENTER on the volume box cycles the stream and on the brightness box toggles
                // automatic or manual mode. In state 3 it activates the highlighted menu item if
                // the menu is visible.
                if (CurrentControl == 2) {
                    ChangeVolumeSource();
                } else if (CurrentControl == 1) {
                    ToggleBrightMode();
                } else if (CurrentControl == 3) {
                    if (LeftMenu != null && LeftMenu.LeftMenu.getVisibility() == View.VISIBLE) {
                        LeftMenu.BMgoto("CURRENT");
                    }
                }
            }
        }else if (action != null && action.equals("BACK")) {

            // BACK with the menu open closes it and selects brightness. Otherwise it hands control
            // to the bottom menu without changing CurrentControl, so a later zoom key still acts
            // on the same box.
            if(LeftMenu != null && LeftMenu.LeftMenu.getVisibility() == View.VISIBLE){
                LeftMenu.BMgoto("EXIT");
                CurrentControl=1;
                command_guide.setText(getResources().getString(R.string.bright_command_instruction));
                BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected));
                VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected));

            }else{
                ControllerHelperInstance.getInstance().DisableBottomMenu(false);
                // ExitControl takes the current box, if one is selected.
                if(CurrentControl == 1 || CurrentControl == 2){
                    ExitControl=CurrentControl;
                }

            }


        }else if (action != null && action.equals("EXIT")) {
            // EXIT only closes the left menu; CurrentControl is unchanged.
            if(LeftMenu != null && LeftMenu.LeftMenu.getVisibility() == View.VISIBLE){
                LeftMenu.BMgoto("EXIT");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Highlights the box saved in ExitControl; CurrentControl itself is not changed here.
        LayoutView.setVisibility(View.VISIBLE);
        if(ExitControl == 1){
            BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected) );
            VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected) );
        }else if(ExitControl == 2){
            BrightnessBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_unselected) );
            VolumeBox.setBackground(AppCompatResources.getDrawable(requireActivity(), R.drawable.box_contour_selector_thick_selected) );
        }

        // Cleared so a slider move after returning from a settings screen can start brightness
        // setup again.
        BrightnessSetupStarted=false;

        LeftMenu.ResumeMenu();

        // Controller actions reach ReportKeyPress only between this call and StopListener in
        // onPause.
        controllerListener.StartListener(requireActivity());

        // Rechecks the write permission, which the user may have granted in system settings while
        // this fragment was paused.
        StartBright();

        // Reads the music stream as a percentage, for example 9 of 15 gives 900/15 = 60.
        int curVolume=AudioM.getStreamVolume(AudioManager.STREAM_MUSIC)*100/AudioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if(curVolume<0){
            curVolume=0;
        }
        if(curVolume>100){
            curVolume=100;
        }
        VolumeSlider.setProgress(curVolume);

        // Enabled only after the slider has been placed, so that placement does not write volume
        // back.
        FirstAudioSet =true;

        // A dialog that was open when the fragment paused is resumed along with it.
        if(dialog != null){
            dialog.Resume();
        }

    }

    /**
     * Reads the permission, the current raw brightness and the saved maximum. Only when both are
     * known and the brightness is non-zero does it set the slider to a percentage of the maximum
     * and label it with the automatic or manual mode; for example, raw 128 with a maximum of 255
     * gives 12800/255 = 50%.
     */
    private void StartBright(){
        canWriteSettings = checkSystemWritePermission(requireActivity());
        if(canWriteSettings){
            curr_Brightness = android.provider.Settings.System.getInt(requireActivity().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255);
        }

        // 99999 is the default when the key is missing; it and 0 both mean no maximum has been
        // saved yet.
        if(PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("SystemMaxBrightness",99999)==99999 || PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("SystemMaxBrightness",99999)==0){
            GotMaxBright=false;
        }else {
            GotMaxBright=true;
            MaxBrightness=PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("SystemMaxBrightness",99999);
        }

        if(canWriteSettings && GotMaxBright){
                if(curr_Brightness !=0) {
                    // Clamped to 0 to 100 before it reaches the slider; raw 300 against a saved
                    // 255 gives 117, which becomes 100.
                    int Percentage = curr_Brightness * 100 / MaxBrightness;
                    if (Percentage > 100) {
                        Percentage = 100;
                    } else if (Percentage < 0) {
                        Percentage = 0;
                    }
                    BrightnessSlider.setProgress(Percentage);
                    String Value = curr_Brightness * 100 / MaxBrightness + "%";
                    int mode=0;
                    try {
                        // Mode 1 is SCREEN_BRIGHTNESS_MODE_AUTOMATIC; if the read fails, mode
                        // stays 0 and the label says manual.
                        mode = Settings.System.getInt(requireActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                    }catch (Exception e){
                        Log.v("DEBUGTHIS","Exception: "+e);
                    }
                    if(mode == 1){
                        Value=Value+" "+getResources().getString(R.string.auto_bright);
                    }else{
                        Value=Value+" "+getResources().getString(R.string.manual_bright);
                    }
                    brightness_amount_val.setText(Value);
            }
        }

    }

    /**
     * Flips the system brightness mode between automatic and manual, but only once brightness
     * writing is set up. When switching to manual it reapplies the slider value so the screen
     * takes the slider's level. A failed read leaves mode at 0, so the toggle then switches to
     * automatic. The label shows only the mode word until the next slider change.
     */
    private void ToggleBrightMode(){
        if(canWriteSettings && GotMaxBright) {
            int mode=0;
            try {
                mode = Settings.System.getInt(requireActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            }catch (Exception e){
                Log.v("DMD2","Exception: "+e);
            }
            if (mode == 1) {
                try {
                    Settings.System.putInt(requireActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    brightness_amount_val.setText(getResources().getString(R.string.manual_bright));
                }catch (Exception e){
                    Log.v("DMD2","Exception: "+e);
                }
                SetBrightness(BrightnessSlider.getProgress());
            } else {
                try {
                    Settings.System.putInt(requireActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                    brightness_amount_val.setText(getResources().getString(R.string.auto_bright));
                }catch (Exception e){
                    Log.v("DMD2","Exception: "+e);
                }

            }
        }

    }


    @Override
    public void onPause() {
        // Gives control back to the bottom menu and stops key delivery before the fragment pauses;
        // FirstAudioSet is cleared so slider updates while paused do not change the volume.
        ControllerHelperInstance.getInstance().DisableBottomMenu(false);
        controllerListener.StopListener(requireActivity());
        FirstAudioSet =false;
        LeftMenu.PauseMenu();
        super.onPause();
    }

    /**
     * Converts a slider percentage to the selected stream's index scale and sets it without UI
     * flags; 60% of a 15-step stream gives 900/100 = 9. The stream is written only when
     * FirstAudioSet is true, but the percentage label is updated either way. When DNDPermissions
     * is false it instead shows a dialog whose command, GET_POLICY_ACCESS, is handled by Action.
     */
    private void SetVolume(int Percentage){
        if(DNDPermissions){
            if(FirstAudioSet) {
                if (AudioSource == 0) {
                    int MusicVol = Percentage * AudioM.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100;
                    AudioM.setStreamVolume(AudioManager.STREAM_MUSIC, MusicVol, 0);
                }else if(AudioSource == 1){
                    int CallVol = Percentage * AudioM.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 100;
                    AudioM.setStreamVolume(AudioManager.STREAM_VOICE_CALL, CallVol, 0);
                }else if(AudioSource == 2) {
                    // Only an exception whose text contains Do Not Disturb clears DNDPermissions,
                    // so the next slider change opens the dialog; any other exception here is
                    // swallowed and the label is still updated.
                    try {
                        int RingVol = Percentage * AudioM.getStreamMaxVolume(AudioManager.STREAM_RING) / 100;
                        AudioM.setStreamVolume(AudioManager.STREAM_RING, RingVol, 0);
                    }catch (Exception e){
                        if(e.toString().contains("Do Not Disturb")){
                            DNDPermissions =false;
                        }
                    }
                }
            }
            volume_amount_val.setText(Percentage + "%");
        }else{
            dialog=new DialogConfirmTextOnly();
            dialog.Show((ViewGroup) LayoutView.findViewById(R.id.control_station_main),getLayoutInflater(),requireActivity().getResources().getString(R.string.dnd_mode_title),requireActivity().getResources().getString(R.string.dnd_mode_message),requireActivity().getResources().getString(R.string.ok),"GET_POLICY_ACCESS");
            dialog.setListener(this::Action);
        }
    }

    /**
     * Scales the percentage to the raw range of the saved maximum and writes it to
     * SCREEN_BRIGHTNESS in either mode; 50% of 255 gives 12750/100 = 127. It then labels the
     * value, treating mode 0 as manual and anything else as automatic. Without permission or a
     * saved maximum it calls StartBrightnessSetup once per resume.
     */
    private void SetBrightness(int Percentage){
        if(canWriteSettings && GotMaxBright){
            int mode=0;
            try {
                mode = Settings.System.getInt(requireActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            }catch (Exception e){
                Log.v("DMD2","Exception: "+e);
            }
            int Brightness = MaxBrightness * Percentage / 100;
            android.provider.Settings.System.putInt(requireActivity().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, Brightness);
            if(mode==0){
                brightness_amount_val.setText(Percentage + "% ("+ getResources().getString(R.string.manual_bright)+")");
            }else {
                brightness_amount_val.setText(Percentage + "%");
                brightness_amount_val.setText(Percentage + "% ("+ getResources().getString(R.string.auto_bright)+")");
            }
        }else{
            if(!BrightnessSetupStarted) {
                BrightnessSetupStarted=true;
                StartBrightnessSetup();
            }
        }
    }

    /**
     * Returns true below API 23, where no runtime check is made, and the result of
     * Settings.System.canWrite from API 23 on.
     */
    private static boolean checkSystemWritePermission(Activity context) {
        boolean retVal = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(context);
        }
        return retVal;
    }

    /**
     * Handles the first missing piece. Without write permission on API 23 and later it opens this
     * package's write-settings screen, and StartBright picks up the grant on the next resume. With
     * permission but no saved maximum, it asks the user to save one.
     */
    private void StartBrightnessSetup(){

        if (!canWriteSettings) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
                startActivity(intent);
            }else{
                if (!GotMaxBright) {
                    ShowMaxBrightSetDialog();
                }
            }
        } else if (!GotMaxBright) {
            ShowMaxBrightSetDialog();
        }
    }

    /**
     * Shows the maximum-brightness prompt over control_station_main. Confirming sends SAVEBRIGHT
     * to Action, which records the current system brightness as 100%, and while the dialog field
     * is set most controller keys are ignored.
     */
    private void ShowMaxBrightSetDialog(){
        dialog=new DialogConfirmTextOnly();
        dialog.Show((ViewGroup) LayoutView.findViewById(R.id.control_station_main),getLayoutInflater(),requireActivity().getResources().getString(R.string.set_max_bright_title),requireActivity().getResources().getString(R.string.set_max_bright_message),requireActivity().getResources().getString(R.string.save),"SAVEBRIGHT");
        dialog.setListener(this::Action);

    }

    /**
     * Steps the saved ROTATION through 0, 90, 180, 270 and back to 0, and any other value goes to
     * 0; a missing key reads as 90, so the first press gives 180. The new value is mirrored in
     * MainActivity.forced_rotation, the toggle icon is updated, and the matching FORCE command is
     * sent on the MAINACTIVITYBROADCAST local broadcast. It is only reached while the lock is on.
     */
    private void ToggleRotation() {
        MainActivity.PreviousFragment = "controlstation";
        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 0) {
            Log.v("SETROTATION", "90");
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 90);
            MainActivity.forced_rotation=90;
            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_reserve_landscape_unselected));
            RotationToggleButton.setRotation(0f);
            Intent intent = new Intent("MAINACTIVITYBROADCAST");
            intent.putExtra("command", "FORCE90");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 90) {
            Log.v("SETROTATION", "180");
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 180);
            MainActivity.forced_rotation=180;
            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
            RotationToggleButton.setRotation(90f);
            Intent intent = new Intent("MAINACTIVITYBROADCAST");
            intent.putExtra("command", "FORCE180");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 180) {
            Log.v("SETROTATION", "270");
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 270);
            MainActivity.forced_rotation=270;
            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
            RotationToggleButton.setRotation(0f);
            Intent intent = new Intent("MAINACTIVITYBROADCAST");
            intent.putExtra("command", "FORCE270");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        }else {
            Log.v("SETROTATION", "0");
            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 0);
            MainActivity.forced_rotation=0;
            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
            RotationToggleButton.setRotation(270f);
            Intent intent = new Intent("MAINACTIVITYBROADCAST");
            intent.putExtra("command", "FORCE0");
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
        }

        // apply runs after whichever branch above put the new ROTATION value.
        PreferencesInstance.getInstance().getEditor(requireContext()).apply();
    }

    /**
     * On API 23 and later, it first requires overlay permission and, when that is missing, only
     * opens this package's overlay settings screen. Otherwise it flips the ROTATIONLOCKED
     * preference and MainActivity.ForcedRotation and broadcasts ENABLELOCK or REMOVELOCK. Locking
     * copies the saved ROTATION into MainActivity.forced_rotation and undims the toggle, while
     * unlocking redraws the icon and dims it. Any exception is logged under DMD2.
     */
    private void LockRotationClick(){

        // Skipped when the views are not bound, since this runs from a delayed post after the
        // click.
        if (rotation_lock_state != null) {
            try {
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && !android.provider.Settings.canDrawOverlays(requireContext())) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + requireContext().getPackageName())),
                            10101);
                } else {
                    if (!PreferencesInstance.getInstance().getPreferences(requireContext()).getBoolean("ROTATIONLOCKED", false)) {
                        rotation_lock_state.setText(getString(R.string.rotation_locked));
                        RotationLockButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_lock_rotation_locked_unselected));
                        // ROTATION values other than 0, 90, 180 and 270 match no branch, leaving
                        // forced_rotation and the icon as they were.
                        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 90) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_reserve_landscape_unselected));
                            RotationToggleButton.setRotation(0f);
                            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 90);
                            MainActivity.forced_rotation=90;
                        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 270) {
                            // The icon angles match onCreateView: 270 shows the landscape icon
                            // unrotated, 0 at 270 degrees and 180 at 90 degrees.
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(0f);
                            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 270);
                            MainActivity.forced_rotation=270;
                        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 0) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(270f);
                            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 0);
                            MainActivity.forced_rotation=0;
                        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 180) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(90f);
                            PreferencesInstance.getInstance().getEditor(requireContext()).putInt("ROTATION", 180);
                            MainActivity.forced_rotation=180;
                        }
                        RotationToggleButton.setAlpha(1f);

                        PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("ROTATIONLOCKED", true);
                        MainActivity.ForcedRotation=true;
                        Intent intent = new Intent("MAINACTIVITYBROADCAST");
                        intent.putExtra("command", "ENABLELOCK");
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                    } else {
                        rotation_lock_state.setText(getString(R.string.rotation_unlocked));
                        RotationLockButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_lock_rotation_not_locked_unselected));
                        if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 90) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_reserve_landscape_unselected));
                            RotationToggleButton.setRotation(0f);
                        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 270) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(0f);
                        } else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 0) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(270f);
                        }else if (PreferencesInstance.getInstance().getPreferences(requireContext()).getInt("ROTATION", 90) == 180) {
                            RotationToggleButton.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_landscape_unselected));
                            RotationToggleButton.setRotation(90f);
                        }
                        RotationToggleButton.setAlpha(.3f);
                        PreferencesInstance.getInstance().getEditor(requireContext()).putBoolean("ROTATIONLOCKED", false);
                        MainActivity.ForcedRotation=false;
                        Intent intent = new Intent("MAINACTIVITYBROADCAST");
                        intent.putExtra("command", "REMOVELOCK");
                        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);
                    }

                    // apply runs after either branch, covering both the ROTATION and
                    // ROTATIONLOCKED puts.
                    PreferencesInstance.getInstance().getEditor(requireContext()).apply();
                }

            } catch (Exception e) {
                Log.v("DMD2", e.toString());
            }
        }

    }

}
