/*
 * Builds a group-ride overlay that is inflated into a host ViewGroup. It shows a member list,
 * details of the selected member, and buttons for changing group, closing, opening the group page,
 * navigating to the member, sharing location and requesting help. The selected member lives in
 * user. A list click sets it, refreshes the details and, from the second click on, pans the map to
 * that member. The host calls show() to attach, notifyDataChange() to rebind, updateUserDataTime()
 * to refresh the last-seen text and closeBox() to detach. Switch and help state persist in app
 * preferences and reach the host through DialogCloseCallback.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Space;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;
import com.renvaren.dmd2_utils.Conversions;

public class GroupUiRoot {
    private final MapInstance mapInstance;
    private final ViewGroup toAttachBoxes;
    private final View inflatedView;
    private final ConstraintLayout button_1;
    private final ConstraintLayout button_2;
    private final ConstraintLayout widget_details_box;
    private final ConstraintLayout group_details_box;
    private final ConstraintLayout dialog_back;
    private final ConstraintLayout dialog_content;
    private final Space left_space;
    private ConstraintLayout delete_button;
    private AppCompatTextView delete_button_text;
    private final ListView riderList;
    private final ConstraintLayout dialogBox;
    private final AppCompatTextView last_seen_text;
    private final AppCompatTextView status_text;
    private final AppCompatTextView sharing_location_text;

    private final GroupUIRiderAdapter riderAdapter;
    /**
     * False until the first item click. This keeps the automatic selection of row 0 from panning
     * the map, while every later click does pan it.
     */
    private boolean firstTrackClicked = false;
    /**
     * Selected member. It is null until a row is clicked, either by the user or programmatically.
     * updateUserData dereferences it without a check.
     */
    private UserInfo user = null;

    private final AppCompatImageView minimize;
    /**
     * Set by toggleMinimize and reset by closeBox. While true, notifyDataChange keeps the map
     * centred on the selected member.
     */
    boolean minimized=false;

    public GroupUiRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, ActiveGroupData activeGroupData, DialogCloseCallback dialogCallBack) {
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;

        // Inflated without attaching. show() adds it to toAttachBoxes.
        inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_root,toAttachBoxes,false);

        button_1 = inflatedView.findViewById(R.id.button_1);
        button_2 = inflatedView.findViewById(R.id.button_2);
        widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
        group_details_box = inflatedView.findViewById(R.id.group_options_box);
        dialog_back = inflatedView.findViewById(R.id.dialog_back);
        dialog_content = inflatedView.findViewById(R.id.dialog_content);
        left_space = inflatedView.findViewById(R.id.left_space);

        // Highlights this button and unhighlights button_2, using left/right drawables in
        // landscape and top/bottom in portrait. After the press animation the panel detaches, the
        // host closes it, and only then is a group change requested.
        button_1.setOnClickListener(view -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
            }else {
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
            }
            Animate.buttonPressCallback(()-> {
                closeBox();
                dialogCallBack.close();
                dialogCallBack.changeGroup();
            },button_1);

        });

        // Same highlighting as button_1, but the press only closes the panel.
        button_2.setOnClickListener(view ->  {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }
            Animate.buttonPressCallback(()-> {
                closeBox();
                dialogCallBack.close();
            },button_2);
        });

        ConstraintLayout button_3 = inflatedView.findViewById(R.id.group_page_button);
        // Opens the group URL with ACTION_VIEW after closing the panel. Any exception from parsing
        // the URL or starting the activity is caught and ignored, and the panel stays closed.
        button_3.setOnClickListener(view -> Animate.buttonPressCallback(()-> {
            closeBox();
            dialogCallBack.close();
            try {
                mapInstance.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activeGroupData.getGroupURL())));
            }catch (Exception e){
            }

        },button_3));

        ConstraintLayout button_4 = inflatedView.findViewById(R.id.navigate_to_button);
        // Navigation needs a selected member with a location. Otherwise a toast is shown and the
        // panel stays open.
        button_4.setOnClickListener(view -> Animate.buttonPressCallback(()-> {
            if(user!=null&&user.getLocation()!=null) {
                closeBox();
                dialogCallBack.close();
                new NavigateChoiceDialog(mapInstance, user.getLocation());
            }else{
                Toast.makeText(mapInstance.getContext(),R.string.user_no_location_yet,Toast.LENGTH_SHORT).show();
            }
        },button_4));

        SwitchMaterial locationSharing = inflatedView.findViewById(R.id.revert_orientation_switch);
        // The saved state is applied before the listener is attached, so setting it here does not
        // notify the host.
        locationSharing.setChecked(mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("groupmanager_share_location", false));
        locationSharing.setOnCheckedChangeListener((compoundButton, b) -> {
            mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putBoolean("groupmanager_share_location",b).apply();
            dialogCallBack.changeShareLocationStatus(b);
        });

        delete_button = inflatedView.findViewById(R.id.delete_button);
        delete_button_text = inflatedView.findViewById(R.id.delete_button_text);

        // The help button's look starts from the saved help preference.
        if(mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("group_ride_i_need_help",false)){
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
        }else{
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_line);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_request));
        }

        // Toggles the help preference and the button look together. Turning help on also forces
        // location sharing on when it is off.
        delete_button.setOnClickListener(view -> Animate.buttonPressCallback(()->{
            if(mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("group_ride_i_need_help",false)){
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putBoolean("group_ride_i_need_help",false).apply();
                delete_button.setBackgroundResource(R.drawable.global_button_round_red_line);
                delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_request));
            }else {
                mapInstance.getPreferencesManagerMap().getAppPreferences().edit().putBoolean("group_ride_i_need_help",true).apply();
                delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
                delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
                if(!mapInstance.getPreferencesManagerMap().getAppPreferences().getBoolean("groupmanager_share_location",false)){
                    // setChecked triggers the switch listener, which saves the preference and
                    // notifies the host.
                    locationSharing.setChecked(true);
                }
            }
        },delete_button));


        riderList = inflatedView.findViewById(R.id.appsGrid);

        dialogBox = inflatedView.findViewById(R.id.dialog_box);
        AppCompatImageView groupIcon = inflatedView.findViewById(R.id.group_icon);
        AppCompatTextView titleText = inflatedView.findViewById(R.id.dialog_title);

        AppCompatImageView adminIcon = inflatedView.findViewById(R.id.user_icon);
        status_text = inflatedView.findViewById(R.id.status_text);
        last_seen_text = inflatedView.findViewById(R.id.last_seen_text);
        sharing_location_text = inflatedView.findViewById(R.id.sharing_location_text);


        // Runs for both real and programmatic clicks. It stores the clicked member and refreshes
        // the whole details box.
        riderList.setOnItemClickListener((adapterView, view, i, l) -> {
            user  =(UserInfo) adapterView.getItemAtPosition(i);

            if(firstTrackClicked) {
                // user was just assigned from the clicked row.
                if(user.getLocation()!=null){
                    mapInstance.getMapAnimator().animateToLocationNoZoomChange(user.getLocation(), false);
                }
            }
            firstTrackClicked = true;

            // The selected member's full-size avatar goes into the detail icon.
            Glide.with(adminIcon).load(user.getAvatarUrl()).apply(new RequestOptions().circleCrop()).into(adminIcon);

            updateUserData();

            // The group name and image are reapplied on every selection.
            titleText.setText(activeGroupData.getGroupName());
            Glide.with(groupIcon).load(activeGroupData.getGroupImageUrl()).apply(new RequestOptions().circleCrop()).into(groupIcon);

        });
        // The adapter shows the list returned by getMembersSharing(), with the units preference
        // read once here.
        riderAdapter = new GroupUIRiderAdapter(mapInstance.getContext(), R.layout.group_manager_root_rider_list_item, activeGroupData.getMembersSharing(),mapInstance.getPreferencesManagerMap().getUseMiles());
        riderList.setAdapter(riderAdapter);
        // Selects the first member on open. performItemClick runs the click listener for row 0
        // while firstTrackClicked is still false, so the map does not move. The row is then marked
        // checked and the list scrolls to the top.
        if(!activeGroupData.getMembersSharing().isEmpty()) {
            riderList.performItemClick(riderList.getAdapter().getView(0,null,null),0,0);
            riderList.getAdapter().getView(0,null,null).setActivated(true);
            riderList.setItemChecked(0, true);
            riderList.setSelectionFromTop(0,0);
        }

        minimize = inflatedView.findViewById(R.id.minimize);
        minimize.setOnClickListener(view -> Animate.buttonPressCallback(this::toggleMinimize,minimize));

    }

    /**
     * Rebinds the list rows and then the details. With no selection yet and at least one row, row
     * 0 is auto-selected the same way as in the constructor.
     */
    public void notifyDataChange(){
        if (riderAdapter!=null){
            riderAdapter.notifyDataSetChanged();
        }
        if(user==null){
            if(riderList!=null&&riderList.getAdapter()!=null&&riderList.getAdapter().getCount()>0) {
                riderList.performItemClick(riderList.getAdapter().getView(0,null,null),0,0);
                riderList.getAdapter().getView(0,null,null).setActivated(true);
                riderList.setItemChecked(0, true);
                riderList.setSelectionFromTop(0,0);
            }
        }else {
            // With a member selected, the details are refreshed. When minimized the map also
            // follows that member.
            updateUserData();

            if(minimized){
                if(user.getLocation()!=null){
                    mapInstance.getMapAnimator().animateToLocationNoZoomChange(user.getLocation(), false);
                }
            }
        }
    }

    /**
     * Refreshes only the last-seen text and does nothing without a selection. A lastUpdate of 0 or
     * -1 shows "never". Otherwise the elapsed time is formatted, e.g. 45000 ms passed to
     * calculateTimeAgoByTimeGranularity followed by the "ago" string.
     */
    public void updateUserDataTime(){
        if(user!=null) {
            if (user.getLastUpdate() == -1||user.getLastUpdate() == 0) {
                last_seen_text.setText(mapInstance.getContext().getString(R.string.last_seen) + ": " + mapInstance.getContext().getString(R.string.never));
            } else {
                long time = System.currentTimeMillis() - user.getLastUpdate();
                last_seen_text.setText(mapInstance.getContext().getString(R.string.last_seen) + ": " + Conversions.calculateTimeAgoByTimeGranularity(mapInstance.getContext(), time) + " " + mapInstance.getContext().getString(R.string.ago));
            }
        }
    }
    /**
     * Requires user to be non-null. Status, last-seen and sharing texts are set from the member's
     * fields.
     */
    private void updateUserData(){
        // "all good" only when the last update is less than 20 seconds old
        if(!user.getNeedsHelp()&&user.getLastUpdate()!=-1&&user.getLastUpdate()!=0&&((System.currentTimeMillis() - user.getLastUpdate()) < 20000L)){
            status_text.setText(mapInstance.getContext().getString(R.string.user_status_all_good));
        }else {
            // Outside the all-good case, a help request takes precedence. A stale or missing
            // update shows the no-ping text, e.g. a member without help last seen 25000 ms ago,
            // since 25000 is not < 20000.
            if (user.getNeedsHelp()) {
                status_text.setText(mapInstance.getContext().getString(R.string.user_status_needs_help));
            } else {
                status_text.setText(mapInstance.getContext().getString(R.string.user_status_no_ping_yet));
            }
        }

        // 0 and -1 both mean no update has ever arrived.
        if(user.getLastUpdate()==-1||user.getLastUpdate()==0){
            last_seen_text.setText(mapInstance.getContext().getString(R.string.last_seen)+": "+mapInstance.getContext().getString(R.string.never));
        }else{
            long time = System.currentTimeMillis() - user.getLastUpdate();
            last_seen_text.setText(mapInstance.getContext().getString(R.string.last_seen)+": "+Conversions.calculateTimeAgoByTimeGranularity(mapInstance.getContext(), time) +" "+mapInstance.getContext().getString(R.string.ago));
        }

        if(user.getLocationShared()){
            sharing_location_text.setText(mapInstance.getContext().getString(R.string.sharing_location_on));
        }else{
            sharing_location_text.setText(mapInstance.getContext().getString(R.string.sharing_location_off));
        }
    }

    /**
     * Removing first prevents addView from failing when the view is already attached. The dialog
     * stays invisible until the next frame, when it fades in over 150 ms.
     */
    public void show(){
        dialogBox.setVisibility(View.INVISIBLE);
        toAttachBoxes.removeView(inflatedView);
        toAttachBoxes.addView(inflatedView);
        inflatedView.post(() -> {
            YoYo.with(Techniques.FadeIn).duration(150).repeat(0).playOn(dialogBox);
            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Detaching does not restore the minimized layout. Only the flag is reset.
     */
    public void closeBox() {
        toAttachBoxes.removeView(inflatedView);

        minimized=false;
    }

    /**
     * Updates only the help button's look to the enabled state and writes no preference.
     */
    public void setNeedsHelp(){
        if(delete_button!=null){
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
        }
    }


    /**
     * Minimizing hides the details boxes and button_1, and makes the backdrop transparent and
     * unclickable. In landscape it hides left_space and gives right_space weight 150. In portrait
     * it sets the top weight to 90 and the other spaces to 0, and shrinks the buttons (18) and
     * title/list (8) rows. The restore branch must set back the exact weights used by the layout
     * (3, 1, 26, 7), so the two branches need to be changed together.
     */
    private void toggleMinimize(){
        if(!minimized) {
            minimize.setImageResource(R.drawable.map_gpxbox_maximize);
            minimized=true;
            widget_details_box.setVisibility(View.GONE);
            group_details_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.GONE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,150);
                constraintSet.applyTo(dialog_back);
            }else{
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space,90);
                constraintSet.setVerticalWeight(R.id.bottom_space,0);
                constraintSet.setHorizontalWeight(R.id.left_space,0);
                constraintSet.setHorizontalWeight(R.id.right_space,0);
                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                constraintSet2.setVerticalWeight(R.id.Buttons,18);
                constraintSet2.applyTo(dialogBox);


                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title,8);
                constraintSet3.setVerticalWeight(R.id.list_options_box,8);
                constraintSet3.applyTo(dialog_content);
            }
        }else{
            // Restores visibility, clickability, the darkened backdrop and the normal weights,
            // mirroring the minimize branch.
            minimize.setImageResource(R.drawable.map_gpxbox_minimize);
            minimized=false;
            widget_details_box.setVisibility(View.VISIBLE);
            group_details_box.setVisibility(View.VISIBLE);
            button_1.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                left_space.setVisibility(View.VISIBLE);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setHorizontalWeight(R.id.right_space,3);
                constraintSet.applyTo(dialog_back);
            }else {
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(dialog_back);
                constraintSet.setVerticalWeight(R.id.top_space,1);
                constraintSet.setVerticalWeight(R.id.bottom_space,1);
                constraintSet.setHorizontalWeight(R.id.left_space,1);
                constraintSet.setHorizontalWeight(R.id.right_space,1);

                constraintSet.applyTo(dialog_back);

                ConstraintSet constraintSet2 = new ConstraintSet();
                constraintSet2.clone(dialogBox);
                constraintSet2.setVerticalWeight(R.id.Buttons,26);
                constraintSet2.applyTo(dialogBox);


                ConstraintSet constraintSet3 = new ConstraintSet();
                constraintSet3.clone(dialog_content);
                constraintSet3.setVerticalWeight(R.id.dialog_title,7);
                constraintSet3.setVerticalWeight(R.id.list_options_box,7);
                constraintSet3.applyTo(dialog_content);
            }
        }
    }
}
