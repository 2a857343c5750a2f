package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.dmd2launcher.R;
import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.utils.DisplayUtils;
import com.renvaren.dmdplayground.views.TintHelper;

import java.util.function.Supplier;

/**
 * The group's screen: its title and description (edited on the hub), its invite link (made and
 * revoked), and the riders nearby to invite, or an invitee's id typed in.
 */
public final class GroupListController {

    private final Context context;
    private final HubApiService api;
    private final Supplier<Location> location;
    private final GroupInfo group = new GroupInfo();
    private final ScrollView view;
    private final TextView titleView;
    private Runnable imeAction;

    public GroupListController(Context context, HubApiService api, String groupId, String groupName, Supplier<Location> location) {
        this.context = context;
        this.api = api;
        this.location = location;
        group.setId(groupId);
        group.setName(groupName);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPixels(this, 16);
        content.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setText(groupName);
        titleView.setTextSize(22);
        content.addView(titleView);
        content.addView(buildActionButton(this, context.getString(R.string.hub_group_edit), 0xB3FFFFFF, () -> editGroup(content)));
        LinearLayout linkSection = new LinearLayout(context);
        linkSection.setOrientation(LinearLayout.VERTICAL);
        content.addView(linkSection);
        renderInviteLink(this, linkSection, null, null);
        LinearLayout inviteSection = new LinearLayout(context);
        inviteSection.setOrientation(LinearLayout.VERTICAL);
        content.addView(inviteSection);
        view = new ScrollView(context);
        view.addView(content);
        refreshInviteSection(this, inviteSection);
    }

    public View getView() { return view; }

    /** The edit form under the title; saving sends the new title and description to the hub. */
    private void editGroup(LinearLayout content) {
        GroupEditorForm form = new GroupEditorForm(context, false, false, group.getName(), group.getDescription(), null, null, true);
        View[] save = new View[1];
        save[0] = buildActionButton(this, context.getString(R.string.hub_group_save), 0xFF00B4FF, () -> {
            api.updateGroup(group.getId(), form.getTitle(), form.getDescription(), null,
                    new EditGroupCallback(this, form.getTitle(), form.getDescription()));
            content.removeView(form.getRoot());
            content.removeView(save[0]);
        });
        content.addView(form.getRoot(), 2);
        content.addView(save[0], 3);
    }

    /** The invite link, with its revoke button, or the button that makes one; a notice shows above when given. */
    static void renderInviteLink(GroupListController c, LinearLayout layout, HubApiService.ShareLink invite, String notice) {
        layout.removeAllViews();
        if (notice != null) layout.addView(buildMessageView(c, notice));
        if (invite == null) {
            layout.addView(buildActionButton(c, c.context.getString(R.string.hub_group_invite_link_create), 0xFF00B4FF,
                    () -> createInviteLink(c, layout, null, null)));
            return;
        }
        layout.addView(buildMessageView(c, invite.shareUrl));
        View[] revoke = new View[1];
        revoke[0] = buildActionButton(c, c.context.getString(R.string.hub_group_invite_link_revoke), 0xB3FFFFFF, () -> {
            revoke[0].setEnabled(false);
            c.api.revokeGroupInviteLink(c.group.getId(), invite.token,
                    new RevokeLinkCallback(c, layout, () -> revoke[0].setEnabled(true)));
        });
        layout.addView(revoke[0]);
    }

    /** An invite sent to the invitee's id, or, without one, a new invite link (until the given expiry, null: none). */
    static void createInviteLink(GroupListController c, LinearLayout layout, Long expiresAt, String inviteeId) {
        if (inviteeId != null) c.api.inviteGroupMember(c.group.getId(), inviteeId, new SendInviteCallback(c));
        else c.api.generateGroupInviteLink(c.group.getId(), expiresAt, null, new InviteLinkHandler(c, layout));
    }

    /** The riders near this fix that can be invited; without a fix there is none to ask about. */
    static void refreshInviteSection(GroupListController c, LinearLayout layout) {
        Location fix = c.location.get();
        MembersCallback callback = new MembersCallback(c, layout);
        if (fix == null) callback.onError(c.context.getString(R.string.hub_group_no_fix));
        else c.api.listNearbyInvitees(c.group.getId(), fix.getLatitude(), fix.getLongitude(), callback);
    }

    /** A nearby rider: name and distance; a tap invites them. */
    static View buildInviteeRow(GroupListController c, LinearLayout layout, HubApiService.NearbyInvitee invitee) {
        return buildActionButton(c, c.context.getString(R.string.hub_group_nearby_row, invitee.name, invitee.distanceM),
                0xFFFFFFFF, () -> createInviteLink(c, layout, null, invitee.userId));
    }

    /** The IME action of the invitee field sends what is typed. */
    static void submitInput(GroupListController c, EditText field) {
        String inviteeId = field.getText().toString().trim();
        if (!inviteeId.isEmpty()) c.api.inviteGroupMember(c.group.getId(), inviteeId, new SendInviteCallback(c));
    }

    static EditText buildTextField(GroupListController c, String hint, int inputType, boolean multiLine) {
        EditText field = new EditText(c.context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(!multiLine);
        field.setImeOptions(EditorInfo.IME_ACTION_SEND);
        field.setOnEditorActionListener((v, actionId, event) -> {
            if (c.imeAction == null) return false;
            c.imeAction.run();
            return true;
        });
        return field;
    }

    static void setOnImeAction(GroupListController c, Runnable action) { c.imeAction = action; }

    static View buildMessageView(GroupListController c, String message) {
        TextView text = new TextView(c.context);
        text.setText(message);
        text.setPadding(0, dpToPixels(c, 8), 0, dpToPixels(c, 8));
        return text;
    }

    static View buildActionButton(GroupListController c, String label, int color, Runnable action) {
        return TintHelper.makeTintButton(c.context, label, color, v -> action.run());
    }

    static int dpToPixels(GroupListController c, int dp) { return DisplayUtils.getScaledPx(dp); }

    static Context getContext(GroupListController c) { return c.context; }

    static GroupInfo getGroup(GroupListController c) { return c.group; }

    static TextView getTitleView(GroupListController c) { return c.titleView; }
}
