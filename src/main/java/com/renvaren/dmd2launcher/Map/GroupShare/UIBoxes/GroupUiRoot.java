/*
 * Builds and drives the group-ride panel that is laid over the map: the constructor inflates the
 * layout, wires every button and switch, decides which controls the group owner sees, fills the
 * rider list and selects the first rider. Once built, the panel is updated from outside through
 * notifyDataChange, which rate-limits calls to updateUserData. updateUserData compares each view's
 * current text or visibility with the wanted value and posts a change to the main thread only when
 * they differ. The selected rider (user), the minimized flag, the ownership flag and the last
 * refresh time are shared by the click handlers and these update paths. show and closeBox attach
 * and detach the same inflated view, and toggleMinimize reshapes it with ConstraintSet weights.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvaren.dmd2launcher.Map.GroupShare.Lora.LoraGroupBridge;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.ActiveGroupData;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.UserInfo;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.Map.UiBoxes.MapDialogs.NavigateChoiceDialog;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.renvaren.dmd2launcher.Utils.CheckInternetStatus;
import com.renvaren.dmd2launcher.Utils.Conversions;

/**
 * One instance keeps a single inflated view for its whole life; closeBox only detaches it, so a
 * later show reattaches the same views with their listeners and state intact.
 */
public class GroupUiRoot {

    private final ConstraintLayout delete_button;
    private final AppCompatTextView delete_button_text;
    private final MapInstance mapInstance;
    private final ConstraintLayout button_1;
    private final ConstraintLayout button_2;
    private final ConstraintLayout button_3;
    private final ConstraintLayout widget_details_box, group_options_box, group_page_button, delete_gpx_file, dialog_back, dialog_content;
    private final ViewGroup toAttachBoxes;
    private final View inflatedView;
    private final Space left_space;
    private final AppCompatTextView not_group_manager;
    private final ConstraintLayout dialogBox;
    private final GroupUIRiderAdapter riderAdapter;
    private final AppCompatTextView status_text, last_seen_text ,sharing_location_text;
    private final AppCompatTextView active_group_gpx_text;
    private final AppCompatTextView txStatusText;
    private final AppCompatTextView no_file_yet_message;
    private final AppCompatImageView minimize;
    private final ActiveGroupData activeGroupData;
    private final AppCompatImageView groupIcon;
    private final MaterialSwitch ignore_user_switch;
    /**
     * Starts false so that the selection made in the constructor fills in the details without
     * moving the map; only clicks after that animate to the rider.
     */
    private boolean firstTrackClicked = false;
    /**
     * Set in the constructor and recomputed on every updateUserData call; the group page and GPX
     * delete handlers read it again when tapped, so they follow the latest value.
     */
    private boolean imGroupOwner;
    /**
     * The rider currently shown in the details area; null until the first list click.
     * notifyDataChange compares it by reference with the rider whose data changed.
     */
    private UserInfo user = null;

    /**
     * Time in milliseconds of the last updateUserData run started by notifyDataChange; starting at
     * 0 lets the first call through.
     */
    private long lastUpdateTime = 0;

    /**
     * Used only in portrait, where the details box and the options box share one spot; tapping the
     * selected rider again flips this flag and swaps the two boxes.
     */
    private boolean showUserInfo = false;

    /**
     * Reset by closeBox and flipped by toggleMinimize; while set, list taps no longer swap boxes
     * in portrait and updates for the selected rider keep the map centred on them.
     */
    boolean minimized = false;


    /**
     * The callback is how the panel asks its host to close the dialog, switch groups, open group
     * settings or apply a new share-location setting.
     */
    public GroupUiRoot(MapInstance mapInstance, ViewGroup toAttachBoxes, ActiveGroupData activeGroupData, DialogCloseCallback dialogCallBack){
        this.mapInstance = mapInstance;
        this.toAttachBoxes = toAttachBoxes;
        // Inflated with attachToRoot false, so the view joins the container only when show() adds
        // it.
        inflatedView = mapInstance.getLayoutInflater().inflate(R.layout.group_manager_root, toAttachBoxes, false);
        this.activeGroupData = activeGroupData;

        button_1 = inflatedView.findViewById(R.id.button_1);
        button_2 = inflatedView.findViewById(R.id.button_2);
        button_3 = inflatedView.findViewById(R.id.button_3);
        widget_details_box = inflatedView.findViewById(R.id.widget_details_box);
        group_options_box = inflatedView.findViewById(R.id.group_options_box);
        dialog_back = inflatedView.findViewById(R.id.dialog_back);
        dialog_content = inflatedView.findViewById(R.id.dialog_content);
        left_space = inflatedView.findViewById(R.id.left_space);
        no_file_yet_message = inflatedView.findViewById(R.id.no_file_yet_message);



        // Portrait starts on the group options box; the rider details box appears only when the
        // selected rider is tapped again.
        if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
            widget_details_box.setVisibility(View.GONE);
            group_options_box.setVisibility(View.VISIBLE);
        }



        ignore_user_switch = inflatedView.findViewById(R.id.ignore_user_switch);


