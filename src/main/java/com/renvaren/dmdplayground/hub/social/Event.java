/*
 * Holds one social-feed event as public fields that fromJson fills from a server JSON object, plus
 * helpers that turn those fields into card text. fromJson maps snake_case keys to fields, turns
 * empty or "null" strings into null through nullIfEmpty, and converts date strings to millisecond
 * times with SocialPost.parseDate. The text helpers treat 0 and null as absent values.
 */
package com.renvaren.dmdplayground.hub.social;

import com.renvaren.dmdplayground.hub.liveevent.Place;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Event {
    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public String location;
    public double latitude;
    public double longitude;
    /**
     * Start and end are millisecond times fed to java.util.Date. A value of 0 means the JSON had
     * no date.
     */
    public long startTime;
    public long endTime;
    public String category;
    public String community;
    public String organizerId;
    public String organizerName;
    public String organizerAvatar;
    public int attendeeCount;
    public int maxAttendees;
    public double price;
    public String currency;
    public String website;
    public boolean featured;
    public boolean online;
    /**
     * Parse time of created_at. If that key is missing or empty, it is the moment fromJson ran.
     */
    public long createdAt;
    public boolean mine;
    public boolean going;
    // Visibility
    public boolean approved = true;
    public boolean hidden;
    // Registration
    public boolean requiresRegistration;
    public String eventUrl;
    // Live route places; empty when none
    public List<Place> places = Collections.emptyList();

    /**
     * Every key is read with an opt* default, so a missing key does not throw. id and title fall
     * back to "", currency to "USD" and approved to true. Other numbers and flags fall back to 0
     * or false.
     */
    public static Event fromJson(JSONObject json) {
        Event e = new Event();
        e.id = json.optString("id", "");
        e.title = json.optString("title", "");
        e.description = nullIfEmpty(json.optString("description", null));
        e.thumbnail = nullIfEmpty(json.optString("thumbnail", null));
        e.location = nullIfEmpty(json.optString("location", null));
        e.latitude = json.optDouble("latitude", 0);
        e.longitude = json.optDouble("longitude", 0);
        e.category = nullIfEmpty(json.optString("category", null));
        e.community = nullIfEmpty(json.optString("community", null));
        e.organizerId = nullIfEmpty(json.optString("organizer_id", null));
        e.organizerName = nullIfEmpty(json.optString("organizer_name", null));
        e.organizerAvatar = nullIfEmpty(json.optString("organizer_avatar", null));
        e.attendeeCount = json.optInt("attendee_count", 0);
        e.maxAttendees = json.optInt("max_attendees", 0);
        e.price = json.optDouble("price", 0);
        e.currency = json.optString("currency", "USD");
        e.website = nullIfEmpty(json.optString("website", null));
        e.featured = json.optBoolean("is_featured", false);
        e.online = json.optBoolean("is_online", false);
        e.mine = json.optBoolean("is_mine", false);
        e.going = json.optBoolean("is_going", false);
        e.approved = json.optBoolean("approved", true);
        e.hidden = json.optBoolean("hidden", false);
        e.requiresRegistration = json.optBoolean("requires_registration", false);
        e.eventUrl = nullIfEmpty(json.optString("event_url", null));
        // Live route places
        JSONObject live = json.optJSONObject("live");
        // places keeps the shared empty list unless the payload has a live object. In that case it
        // takes whatever Place.parseList returns for live.places.
        if (live != null) {
            e.places = Place.parseList(live.optJSONArray("places"));
        }

        // A date is parsed only when its string is non-empty, so an absent start_date or end_date
        // leaves the time at 0.
        String startDate = json.optString("start_date", "");
        e.startTime = startDate.isEmpty() ? 0 : SocialPost.parseDate(startDate);
        String endDate = json.optString("end_date", "");
        e.endTime = endDate.isEmpty() ? 0 : SocialPost.parseDate(endDate);
        String createdAt = json.optString("created_at", "");
        e.createdAt = createdAt.isEmpty() ? System.currentTimeMillis() : SocialPost.parseDate(createdAt);

        return e;
    }

    /**
     * Removes every <...> run with a regex and trims, so "<p>Hi <b>all</b></p> " becomes "Hi all".
     * A description made only of tags gives "", not null.
     */
    public String getPlainDescription() {
        if (description == null) return null;
        return description.replaceAll("<[^>]*>", "").trim();
    }

    /**
     * Uses US-locale "MMM d" in the default time zone, with no year. The end is appended only when
     * it is set and falls on another calendar day. For example, Mar 3 to Mar 5 gives "Mar 3 - Mar
     * 5", and two times on Mar 3 give "Mar 3".
     */
    public String getDateRangeText() {
        if (startTime == 0) return "";
        
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d", Locale.US);
        String startStr = sdf.format(new Date(startTime));
        
        if (endTime > 0 && endTime != startTime) {
            String startDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(startTime));
            String endDay = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(endTime));
            
            if (!startDay.equals(endDay)) {
                String endStr = sdf.format(new Date(endTime));
                return startStr + " - " + endStr;
            }
        }
        return startStr;
    }

    public String getTimeText() {
        if (startTime == 0) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
        return sdf.format(new Date(startTime));
    }

    /**
     * A coordinate of exactly 0 on either axis counts as missing. This matches the default
     * fromJson uses.
     */
    public boolean hasLocation() {
        return latitude != 0 && longitude != 0;
    }

    /**
     * Returns null for null, "" and the literal text "null". Any other string is returned
     * unchanged.
     */
    public static String nullIfEmpty(String s) {
        return (s == null || s.isEmpty() || "null".equals(s)) ? null : s;
    }
}
