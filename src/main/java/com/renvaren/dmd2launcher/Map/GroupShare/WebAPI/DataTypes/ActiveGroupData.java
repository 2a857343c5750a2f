/*
 * Plain holder for one active group's details: its id, name, image and page address, a flag for
 * whether it has a GPX track, its owner's id and display name, and its member list. Every string
 * starts as a non-null value, so readers never meet null unless a setter passes one.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes;

import java.util.ArrayList;
import java.util.List;

public class ActiveGroupData {
    private String groupId = "";
    private String groupName = "";
    private String groupImageUrl = "";
    private String groupURL = "";
    private boolean gotGPX = false;

    private String groupOwner = "";

    public String getGroupOwnerName() {
        return groupOwnerName;
    }

    public void setGroupOwnerName(String groupOwnerName) {
        this.groupOwnerName = groupOwnerName;
    }

    /**
     * Starts as " - " rather than empty, unlike the other strings, until a real owner name is set.
     */
    private String groupOwnerName = " - ";

    public String getGroupOwner() {
        return groupOwner;
    }

    public void setGroupOwner(String groupOwner) {
        this.groupOwner = groupOwner;
    }


    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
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

    public void setGroupImage(String groupImage) {
        this.groupImageUrl = groupImage;
    }

    public String getGroupURL() {
        return groupURL;
    }

    public void setGroupURL(String groupURL) {
        this.groupURL = groupURL;
    }

    public boolean hasGroupGpx() {
        return gotGPX;
    }

    public void setHasGroupGpx(boolean has) {
        gotGPX = has;
    }

    /**
     * Created lazily by both getMembers and addMember. getMembers hands back the list itself, not
     * a copy, so callers that change it change this group's members.
     */
    private List<UserInfo> members;

    public List<UserInfo> getMembers() {
        if (members == null) {
            members = new ArrayList<>();
        }
        return members;
    }

    public void addMember(UserInfo member) {
        if (members == null) {
            members = new ArrayList<>();
        }
        members.add(member);
    }
}
