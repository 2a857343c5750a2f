/*
 * Builds and shows a three-button dialog that lists the user's groups, fetched through
 * WebApiManager, and reports the user's choice through a GroupSelectCallback. The constructor does
 * all the work: it inflates the layout, asks the API for groups, wires the buttons, attaches the
 * view to the given container and fades the box in on a later pass. When the group list arrives,
 * the grid is filled. A grid tap only records an id in selectedGroupId, and nothing is reported
 * until button 1 is pressed, which sends that id or cancels when none was tapped. Button 2
 * cancels, button 3 logs out, and close detaches the view from the container it is given.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes.GroupSelector.SelectorData.GroupSelectorAdapter;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.UserGroupsCallback;
import com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2launcher.Map.MapInstance;
import com.renvaren.dmd2launcher.R;
import com.renvaren.dmd2launcher.Utils.Animate;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;

public class GroupSelector {
    private final View layoutView;
    /**
     * Stays empty until a grid item is tapped, and button 1 treats empty as a cancel. The
     * currentGroup handed to the adapter never sets this field, so the user must tap a group
     * before button 1 reports it.
     */
    private String selectedGroupId="";

    public GroupSelector(MapInstance mapInstance, WebApiManager apiManager, ViewGroup toAttachBoxes, String title, String button1Text, String button2Text, String button3Text, GroupSelectCallback selectionCallback, String currentGroup){

        // The view is inflated without being attached; the explicit addView further down attaches
        // it.
        layoutView = mapInstance.getLayoutInflater().inflate(R.layout.group_selector_dialog, toAttachBoxes, false);
        AppCompatTextView  dialog_title = layoutView.findViewById(R.id.dialog_title);
        dialog_title.setText(title);

        final ConstraintLayout button_1 = layoutView.findViewById(R.id.button_1);
        final AppCompatTextView button_1_text = layoutView.findViewById(R.id.button_1_text);
        button_1_text.setText(button1Text);

        final ConstraintLayout button_2 = layoutView.findViewById(R.id.button_2);
        final AppCompatTextView button_2_text = layoutView.findViewById(R.id.button_2_text);
        button_2_text.setText(button2Text);

        final ConstraintLayout button_3 = layoutView.findViewById(R.id.button_3);
        final AppCompatTextView button_3_text = layoutView.findViewById(R.id.button_3_text);
        button_3_text.setText(button3Text);


        final ProgressBar loading_spinner = layoutView.findViewById(R.id.loading_spinner);

        final ConstraintLayout dialogBox = layoutView.findViewById(R.id.dialog_box);
        // The box starts hidden so the fade-in posted at the end of the constructor begins from an
        // invisible state.
        dialogBox.setVisibility(View.INVISIBLE);


        GridView AppsGrid = layoutView.findViewById(R.id.appsGrid);


        AppsGrid.setOnItemClickListener((parent, view, position, id) -> {
            GroupInfo item=(GroupInfo)parent.getItemAtPosition(position);
            // Each tap overwrites the previous id, so the last tapped group is the one button 1
            // reports.
            selectedGroupId=item.getGroupId();
        });

        // Only setGroups hides the spinner. After error403 and noGroupsError the caller closes the selector.
        loading_spinner.setVisibility(View.VISIBLE);

        apiManager.getGroups(new UserGroupsCallback() {
            @Override
            public void setGroups(List<GroupInfo> groups) {
                Log.v("HUB_LOGIN","Callback got groups");
                loading_spinner.setVisibility(View.GONE);
                // currentGroup is passed only to the adapter for the row display.
                GroupSelectorAdapter adapterProfilesList = new GroupSelectorAdapter(mapInstance.getContext(),R.layout.group_selector_dialog_item, groups,currentGroup);
                AppsGrid.setAdapter(adapterProfilesList);

            }

            @Override
            public void error403() {
                Log.v("HUB_LOGIN","Callback got error403");
                // Closes the selector; an expired session already asks for login again.
                selectionCallback.cancelSelection();
            }

            @Override
            public void noGroupsError() {
                Log.v("HUB_LOGIN","Callback got noGroupsError");
                selectionCallback.noGroupsYet();
            }
        });

        button_1.setOnClickListener(v -> {
            // The is_landscape flag chooses the left/center/right drawable set or the
            // top/center/bottom one. The pressed button gets its selected drawable and the other
            // two are reset to unselected.
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }else{
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            // The result is posted through mapInstance's main-thread handler after the press
            // animation, unlike buttons 2 and 3, which call the callback straight from the
            // animation callback.
            Animate.buttonPressCallback(() -> mapInstance.getMainThreadHandler().post(() -> {
                // For example, with no tap selectedGroupId is "", so cancelSelection runs. After a
                // tap on a group whose id is "g1", selectedGroupId("g1") runs.
                if(!selectedGroupId.isEmpty()){
                    selectionCallback.selectedGroupId(selectedGroupId);
                }else{
                    selectionCallback.cancelSelection();

                }

            }), button_1);
        });

        button_2.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }

            Animate.buttonPressCallback(selectionCallback::cancelSelection, button_2);
        });

        button_3.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)) {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }

            Animate.buttonPressCallback(selectionCallback::logout, button_3);
        });




        // removeView does nothing when layoutView is not a child, so this pair attaches the view
        // exactly once and avoids adding a view that already has this parent.
        toAttachBoxes.removeView(layoutView);
        toAttachBoxes.addView(layoutView);

        // Posting defers the fade until after the view has been attached. Making the box visible
        // right after starting the animation lets the FadeIn drive its opacity from zero.
        layoutView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(dialogBox);

            dialogBox.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Only the view is removed. Nothing here cancels the getGroups request, so its callbacks are
     * not stopped by close.
     */
    public void close(ViewGroup toAttachBoxes){
        if(layoutView !=null){
            toAttachBoxes.removeView(layoutView);
        }
    }
}
