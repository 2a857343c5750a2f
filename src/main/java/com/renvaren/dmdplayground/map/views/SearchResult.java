package com.renvaren.dmdplayground.map.views;

/**
 * One row of the offline map search: a POI (type 1) or an address/place (type 0), with its
 * distance from the user and the keys the search sorts it by.
 */
public class SearchResult {
    public final String name;
    /** The POI's category, or the address's locality line. */
    public final String subtitle;
    public final double distance;
    public final double latitude;
    public final double longitude;
    public final String phone;
    public final String website;
    public final String street;
    public final String openingHours;
    public final String cuisine;
    public final String brand;
    public final int type;
    /** Lower is better (address scores); 0 for POIs. */
    public int rank;
    public double sortDistance;
    /** Along-route hits: metres off the route and metres along it. */
    public double routeOffset;
    public double routeDistance;

    public SearchResult(String name, String subtitle, double distance, double latitude, double longitude,
                        String phone, String website, String street, String openingHours, String cuisine,
                        String brand, int type) {
        this.name = name;
        this.subtitle = subtitle;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.phone = phone;
        this.website = website;
        this.street = street;
        this.openingHours = openingHours;
        this.cuisine = cuisine;
        this.brand = brand;
        this.type = type;
        this.sortDistance = distance;
    }
}
