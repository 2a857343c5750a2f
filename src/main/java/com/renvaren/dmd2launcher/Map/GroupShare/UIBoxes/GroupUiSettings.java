/*
 * Shows a settings dialog with a list of four GroupSettingsData entries, a description text and a
 * preview container. Tapping an entry removes the previous entry's layer, shows the new entry's
 * description and adds the view the entry builds into the preview. Right after construction, entry
 * 0 is clicked in code so a preview appears without user input. Button 1 closes the dialog and
 * then calls backToDialogRoot on the DialogCloseCallback, and button 2 only closes. show attaches
 * the view and fades it in, and close tears down the selected setting, detaches the view and
 * notifies the callback.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings.GroupSettingsAdapter;
import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.Settings.GroupSettingsData;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;
import java.util.List;

public class GroupUiSettings {
    private final ViewGroup toAttachBoxes;
    private final MapInstance mapInstance;
    private final DialogCloseCallback dialogCallBack;

    /**
     * Set to null by close, which makes any later close call return without doing anything.
     */
    private View inflatedView;


    private final ConstraintLayout dialogBox;

    private final ConstraintLayout button_1;
    private final ConstraintLayout button_2;

    private List<GroupSettingsData> settingsList;

    private GroupSettingsAdapter groupSettingsAdapter;

    /**
     * The entry whose view is currently in the preview. It is null until the first click, which
     * the posted task below triggers for entry 0.
     */
    private GroupSettingsData selectedSetting;


    public GroupUiSettings(MapInstance mapInstance, ViewGroup toAttachBoxes, DialogCloseCallback dialogCallBack){
        this.mapInstance=mapInstance;
        this.toAttachBoxes=toAttachBoxes;
        this.dialogCallBack=dialogCallBack;


        // The view is inflated but not attached; show attaches it.
        inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_settings, toAttachBoxes,false);
        dialogBox= inflatedView.findViewById(R.id.dialog_box);

        ListView AppsGrid = inflatedView.findViewById(R.id.appsGrid);

        settingsList = new ArrayList<>();

        //Now add all the layers we have
        settingsList.add(new GroupSettingsData(mapInstance.getContext().getString(R.string.group_manager_setting_map_style_title),mapInstance.getContext().getString(R.string.group_manager_setting_map_style_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.ui_maplayers_theme),GroupSettingsData.GroupSettingsTypes.map_visuals));
        settingsList.add(new GroupSettingsData(mapInstance.getContext().getString(R.string.group_manager_setting_help_title),mapInstance.getContext().getString(R.string.group_manager_setting_help_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_help_button),GroupSettingsData.GroupSettingsTypes.help_warnings));
        settingsList.add(new GroupSettingsData(mapInstance.getContext().getString(R.string.group_manager_setting_timeout_title),mapInstance.getContext().getString(R.string.group_manager_setting_timeout_title_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.global_icon_connection),GroupSettingsData.GroupSettingsTypes.timeout_warnings));
        settingsList.add(new GroupSettingsData(mapInstance.getContext().getString(R.string.group_manager_setting_group_gpx),mapInstance.getContext().getString(R.string.group_manager_setting_group_gpx_message), AppCompatResources.getDrawable(mapInstance.getContext(), R.drawable.group_yes_gpx),GroupSettingsData.GroupSettingsTypes.load_group_data));




        //Create and attach the adapter to the UI
        groupSettingsAdapter = new GroupSettingsAdapter(mapInstance.getContext(), R.layout.map_layers_root, settingsList);
        AppsGrid.setAdapter(groupSettingsAdapter);

        final ConstraintLayout layerPreview = inflatedView.findViewById(R.id.widget_image_preview);
        final AppCompatTextView widget_description_text = inflatedView.findViewById(R.id.widget_description_text);


        // The task runs on a later pass of the message loop rather than inside the constructor,
        // and does nothing unless mapInstance.isResumed is true and a context exists.
        inflatedView.postDelayed(() -> {
            if(mapInstance !=null && mapInstance.isResumed) {
                if (mapInstance.getContext() != null) {
                    AppsGrid.requestFocusFromTouch();
                    // This click goes through the item click listener registered below. That
                    // listener is already set by the time this posted task runs, so entry 0's
                    // description and preview are filled.
                    AppsGrid.performItemClick(AppsGrid.getAdapter().getView(0, null, null), 0, AppsGrid.getItemIdAtPosition(0));
                    AppsGrid.getAdapter().getView(0, null, null).setActivated(true);
                    AppsGrid.setItemChecked(0, true);
                    AppsGrid.setSelectionFromTop(0, 0);
                }
            }
        }, 0);



        AppsGrid.setOnItemClickListener((parent, view, position, id) -> {

            if(mapInstance !=null && mapInstance.isResumed) {
                if (mapInstance.getContext() != null) {

                    // The previous entry's layer is removed before the new view is added, so the
                    // preview holds one entry at a time. Tapping the same entry again removes it
                    // and adds it back.
                    if(selectedSetting!=null) {
                        selectedSetting.removeLayer();
                    }

                    GroupSettingsData item = (GroupSettingsData) parent.getItemAtPosition(position);
                    selectedSetting=item;

                    widget_description_text.setText(item.getLayerDescription());

                    // The entry builds its preview view from mapInstance with layerPreview as the
                    // parent.
                    layerPreview.addView(item.getView(mapInstance, layerPreview));
                }
            }
        });


        button_1 = inflatedView.findViewById(R.id.button_1);
        button_2 = inflatedView.findViewById(R.id.button_2);




        button_1.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
            }else{
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
            }

            // Posted to the main-thread handler after the press animation. close runs first and
            // calls dialogCallBack.close, and only then is backToDialogRoot called.
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                close();
                dialogCallBack.backToDialogRoot();

            }), button_1);
        });

        button_2.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }
            // Button 2 only closes, which still calls dialogCallBack.close once.
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(this::close), button_2);
        });

    }




    public void show(){

        // The box is hidden before attaching so the posted FadeIn starts from an invisible state.
        dialogBox.setVisibility(View.INVISIBLE);
        // Removing first means a repeated show re-adds the view instead of adding a child that
        // already has this parent.
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);

        inflatedView.post(() -> {


            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);

            dialogBox.setVisibility(View.VISIBLE);

        });
    }



    public void close(){
        if(inflatedView!=null) {
            // The selected setting's layer is removed and its data cleared before the view is
            // detached.
            if(selectedSetting != null) {
                selectedSetting.removeLayer();
                selectedSetting.clear();
            }


            toAttachBoxes.removeView(inflatedView);
            // Nulling the view makes later close calls, such as a second posted button press, skip
            // the teardown and avoid notifying dialogCallBack again.
            inflatedView = null;
            dialogCallBack.close();
        }
    }






}
