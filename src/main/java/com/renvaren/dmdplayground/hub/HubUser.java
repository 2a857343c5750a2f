package com.renvaren.dmdplayground.hub;

/**
 * A hub account's profile, as the hub's sign-in and /user/me replies give it
 * (HubApiService.parseProfile) and as HubSessionStore keeps the signed-in user.
 */
public class HubUser {

    private String id;
    private String name;
    private String email;
    private String avatar;
    private String country;
    private String bio;
    private String website;
    private int gpxCount;
    private int locationsCount;
    private int followersCount;
    private int followingCount;
    private String createdAt;
    private boolean premium;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getEmail() { return email; }
    public String getAvatar() { return avatar; }

    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
    public void setEmail(String email) { this.email = email; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    public void setCountry(String country) { this.country = country; }
    public void setBio(String bio) { this.bio = bio; }
    public void setWebsite(String website) { this.website = website; }
    public void setGpxCount(int gpxCount) { this.gpxCount = gpxCount; }
    public void setLocationsCount(int locationsCount) { this.locationsCount = locationsCount; }
    public void setFollowersCount(int followersCount) { this.followersCount = followersCount; }
    public void setFollowingCount(int followingCount) { this.followingCount = followingCount; }
    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public void setPremium(boolean premium) { this.premium = premium; }
}