        AppCompatImageView helpButton = inflatedView.findViewById(R.id.help_button);
        // findViewById returns null when the inflated layout has no view with this id, so the help
        // listener is set only when that view exists.
        if(helpButton!=null){
            helpButton.setOnClickListener(view ->
                    Animate.buttonPressCallback(() ->
                                    mapInstance.getMainThreadHandler().post(() ->{
                                        // The panel and the host dialog are closed before the
                                        // browser intent is sent. Exceptions are swallowed, so a
                                        // device with no app able to handle the ACTION_VIEW intent
                                        // leaves the app running.
                                        closeBox();
                                        dialogCallBack.close();
                                        try{
                                            mapInstance.getContext().startActivity(
                                                    new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://docs.navapp.example/documentation/group-ride/")));
                                        }catch (Exception ignored){

                                        }
                                    })
                            ,helpButton));
        }



        // Each of the three buttons first marks itself selected and the others unselected, with a
        // separate set of drawables for landscape and portrait, then runs its action on the main
        // thread.
        button_1.setOnClickListener(view -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }else{
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            Animate.buttonPressCallback(() ->
                            mapInstance.getMainThreadHandler().post(() ->{
                                // Only when a group file is loaded: the GPX with that name is
                                // removed and the three stored preferences are reset, using an
                                // empty name and id and a date of -1, before the host is told to
                                // change group.
                                if(!mapInstance.getGroupManager().getWebApiManager().getLoadedGroupFile().isEmpty()){
                                    mapInstance.getGpxManager().deleteGpxByFileName(mapInstance.getGroupManager().getWebApiManager().getLoadedGroupFile());
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_name", "").apply();
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putLong("webapi_last_group_file_date", -1).apply();
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putString("webapi_last_group_file_id", "").apply();
                                }

                                // The panel is detached and the host dialog closed before
                                // changeGroup, so the group switch starts with this panel already
                                // gone.
                                closeBox();
                                dialogCallBack.close();
                                dialogCallBack.changeGroup();
                            })
                    ,button_1);
        });

