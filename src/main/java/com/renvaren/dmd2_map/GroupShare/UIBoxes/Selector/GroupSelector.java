/*
 * Shows a three-button dialog that lists the user's groups, fetched through WebApiManager, and
 * reports the outcome through GroupSelectCallback. The constructor inflates the layout, wires the
 * grid and the buttons, starts the group fetch, attaches the view to the given container and then
 * fades in the dialog box. Tapping a grid item only records its id in selectedGroupId. The first
 * button then reports that id, or cancels if nothing was tapped. close removes the view from the
 * container, which should be the same one passed to the constructor.
 */
package com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvaren.dmd2_map.GroupShare.UIBoxes.Selector.SelectorData.GroupSelectorAdapter;
import com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes.GroupInfo;
import com.renvaren.dmd2_map.GroupShare.WebAPI.UserGroupsCallback;
import com.renvaren.dmd2_map.GroupShare.WebAPI.WebApiManager;
import com.renvaren.dmd2_map.MapInstance;
import com.renvaren.dmd2_map.R;
import com.renvaren.dmd2_utils.Animate;
import com.renvaren.dmd2_utils.Animations.Techniques;
import com.renvaren.dmd2_utils.Animations.YoYo;

import java.util.List;

public class GroupSelector {

    /**
     * -1 means no grid item has been tapped yet; button 1 checks for this value to choose between
     * reporting a group and cancelling.
     */
    private int selectedGroupId=-1;
    private final View layoutView;

    /**
     * selectedGroup is only passed to the adapter for highlighting, and never seeds
     * selectedGroupId, which changes only on a tap. Button 1 confirms the choice, button 2 cancels
     * and button 3 logs out.
     */
    public GroupSelector(MapInstance mapInstance , WebApiManager webApiManager, ViewGroup toAttachBoxes, String title, String button1, String button2, String button3, GroupSelectCallback groupSelectCallback, int selectedGroup) {
        layoutView = mapInstance.getLayoutInflater().inflate(R.layout.group_selector_dialog, toAttachBoxes, false);

        AppCompatTextView dialogTitle = layoutView.findViewById(R.id.dialog_title);
        dialogTitle.setText(title);

        ConstraintLayout button_1 = layoutView.findViewById(R.id.button_1);
        AppCompatTextView buttonText1 = layoutView.findViewById(R.id.button_1_text);
        buttonText1.setText(button1);

        ConstraintLayout button_2 = layoutView.findViewById(R.id.button_2);
        AppCompatTextView buttonText2 = layoutView.findViewById(R.id.button_2_text);
        buttonText2.setText(button2);

        ConstraintLayout button_3 = layoutView.findViewById(R.id.button_3);
        AppCompatTextView buttonText3 = layoutView.findViewById(R.id.button_3_text);
        buttonText3.setText(button3);

        ProgressBar progressBar = layoutView.findViewById(R.id.loading_spinner);

        ConstraintLayout bottomBox =  layoutView.findViewById(R.id.dialog_box);
        // Kept invisible until the post at the end of the constructor, so the box fades in rather
        // than appearing before the animation starts.
        bottomBox.setVisibility(View.INVISIBLE);

        GridView gridView = layoutView.findViewById(R.id.appsGrid);
        // Only stores the id, and nothing is reported until button 1 is pressed; tapping several
        // items in turn keeps the last one.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            selectedGroupId = ((GroupInfo)parent.getItemAtPosition(position)).getGroupId();
        });

        // setGroups hides the spinner once the list arrives, while noGroupsError leaves it as it
        // is and hands off to noGroupsYet.
        progressBar.setVisibility(View.VISIBLE);

        webApiManager.getMyGroups(new UserGroupsCallback() {
            @Override
            public void setGroups(List<GroupInfo> groups) {
                progressBar.setVisibility(View.GONE);
                // The adapter gets selectedGroup so the group chosen earlier is highlighted in the
                // grid.
                GroupSelectorAdapter adapter = new GroupSelectorAdapter(mapInstance.getContext(), R.layout.group_selector_dialog_item, groups, selectedGroup);
                gridView.setAdapter(adapter);
            }

            @Override
            public void noGroupsError() {
                groupSelectCallback.noGroupsYet();
            }
        });

        // Each button marks itself selected and the other two unselected. The is_landscape
        // resource boolean picks left/center/right drawables in landscape and top/center/bottom
        // drawables otherwise.
        button_1.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_selected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            // The outcome is handed to Animate.buttonPressCallback together with the pressed
            // button, not invoked directly.
            Animate.buttonPressCallback(() -> {
                // Example: after a tap on a group with id 7, selectedGroupId(7) is called. With no
                // tap the field stays -1 and cancelSelection runs, even if selectedGroup was
                // highlighted.
                if(selectedGroupId!=-1)
                    groupSelectCallback.selectedGroupId(selectedGroupId);
                else
                    groupSelectCallback.cancelSelection();
            }, button_1);
        });

        button_2.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_selected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_unselected_center);
            }
            // Cancels whether or not a group was tapped.
            Animate.buttonPressCallback(groupSelectCallback::cancelSelection, button_2);
        });

        button_3.setOnClickListener(v -> {
            if(mapInstance.getContext().getResources().getBoolean(R.bool.is_landscape)){
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_right);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_left);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }else {
                button_2.setBackgroundResource(R.drawable.dialog_button_unselected_bottom);
                button_1.setBackgroundResource(R.drawable.dialog_button_unselected_top);
                button_3.setBackgroundResource(R.drawable.dialog_button_selected_center);
            }
            Animate.buttonPressCallback(groupSelectCallback::logout, button_3);
        });

        toAttachBoxes.removeView(layoutView);
        toAttachBoxes.addView(layoutView);

        // Posted so the 150 ms fade-in, played once, runs after the view has been attached and
        // laid out.
        layoutView.post(() -> {
            YoYo.with(Techniques.FadeIn)
                    .duration(150)
                    .repeat(0)
                    .playOn(bottomBox);
            bottomBox.setVisibility(View.VISIBLE);
        });
    }

    public void close(ViewGroup toAttachBoxes){
        if(layoutView!=null){
            toAttachBoxes.removeView(layoutView);
        }
    }
}
