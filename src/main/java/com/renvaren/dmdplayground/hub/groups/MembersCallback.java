/*
 * Fills an invite section layout from a list of invitees. On error it shows the message with a
 * refresh button. On success it lists each invitee or an empty notice, then appends a refresh
 * button, a text field for an invitee id and a send button. Both refresh buttons call
 * refreshInviteSection with the same layout, which starts the cycle again, and sending goes
 * through createInviteLink.
 */
package com.renvaren.dmdplayground.hub.groups;

import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvaren.dmdplayground.ResourceIds2;
import com.renvaren.dmdplayground.hub.HubApiService;

import java.util.List;

public class MembersCallback implements HubApiService.NearbyCallback {
    public final LinearLayout layout;
    public final GroupListController listController;

    public MembersCallback(GroupListController listController, LinearLayout layout) {
        this.layout = layout;
        this.listController = listController;
    }

    @Override
    public void onError(String message) {
        // Results that arrive after the layout has left the view hierarchy are ignored.
        if (this.layout.getParent() == null) {
            return;
        }
        // Clearing first keeps repeated callbacks from stacking old rows and buttons.
        this.layout.removeAllViews();
        this.layout.addView(GroupListController.buildMessageView(this.listController, message));
        LinearLayout linearLayout = this.layout;
        GroupListController groupListController = this.listController;
        MembersCallback membersCallback = this;
        linearLayout.addView(GroupListController.buildActionButton(groupListController, GroupListController.getContext(groupListController).getString(ResourceIds2.refreshInviteLabel), -1275068417, () -> {
            GroupListController.refreshInviteSection(membersCallback.listController, layout);
        }));
    }

    @Override
    public void onSuccess(List invitees) {
        if (this.layout.getParent() == null) {
            return;
        }
        this.layout.removeAllViews();
        // An empty list still gets the refresh button, text field and send button added below the
        // notice.
        if (invitees.isEmpty()) {
            LinearLayout linearLayout = this.layout;
            GroupListController groupListController = this.listController;
            linearLayout.addView(GroupListController.buildMessageView(groupListController, GroupListController.getContext(groupListController).getString(ResourceIds2.emptyListMessage)));
        } else {
            // The callback gets a raw List, and every element is assumed to be NearbyInvitee. Any
            // other element type throws ClassCastException here.
            for (HubApiService.NearbyInvitee invitee : (List<HubApiService.NearbyInvitee>) invitees) {
                LinearLayout linearLayout = this.layout;
                linearLayout.addView(GroupListController.buildInviteeRow(this.listController, linearLayout, invitee));
            }
        }
        LinearLayout linearLayout = this.layout;
        GroupListController groupListController = this.listController;
        MembersCallback membersCallback = this;
        linearLayout.addView(GroupListController.buildActionButton(groupListController, GroupListController.getContext(groupListController).getString(ResourceIds2.refreshInviteLabel), -1275068417, () -> {
            GroupListController.refreshInviteSection(membersCallback.listController, layout);
        }));
        GroupListController fieldController = this.listController;
        EditText textField = GroupListController.buildTextField(fieldController, GroupListController.getContext(fieldController).getString(ResourceIds2.inviteeIdHint), 2, false);
        // The keyboard action is registered through the controller, not on the field itself.
        // Pressing it hands this field to submitInput.
        GroupListController.setOnImeAction(this.listController, () -> {
            GroupListController.submitInput(membersCallback.listController, textField);
        });
        // Sets the field to full parent width and content height, with a 10 dp top margin
        // converted to pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.setMargins(0, GroupListController.dpToPixels(this.listController, 10), 0, 0);
        textField.setLayoutParams(layoutParams);
        this.layout.addView(textField);
        LinearLayout buttonLayout = this.layout;
        GroupListController buttonController = this.listController;
        buttonLayout.addView(GroupListController.buildActionButton(buttonController, GroupListController.getContext(buttonController).getString(ResourceIds2.sendInviteLabel), -16730881, () -> {
            // The id is trimmed and must be at least 6 characters. For example, "  ab12c " trims
            // to "ab12c", which has length 5, so nothing is sent.
            String inviteeId = textField.getText().toString().trim();
            if (inviteeId.length() < 6) {
                return;
            }
            GroupListController.createInviteLink(this.listController, layout, null, inviteeId);
        }));
    }
}