        // This button only closes the panel and the host dialog.
        button_2.setOnClickListener(view -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
            }else{
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
            }
            Animate.buttonPressCallback(() ->
                            mapInstance.getMainThreadHandler().post(() ->{
                                closeBox();
                                dialogCallBack.close();
                            })
                    ,button_2);

        });

        button_3.setOnClickListener(view -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }else{
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }
            Animate.buttonPressCallback(() ->
                            mapInstance.getMainThreadHandler().post(() ->{
                                // Only the panel is detached here; the host dialog is left open,
                                // and it is asked to show the group settings.
                                closeBox();
                                dialogCallBack.showGroupSettings();
                            })
                    ,button_3);

        });

        groupIcon = inflatedView.findViewById(R.id.group_icon);
        active_group_gpx_text = inflatedView.findViewById(R.id.active_group_gpx_text);
        not_group_manager = inflatedView.findViewById(R.id.not_group_manager);

        imGroupOwner = false;
        // The user counts as owner only when the saved user id and the group owner id are both
        // non-empty and equal; otherwise imGroupOwner stays false.
        if(!mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty()){
            if(!mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty()){
                if(!activeGroupData.getGroupOwner().isEmpty()){
                    if(activeGroupData.getGroupOwner().equals(mapInstance.getGroupManager().getWebApiManager().getSavedUserId())){
                        imGroupOwner = true;
                    }
                }
            }

        }





        // Sets the starting icon and text from the group GPX flag; updateUserData later keeps them
        // in step using the view tag.
        if(activeGroupData.hasGroupGpx()){
            groupIcon.setImageResource(R.drawable.group_yes_gpx);
            active_group_gpx_text.setText(mapInstance.getContext().getString(R.string.group_manager_there_is_active_gpx));
        }else{
            groupIcon.setImageResource(R.drawable.group_no_gpx);
            active_group_gpx_text.setText(mapInstance.getContext().getString(R.string.group_manager_there_is_no_active_gpx));
        }

        group_page_button = inflatedView.findViewById(R.id.group_page_button);
        delete_gpx_file = inflatedView.findViewById(R.id.delete_gpx_file);

        // Owners see the group page button, plus the delete button only when a group GPX exists.
        // Non-owners get INVISIBLE controls, which keep their layout space, and a label with the
        // owner's name.
        if(imGroupOwner){
            group_page_button.setVisibility(View.VISIBLE);
            if(activeGroupData.hasGroupGpx()){
                delete_gpx_file.setVisibility(View.VISIBLE);
            }else{
                delete_gpx_file.setVisibility(View.GONE);
            }
            not_group_manager.setVisibility(View.INVISIBLE);
        }else{
            group_page_button.setVisibility(View.INVISIBLE);
            delete_gpx_file.setVisibility(View.INVISIBLE);
            not_group_manager.setVisibility(View.VISIBLE);
            not_group_manager.setText(mapInstance.getContext().getString(R.string.group_manager_not_group_owner) +" "+ activeGroupData.getGroupOwnerName());
        }



        // With a group GPX the GPX box is opened at its root page; without one the callbacks
        // interface is asked to open the group GPX screen.
        groupIcon.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() ->{
                            closeBox();
                            dialogCallBack.close();

                            if(activeGroupData.hasGroupGpx()){
                                mapInstance.getGpxManager().getGpxBoxDialog().showRoot(0, false);
                            }else{
                                mapInstance.getCallbacksInterface().openGroupGPX();
                            }


                        })
                ,groupIcon));




        group_page_button.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() ->{
                            // Ownership is checked again at tap time because updateUserData may
                            // have changed it since the button was shown. Below API level 26 only
                            // a toast is shown.
                            if(imGroupOwner) {
                                if(Build.VERSION.SDK_INT>=26){
                                    closeBox();
                                    dialogCallBack.close();
                                    mapInstance.getCallbacksInterface().openGroupGPX();
                                }else{
                                    Toast.makeText(mapInstance.getContext(),mapInstance.getContext().getString(R.string.group_manager_group_gpx_android8_required),Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                ,group_page_button));


        delete_gpx_file.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() ->{
                            if(imGroupOwner) {
                                // Runs off the main thread: the local file named with the group id
                                // plus ".gpx" is removed first, then the server copy is deleted,
                                // and the callback decides what the panel shows.
                                mapInstance.runInBackgroundSlowMulti(() -> {
                                    mapInstance.getGpxManager().deleteGpxByFileName(activeGroupData.getGroupId() +".gpx");

                                    GroupGpxServerInterface callback = new GroupGpxServerInterface(){
                                        @Override
                                        public void success() {
                                            // The flag is cleared on the background thread before
                                            // the view changes are posted, so any later
                                            // updateUserData run already sees no GPX. A failed
                                            // server delete leaves the flag and the views as they
                                            // were.
                                            activeGroupData.setHasGroupGpx(false);
                                            mapInstance.getMainThreadHandler().post(() -> {
                                                delete_gpx_file.setVisibility(View.GONE);
                                                groupIcon.setImageResource(R.drawable.group_no_gpx);
                                                active_group_gpx_text.setText(mapInstance.getContext().getString(R.string.group_manager_there_is_no_active_gpx));
                                            });
                                        }

                                        @Override
                                        public void failed() {

                                        }
                                    };

                                    GroupGpxServer.deleteFile(callback, activeGroupData.getGroupId(), mapInstance.getPreferencesManagerMap().getMapPreferences());


                                });
                            }
                        })
                ,delete_gpx_file));


        //Navigate to user
        ConstraintLayout navigate_to_button = inflatedView.findViewById(R.id.navigate_to_button);
        // Navigation uses the selected rider and needs a known location; a rider with no location
        // yet gets a toast and the panel stays open.
        navigate_to_button.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() ->{

                            if(user != null && user.getLocation() != null){
                                closeBox();
                                dialogCallBack.close();
                                new NavigateChoiceDialog(mapInstance, user.getLocation());
                            }else{
                                Toast.makeText(mapInstance.getContext(), R.string.user_no_location_yet, Toast.LENGTH_SHORT).show();
                            }



                        })
                ,navigate_to_button));







        // The switch mirrors the groupmanager_share_location preference. Each change is saved at
        // once, and the host callback is called 250 ms later on the main thread.
        MaterialSwitch shareLocationSwitch = inflatedView.findViewById(R.id.revert_orientation_switch);
        shareLocationSwitch.setChecked(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false));
        shareLocationSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->{
            mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("groupmanager_share_location",isChecked).apply();
            mapInstance.getMainThreadHandler().postDelayed(() ->  dialogCallBack.changeShareLocationStatus(isChecked), 250);
        });

        // TX status indicator
        txStatusText = inflatedView.findViewById(R.id.tx_status_text);
        // Fills the TX label once at build time; after that it is refreshed only through
        // updateUserData.
        updateTxStatus();

        delete_button = inflatedView.findViewById(R.id.delete_button);
        delete_button_text = inflatedView.findViewById(R.id.delete_button_text);

        // The help button's look is restored from the stored group_ride_i_need_help flag, so
        // reopening the panel shows the current request state.
        if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help",false)){
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
        }else{
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_line);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_request));
        }

        delete_button.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(() ->{
                            // Turning the request off clears the preference and the flag on the
                            // user's own record. Turning it on also sets the flag on that record,
                            // after location sharing has been forced on.
                            if(mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("group_ride_i_need_help",false)){
                                mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("group_ride_i_need_help",false).apply();
                                mapInstance.getGroupManager().getWebApiManager().getUserMe().setNeedHelp(false);
                                delete_button.setBackgroundResource(R.drawable.global_button_round_red_line);
                                delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_request));
                            }else{
                                mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("group_ride_i_need_help",true).apply();
                                delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
                                delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
                                //User wants us to enable send location
                                if(!mapInstance.getPreferencesManagerMap().getMapPreferences().getBoolean("groupmanager_share_location",false)){
                                    // setChecked(true) also fires the switch listener above, which
                                    // saves the same preference and calls
                                    // changeShareLocationStatus(true) again 250 ms later on top of
                                    // the direct call below.
                                    shareLocationSwitch.setChecked(true);
                                    mapInstance.getPreferencesManagerMap().getMapPreferences().edit().putBoolean("groupmanager_share_location",true).apply();
                                    dialogCallBack.changeShareLocationStatus(true);
                                }
                                mapInstance.getGroupManager().getWebApiManager().getUserMe().setNeedHelp(true);
                            }

                        })
                ,delete_button));

        ListView appsGrid = inflatedView.findViewById(R.id.appsGrid);
        dialogBox = inflatedView.findViewById(R.id.dialog_box);


        AppCompatTextView dialogTitle = inflatedView.findViewById(R.id.dialog_title);
        dialogTitle.setText(activeGroupData.getGroupName());

        AppCompatImageView userIcon = inflatedView.findViewById(R.id.user_icon);
        status_text = inflatedView.findViewById(R.id.status_text);
        last_seen_text = inflatedView.findViewById(R.id.last_seen_text);
        sharing_location_text = inflatedView.findViewById(R.id.sharing_location_text);

        appsGrid.setOnItemClickListener((parent, view1, position, id) -> {

            // In portrait and not minimized, tapping the rider who is already selected swaps the
            // details and options boxes. The reference check runs before user is reassigned, so
            // tapping a different rider only selects them.
            if(!minimized){
                if(!mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    if ((parent.getItemAtPosition(position) == user) && (user!=null)){
                        if(!showUserInfo){
                            showUserInfo = true;
                            widget_details_box.setVisibility(View.VISIBLE);
                            group_options_box.setVisibility(View.GONE);
                        }else{
                            showUserInfo = false;
                            widget_details_box.setVisibility(View.GONE);
                            group_options_box.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            user = (UserInfo) parent.getItemAtPosition(position);

            // The map moves only on clicks after the first one, so the constructor's automatic
            // selection of row 0 leaves the camera where it is.
            if(firstTrackClicked){
                if(user!=null && user.getLocation()!=null){
                    mapInstance.getMapAnimator().animateToLocationAndPause(user.getLocation(),false);
                }
            }

            firstTrackClicked = true;
            // The avatar is loaded into the shared icon view with a circular crop, replacing the
            // previous rider's image.
            Glide.with(userIcon).load(user.getAvatarUrl()).apply(new RequestOptions().circleCrop()).into(userIcon);
            updateUserData();

            dialogTitle.setText(activeGroupData.getGroupName());


            // setChecked can fire the listener left from the last tap. The isPressed guard keeps
            // such programmatic changes from being saved, and the listener reads the user field,
            // so a real tap always acts on the rider selected at that moment. Database writes run
            // in the background.
            ignore_user_switch.setChecked(user.getIgnoreStatus());
            ignore_user_switch.setOnCheckedChangeListener((buttonView, isChecked) ->{
                    if(buttonView.isPressed()){
                        user.setIgnoreStatus(isChecked);
                        mapInstance.runInBackgroundSlowMulti(()-> mapInstance.getDatabase().daoEntityIgnoredGroupUsers().updateIgnore(user.getUserId(), isChecked));
                    }
            });

        });

        // The adapter wraps the group's member list, so notifyDataSetChanged shows changes made to
        // those UserInfo objects.
        riderAdapter = new GroupUIRiderAdapter(mapInstance.getContext(), R.layout.group_manager_root_rider_list_item, activeGroupData.getMembers(), mapInstance.getPreferencesManagerMap().getUseMiles());
        appsGrid.setAdapter(riderAdapter);
        if(!activeGroupData.getMembers().isEmpty()){
            // performItemClick runs the item listener above for row 0, which sets user, loads the
            // avatar and fills the details before the row is marked checked and the list is
            // scrolled to the top.
            appsGrid.performItemClick(appsGrid.getAdapter().getView(0, null, null), 0,0);
            appsGrid.getAdapter().getView(0, null, null).setActivated(true);
            appsGrid.setItemChecked(0, true);
            appsGrid.setSelectionFromTop(0,0);
        }

        minimize = inflatedView.findViewById(R.id.minimize);
        // The toggle is posted to the main thread because it changes visibilities and constraint
        // sets.
        minimize.setOnClickListener(view -> Animate.buttonPressCallback(() ->
                        mapInstance.getMainThreadHandler().post(this::toggleMinimize)
                ,minimize));

        // With no members the details box is hidden (INVISIBLE keeps its space in landscape, GONE
        // frees it in portrait) and the empty message is shown; notifyDataChange reverses this
        // once members exist.
        if(activeGroupData.getMembers().isEmpty()){
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                widget_details_box.setVisibility(View.INVISIBLE);
            }else{
                widget_details_box.setVisibility(View.GONE);
            }
            no_file_yet_message.setVisibility(View.VISIBLE);
        }else{
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                widget_details_box.setVisibility(View.VISIBLE);
            }

            no_file_yet_message.setVisibility(View.INVISIBLE);
        }





    }

    /**
     * Called with the rider whose data changed. The adapter refresh and the empty-state changes
     * are posted to the main thread. A refresh of the details area is rate-limited: for the
     * selected rider at most one per 999 ms, for any other rider only after more than 2000 ms.
     */
    public void notifyDataChange(UserInfo user){
        if(riderAdapter!=null){
            mapInstance.getMainThreadHandler().post(() ->{
                if(riderAdapter!=null){
                    riderAdapter.notifyDataSetChanged();
                }
            });
        }

        if(activeGroupData!=null && !activeGroupData.getMembers().isEmpty()){
            mapInstance.getMainThreadHandler().post(()-> {
                // Landscape shows details beside the list unless minimized; portrait leaves the
                // box swap to list taps.
                if(!minimized && mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                    //Not minimized and in landscape
                    widget_details_box.setVisibility(View.VISIBLE);
                }
                no_file_yet_message.setVisibility(View.GONE);
            });
        }

        // Example: after a refresh at t=0, an update for the selected rider at t=500 is skipped
        // and one at t=1000 refreshes. An update for another rider at t=1500 is skipped and one at
        // t=2001 refreshes. Both paths share lastUpdateTime, so each resets the other's wait.
        if(this.user!=null && user!=null && this.user==user){
            if(System.currentTimeMillis()-lastUpdateTime>999){
                updateUserData();

                // While minimized, each accepted update for the selected rider moves the map to
                // their new location, so the map follows that rider.
                if(minimized && this.user.getLocation() != null){
                    mapInstance.getMapAnimator().animateToLocationAndPause(this.user.getLocation(),false);
                }
                lastUpdateTime = System.currentTimeMillis();
            }

        }else if(System.currentTimeMillis()-lastUpdateTime>2000){
            updateUserData();
            lastUpdateTime = System.currentTimeMillis();

        }
    }

    /**
     * Rebuilds only the last-seen label. A last-update time of -1 or 0 is treated as never seen;
     * any other value is turned into an age in milliseconds, formatted by Conversions, then
     * followed by the localized "ago" word and the source suffix.
     */
    public void updateUserDataTime(){
        if(user != null){
            if( user.getLastUpdate() != -1 && user.getLastUpdate() != 0){

                //Calculate time ago
                long timeAgoInMilliSeconds =  System.currentTimeMillis() - user.getLastUpdate();
                final String timeAgoWithSource = mapInstance.getContext().getString(R.string.last_seen) + ": " + Conversions.calculateTimeAgoByTimeGranularity(mapInstance.getContext(),timeAgoInMilliSeconds)+" "+ mapInstance.getContext().getString(R.string.ago) + getSourceSuffix();
                // Text is built on the calling thread, but setText is posted to the main thread
                // and only when the label differs, so repeated calls with the same age cause no
                // view work.
                if(last_seen_text != null && !last_seen_text.getText().equals(timeAgoWithSource)){
                    mapInstance.getMainThreadHandler().post(()-> last_seen_text.setText(timeAgoWithSource));
                }

            }else{
                //We do not have information about this user
                final String neverText = mapInstance.getContext().getString(R.string.last_seen) + ": " + mapInstance.getContext().getString(R.string.never);
                if(last_seen_text != null && !last_seen_text.getText().equals(neverText)){
                    mapInstance.getMainThreadHandler().post(()-> last_seen_text.setText(neverText));
                }
            }
        }

    }

    /**
     * Brings every dynamic part of the panel in line with the current data: the group GPX icon and
     * text, the owner-only controls, the selected rider's status, last-seen and sharing labels,
     * and the TX label. Every view change is posted to the main thread and skipped when the view
     * already shows the wanted value.
     */
    private void updateUserData() {

        if(groupIcon != null){
            if(activeGroupData.hasGroupGpx()){
                // An ImageView does not report which resource it shows, so the drawable id is
                // stored in the tag. The constructor sets the image without a tag, so the first
                // run here posts once even if the icon already matches.
                if(groupIcon.getTag() == null || !groupIcon.getTag().equals(R.drawable.group_yes_gpx)){
                        mapInstance.getMainThreadHandler().post(()-> {
                            groupIcon.setImageResource(R.drawable.group_yes_gpx);
                            groupIcon.setTag(R.drawable.group_yes_gpx);
                            active_group_gpx_text.setText(mapInstance.getContext().getString(R.string.group_manager_there_is_active_gpx));
                        });
                }
            }else{
                if(groupIcon.getTag() == null || !groupIcon.getTag().equals(R.drawable.group_no_gpx)){
                        mapInstance.getMainThreadHandler().post(()-> {
                            groupIcon.setImageResource(R.drawable.group_no_gpx);
                            groupIcon.setTag(R.drawable.group_no_gpx);
                            active_group_gpx_text.setText(mapInstance.getContext().getString(R.string.group_manager_there_is_no_active_gpx));
                        });
                }
            }

            // The owner's name can change with the group data, so the label text is rebuilt and
            // compared on every run.
            if(not_group_manager != null && activeGroupData != null){
                final String notManagerNameText = mapInstance.getContext().getString(R.string.group_manager_not_group_owner) +" "+ activeGroupData.getGroupOwnerName();
                if(!not_group_manager.getText().equals(notManagerNameText)){
                    mapInstance.getMainThreadHandler().post(()-> not_group_manager.setText(notManagerNameText));
                }
            }

            // Same test as in the constructor, except that a saved id of "0" is also treated as
            // not matching any owner.
            imGroupOwner = false;
            if(!mapInstance.getGroupManager().getWebApiManager().getSavedUserId().isEmpty()){
                if(!mapInstance.getGroupManager().getWebApiManager().getSavedUserId().equals("0")){
                    if(!activeGroupData.getGroupOwner().isEmpty()){
                        if(activeGroupData.getGroupOwner().equals(mapInstance.getGroupManager().getWebApiManager().getSavedUserId())){
                            imGroupOwner = true;
                        }
                    }

                }
            }

            if(imGroupOwner){
                if(group_page_button != null && group_page_button.getVisibility()!=View.VISIBLE){
                    mapInstance.getMainThreadHandler().post(()-> group_page_button.setVisibility(View.VISIBLE));
                }
                if(delete_gpx_file != null){
                    if(activeGroupData.hasGroupGpx()){
                        if(delete_gpx_file.getVisibility()!= View.VISIBLE){
                            mapInstance.getMainThreadHandler().post(()-> delete_gpx_file.setVisibility(View.VISIBLE));
                        }
                    }else{
                        if(delete_gpx_file.getVisibility()!= View.GONE){
                            mapInstance.getMainThreadHandler().post(()-> delete_gpx_file.setVisibility(View.GONE));
                        }
                    }

                }

                if(not_group_manager != null){
                    if(not_group_manager.getVisibility()!=View.INVISIBLE){
                        mapInstance.getMainThreadHandler().post(()-> not_group_manager.setVisibility(View.INVISIBLE));
                    }
                }
            }else{
                if(group_page_button != null){
                    if(group_page_button.getVisibility()!=View.INVISIBLE){
                        mapInstance.getMainThreadHandler().post(()-> group_page_button.setVisibility(View.INVISIBLE));
                    }
                }
                if(delete_gpx_file != null){
                    if(delete_gpx_file.getVisibility()!= View.INVISIBLE){
                        mapInstance.getMainThreadHandler().post(()-> delete_gpx_file.setVisibility(View.INVISIBLE));
                    }
                }

                // When the label is made visible here, its owner-name text is also checked; the
                // earlier check in this method covers later refreshes.
                if(not_group_manager != null){
                    if(not_group_manager.getVisibility()!=View.VISIBLE){
                        mapInstance.getMainThreadHandler().post(()-> not_group_manager.setVisibility(View.VISIBLE));
                        final String notManagerNameText2 = mapInstance.getContext().getString(R.string.group_manager_not_group_owner) +" "+ activeGroupData.getGroupOwnerName();
                        if(!not_group_manager.getText().equals(notManagerNameText2)){
                            mapInstance.getMainThreadHandler().post(()-> not_group_manager.setText(notManagerNameText2));
                        }
                    }
                }

            }
        }



        if(user != null){
            // A rider who is not sharing their location gets the no-sharing status and " - " in
            // both the last-seen and the sharing labels.
            if(!user.getLocationShared()){
                if(status_text!=null && !status_text.getText().equals(mapInstance.getContext().getString(R.string.user_status_no_sharing))){
                    mapInstance.getMainThreadHandler().post(()-> status_text.setText(mapInstance.getContext().getString(R.string.user_status_no_sharing)));
                }
                if(last_seen_text != null && !last_seen_text.getText().equals(" - ")){
                    mapInstance.getMainThreadHandler().post(()-> last_seen_text.setText(" - "));
                }
                if(sharing_location_text != null && !sharing_location_text.getText().equals(" - ")){
                    mapInstance.getMainThreadHandler().post(()-> sharing_location_text.setText(" - "));
                }
            }else{
                // Status choice: all good needs no help request, a real timestamp (not -1 or 0)
                // and an age under 20,000 ms. A help request always shows needs-help. Example:
                // last update 15 s ago with no help shows all good; 25 s ago shows no ping yet.
                if(!user.getNeedsHelp() && user.getLastUpdate() != -1 && user.getLastUpdate() != 0
                        && (System.currentTimeMillis() - user.getLastUpdate()) < (20*1000)){
                    //All good (less than 20 seconds without ping)
                    if(status_text!=null && !status_text.getText().equals(mapInstance.getContext().getString(R.string.user_status_all_good))){
                        mapInstance.getMainThreadHandler().post(()-> status_text.setText(mapInstance.getContext().getString(R.string.user_status_all_good)));
                    }
                }else if(user.getNeedsHelp()){
                    if(status_text!=null && !status_text.getText().equals(mapInstance.getContext().getString(R.string.user_status_needs_help))){
                        mapInstance.getMainThreadHandler().post(()-> status_text.setText(mapInstance.getContext().getString(R.string.user_status_needs_help)));
                    }
                }else{
                    //user not seen
                    if(status_text!=null && !status_text.getText().equals(mapInstance.getContext().getString(R.string.user_status_no_ping_yet))){
                        mapInstance.getMainThreadHandler().post(()-> status_text.setText(mapInstance.getContext().getString(R.string.user_status_no_ping_yet)));
                    }
                }

                // Same last-seen text as updateUserDataTime, which is also called below, so the
                // label is compared twice but posted at most once per changed value.
                if( user.getLastUpdate() != -1 && user.getLastUpdate() != 0){

                    //Calculate time ago
                    long timeAgoInMilliSeconds =  System.currentTimeMillis() - user.getLastUpdate();
                    final String timeAgoWithSource = mapInstance.getContext().getString(R.string.last_seen) + ": " + Conversions.calculateTimeAgoByTimeGranularity(mapInstance.getContext(),timeAgoInMilliSeconds)+" "+ mapInstance.getContext().getString(R.string.ago) + getSourceSuffix();
                    if(last_seen_text != null && !last_seen_text.getText().equals(timeAgoWithSource)){
                        mapInstance.getMainThreadHandler().post(()-> last_seen_text.setText(timeAgoWithSource));
                    }
                }else{
                    //We do not have information about this user
                    final String neverText2 = mapInstance.getContext().getString(R.string.last_seen) + ": " + mapInstance.getContext().getString(R.string.never);
                    if(last_seen_text != null && !last_seen_text.getText().equals(neverText2)){
                        mapInstance.getMainThreadHandler().post(()-> last_seen_text.setText(neverText2));
                    }
                }


                if(user.getLocationShared()){
                    if(sharing_location_text != null && !sharing_location_text.getText().equals(mapInstance.getContext().getString(R.string.sharing_location_on))){
                        mapInstance.getMainThreadHandler().post(()-> sharing_location_text.setText(mapInstance.getContext().getString(R.string.sharing_location_on)));
                    }
                }else{
                    if(sharing_location_text != null && !sharing_location_text.getText().equals(mapInstance.getContext().getString(R.string.sharing_location_off))){
                        mapInstance.getMainThreadHandler().post(()-> sharing_location_text.setText(mapInstance.getContext().getString(R.string.sharing_location_off)));
                    }
                }

                // Also update time from this user on every refresh
                updateUserDataTime();
            }

            // Refresh TX status indicator (doesn't depend on user sharing status)
            updateTxStatus();
        }
    }

    /**
     * Picks one of four labels from two checks: the internet check from CheckInternetStatus and
     * the LoRa bridge's connection state. Any exception while reading the bridge, or a null
     * bridge, counts as LoRa not connected. Example: internet down with LoRa up gives "TX: LoRa".
     */
    private void updateTxStatus(){
        if (txStatusText != null){
            boolean internetConnected = CheckInternetStatus.isConnected(mapInstance.getContext());
            boolean loraConnected = false;

            try{
                LoraGroupBridge loraGroupBridge = mapInstance.getGroupManager().getLoraGroupBridge();
                if (loraGroupBridge != null){
                    loraConnected = loraGroupBridge.isLoraConnected();
                }
            }catch(Exception e){
            }

            String statusText;
            if (internetConnected && loraConnected){
                statusText = "TX: Internet + LoRa";
            }else if (internetConnected){
                statusText = "TX: Internet";
            }else if (loraConnected){
                statusText = "TX: LoRa";
            }else{
                statusText = "TX: Offline";
            }

            // Posted only when the text changes, so repeated refreshes with the same link state
            // leave the view alone.
            if (!txStatusText.getText().equals(statusText)){
                final String finalText = statusText;
                mapInstance.getMainThreadHandler().post(()-> txStatusText.setText(finalText));
            }
        }
    }

    /**
     * Gives the suffix added to the last-seen text from the rider's last update source; a null
     * rider or any source other than LORA and INTERNET gives an empty string.
     */
    private String getSourceSuffix(){
        if(user == null) return "";
        UserInfo.UpdateSource source = user.getLastUpdateSource();
        if(source == UserInfo.UpdateSource.LORA){
            return " (LoRa)";
        }else if(source == UserInfo.UpdateSource.INTERNET){
            return " (Internet)";
        }
        return "";
    }

    /**
     * Hides the dialog box, then removes and re-adds the panel so it is added once and on top even
     * if it is already attached. The fade-in is posted so it runs after the view is attached, over
     * 150 ms with no repeat.
     */
    public void show(){
        dialogBox.setVisibility(View.INVISIBLE);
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

    /**
     * Detaches the panel and clears the minimized flag; listeners and the selected rider are kept
     * for the next show().
     */
    public void closeBox(){
        toAttachBoxes.removeView(inflatedView);
        minimized = false;
    }

    /**
     * Changes only how the help button looks; the stored preference and the user's own record are
     * left as they are.
     */
    public void setNeedsHelp(boolean state){
        if(state){
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_fill);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_enabled_button));
        }else{
            delete_button.setBackgroundResource(R.drawable.global_button_round_red_line);
            delete_button_text.setText(mapInstance.getContext().getString(R.string.user_help_me_request));
        }
    }

    /**
     * Each ConstraintSet below clones the current constraints of one container, changes only some
     * weights or ratios, and applies them back, so all other constraints stay as they were.
     */
    private void toggleMinimize(){
        if(!minimized){
            //Not minimized, minimize
            minimize.setImageResource(R.drawable.map_gpxbox_maximize);
            // Minimizing hides both detail boxes and the first and third buttons, and makes the
            // darkened backdrop transparent and not clickable.
            minimized = true;
            widget_details_box.setVisibility(View.GONE);
            group_options_box.setVisibility(View.GONE);
            button_1.setVisibility(View.GONE);
            button_3.setVisibility(View.GONE);
            dialog_back.setClickable(false);
            dialog_back.setBackgroundResource(R.drawable.transparent);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){

                // Landscape: without the left space and with the right space weighted 150, the box
                // is pushed to the side. Clearing the dimension ratio and zeroing the top and
                // bottom space weights let the box use the full height.
                left_space.setVisibility(View.GONE);

                //Set ROOT to right side
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                set.setHorizontalWeight(R.id.right_space, 150);
                set.setDimensionRatio(R.id.dialog_box,"");
                set.setVerticalWeight(R.id.bottom_space, 0);
                set.setVerticalWeight(R.id.top_space, 0);
                set.applyTo(dialog_back);

                //Set title to be closer to the aplist
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                // The title and the list split their space 8 to 92, and below the content and the
                // button row split 80 to 15.
                set2.setVerticalWeight(R.id.dialog_title, 8F);
                set2.setVerticalWeight(R.id.appsGrid, 92F);
                set2.applyTo(dialog_content);

                //Set buttons to be more usable for big dialogs
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.dialog_content, 80F);
                set3.setVerticalWeight(R.id.Buttons, 15F);
                set3.applyTo(dialogBox);

            }else{



                //Set title
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title, 9F);
                set2.applyTo(dialog_content);

                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                // Portrait: of the weights set here, top space 99, bottom space 0 and box 75 give
                // the box about 75/174, roughly 43% of the height, at the bottom of the screen,
                // with the side spaces at 0.
                set.setVerticalWeight(R.id.top_space, 99);
                set.setVerticalWeight(R.id.bottom_space, 0);
                set.setVerticalWeight(R.id.dialog_box, 75);
                set.setHorizontalWeight(R.id.left_space, 0);
                set.setHorizontalWeight(R.id.right_space, 0);
                set.applyTo(dialog_back);

                //Set buttons to be more usable for big dialogs
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                // The button row gets weight 26 against top padding 2, giving the single remaining
                // button more room in the shorter box.
                set3.setVerticalWeight(R.id.content_padding_top, 2F);
                set3.setVerticalWeight(R.id.Buttons, 26F);
                set3.applyTo(dialogBox);

            }

        }else{
            //Minimized, maximize
            minimize.setImageResource(R.drawable.map_gpxbox_minimize);
            // Maximizing shows the first and third buttons again and restores the darkened,
            // clickable backdrop; the detail boxes come back in a way that depends on orientation.
            minimized = false;
            button_1.setVisibility(View.VISIBLE);
            button_3.setVisibility(View.VISIBLE);
            dialog_back.setClickable(true);
            dialog_back.setBackgroundResource(R.drawable.dialog_background_darken);

            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){

                widget_details_box.setVisibility(View.VISIBLE);
                group_options_box.setVisibility(View.VISIBLE);
                left_space.setVisibility(View.VISIBLE);

                //Set ROOT to mid side
                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                // Landscape: equal side weights of 3 centre the box. Tablets also get a 2:1.1
                // width-to-height ratio and top and bottom weights of 3, while phones use 1 for
                // top and bottom.
                set.setHorizontalWeight(R.id.right_space, 3);
                set.setHorizontalWeight(R.id.left_space, 3);

                if (mapInstance.getContext().getResources().getBoolean(R.bool.isTablet)) {
                    set.setDimensionRatio(R.id.dialog_box,"2:1.1");
                    set.setVerticalWeight(R.id.top_space, 3);
                    set.setVerticalWeight(R.id.bottom_space, 3);
                }else{
                    set.setVerticalWeight(R.id.top_space, 1);
                    set.setVerticalWeight(R.id.bottom_space, 1);
                }
                set.applyTo(dialog_back);

                //Set title to be closer to the aplist
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                // The title and the list go back to 10 and 80, and the content and the buttons to
                // 80 and 20.
                set2.setVerticalWeight(R.id.dialog_title, 10F);
                set2.setVerticalWeight(R.id.appsGrid, 80F);
                set2.applyTo(dialog_content);

                //Set buttons to be more usable for big dialogs
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                set3.setVerticalWeight(R.id.dialog_content, 80F);
                set3.setVerticalWeight(R.id.Buttons, 20F);
                set3.applyTo(dialogBox);

            }else{
                // Portrait returns to the options box; the details box comes back only through a
                // tap on the selected rider.
                widget_details_box.setVisibility(View.GONE);
                group_options_box.setVisibility(View.VISIBLE);

                //Set title
                ConstraintSet set2 = new ConstraintSet();
                set2.clone(dialog_content);
                set2.setVerticalWeight(R.id.dialog_title, 6.5F);
                set2.applyTo(dialog_content);


                ConstraintSet set = new ConstraintSet();
                set.clone(dialog_back);
                // Portrait: spaces of 0.5 around a box weighted 90 give the box about 90/91,
                // nearly the full height, and 0.5 side spaces make it nearly full width.
                set.setVerticalWeight(R.id.top_space, 0.5F);
                set.setVerticalWeight(R.id.bottom_space, 0.5F);
                set.setVerticalWeight(R.id.dialog_box, 90);
                set.setHorizontalWeight(R.id.left_space, 0.5F);
                set.setHorizontalWeight(R.id.right_space, 0.5F);
                set.applyTo(dialog_back);

                //Set buttons to be more usable for big dialogs
                ConstraintSet set3 = new ConstraintSet();
                set3.clone(dialogBox);
                // The button row gets weight 33 against top padding 0.5, so the three buttons get
                // more height in the full-size box.
                set3.setVerticalWeight(R.id.content_padding_top, 0.5F);
                set3.setVerticalWeight(R.id.Buttons, 33F);
                set3.applyTo(dialogBox);

            }
        }


    }
}
