/*
 * Mutable holder for one group's details and its member lists. Fields start at placeholder values,
 * an id of -1 and empty strings, until the setters fill them. Both lists are created on first use,
 * so their getters never return null.
 */
package com.renvaren.dmd2_map.GroupShare.WebAPI.DataTypes;

import java.util.ArrayList;
import java.util.List;

public class ActiveGroupData {
    //Group data
    private int groupId  = -1;
    private String groupName = "";
    private String groupImageUrl = "";
    private boolean publicVisibility = false;
    private String groupURL = "";

    /**
     * Both stay null until first reached through a getter or addMember.
     */
    private List<UserInfo> members;
    private List<UserInfo> membersSharing;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupImageUrl() {
        return groupImageUrl;
    }

    public void setGroupImage(String groupImageUrl) {
        this.groupImageUrl = groupImageUrl;
    }

    public boolean getPublicVisibility() {
        return publicVisibility;
    }

    public void setGroupVisibility(boolean publicVisibility) {
        this.publicVisibility = publicVisibility;
    }

    public String getGroupURL() {
        return groupURL;
    }

    public void setGroupURL(String groupURL) {
        this.groupURL = groupURL;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this object.
     */
    public List<UserInfo> getMembers() {
        if(members == null)
            members = new ArrayList<>();
        return members;
    }

    public void addMember(UserInfo member) {
        if(members == null)
            members = new ArrayList<>();
        members.add(member);
    }

    /**
     * No adder exists for this list; callers fill it through the list returned here.
     */
    public List<UserInfo> getMembersSharing() {
        if(membersSharing == null)
            membersSharing = new ArrayList<>();
        return membersSharing;
    }
}
