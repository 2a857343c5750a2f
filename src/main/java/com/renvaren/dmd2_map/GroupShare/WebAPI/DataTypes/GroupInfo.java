/*
 * Fixed summary of one group, as delivered through UserGroupsCallback: its id, name, image URL and
 * public flag, all set once in the constructor.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes;

public class GroupInfo {

    private int groupId;
    private String groupName;
    private String groupImageUrl;
    private boolean publicVisibility;

    public int getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupImageUrl() {
        return groupImageUrl;
    }

    public boolean getPublicVisibility() {
        return publicVisibility;
    }

    /**
     * GroupSelectorAdapter reads all four values to draw a cell, and GroupSelector reads the id
     * when a cell is tapped.
     */
    public GroupInfo(int groupId, String groupName, String groupImageUrl, boolean publicVisibility) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupImageUrl = groupImageUrl;
        this.publicVisibility = publicVisibility;
    }
}
