/*
 * Fixed description of one group: id, name, image URL, owner id and free-text description. All
 * values are set once in the constructor. Only description is public and can still be changed from
 * outside.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.WebAPI.DataTypes;

public class GroupInfo {
    private String groupId;
    private String groupName;
    private String groupImageUrl;
    private String groupOwnerId;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupImageUrl() {
        return groupImageUrl;
    }

    public String getGroupOwnerId() {
        return groupOwnerId;
    }

    public String description;

    public String getDescription() {
        return description;
    }

    /**
     * The groupImage argument is stored as the image URL.
     */
    public GroupInfo(String groupId, String groupName, String groupImage, String groupOwnerID, String description) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupImageUrl = groupImage;
        this.groupOwnerId = groupOwnerID;
        this.description = description;
    }
}
