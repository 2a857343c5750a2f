package com.renvaren.dmdplayground.hub;

/**
 * Hub location detail model: name, description, contact fields, images
 * and display settings.
 */
public class HubLocationDetails {

    public String name;
    public String description;
    public String phone;
    public String address;
    public String thumbnailUrl;
    public String iconUrl;
    public String imageUrl;


    // ── Image accessors ───────────────────────────────────────────────────────

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the absolute URL for the location image, or null if no image path is set.
     * A relative path is prefixed with the hub base URL; an absolute URL
     * (starts with "http") is returned as-is.
     */
    public String getAbsoluteImageUrl() {
        // The literal text "null" is treated as absent, the same as a null or empty value.
        if (imageUrl == null || imageUrl.isEmpty() || "null".equals(imageUrl)) {
            return null;
        }
        // The prefix check is case-sensitive and also matches "https".
        if (imageUrl.startsWith("http")) {
            return imageUrl;
        }
        return "https://locations.example" + imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getName() {
        return name;
    }


    public String getDescription() {
        return description;
    }

    // ── Setters ───────────────────────────────────────────────────────────────

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    public void setNote(String note) {
        this.note = note;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }


    // ── Hub-only fields ───────────────────────────────────────────────────────

    public int pageCount;

    public int viewCount;
    public int rating;
    public int sortIndex;

    public boolean visible;

    public String note;
}
