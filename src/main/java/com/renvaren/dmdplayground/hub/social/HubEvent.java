/*
 * Holds one social event parsed from a JSON object, plus helpers that turn its epoch-millisecond
 * dates, HTML description and coordinates into display-ready values. fromJson fills every field,
 * using a default whenever a key is absent. It maps blank or literal "null" strings to null
 * through cleanNull, and reads places only from a nested "live" object. Date strings go through
 * HubFeedPost.parseIsoDate, and the getters treat a start of 0 as "no date".
 */
package com.renvaren.dmdplayground.hub.social;

import com.renvaren.dmdplayground.hub.liveevent.Place;

import org.json.JSONObject;

/**
 * Event model for Hub Social events feature.
 */
public class HubEvent {
    public String id;
    public String title;
    public String description;
    public String thumbnail;
    public String location;
    public double latitude;
    public double longitude;
    /**
     * Epoch milliseconds; 0 means unknown. For endDate, any value of 0 or below is treated as "no
     * end".
     */
    public long startDate;
    public long endDate;
    public String category;
    public String community;
    public String organizerId;
    public String organizerName;
    public String organizerAvatar;
    public int attendeeCount;
    public double price;
    public String currency;
    public String website;
    public boolean isFeatured;
    public boolean isGoing;
    public boolean isMine;
    public boolean approved;
    public boolean hidden;
    public boolean requiresRegistration;
    public String eventUrl;
    /**
     * Starts as an immutable empty list so readers never see null; adding to this default throws
     * UnsupportedOperationException.
     */
    public java.util.List<Place> places = java.util.Collections.emptyList();
    public int maxAttendees;
    public boolean isOnline;
    public long createdAt;

    /**
     * Directly constructed events count as approved, matching the true default fromJson uses when
     * "approved" is absent.
     */
    public HubEvent() {
        this.approved = true;
    }

    /**
     * Returns "" with no start date, and a single date when the end is missing, equal or on the
     * same day. For example, start Mar 3 10:00 and end Mar 5 gives "Mar 3 - Mar 5", while end Mar
     * 3 18:00 gives "Mar 3". Locale.US keeps month abbreviations in English.
     */
    public String getFormattedDateRange() {
        if (startDate == 0) return "";
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MMM d", java.util.Locale.US);
        String start = sdf.format(new java.util.Date(startDate));
        
        if (endDate <= 0 || endDate == startDate) {
            return start;
        }
        
        // Check if same day
        java.text.SimpleDateFormat sameDaySdf = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        // Compares full calendar days in the device's default time zone; comparing "MMM d" alone
        // would merge the same date in different years.
        if (sameDaySdf.format(new java.util.Date(startDate)).equals(sameDaySdf.format(new java.util.Date(endDate)))) {
            return start;
        }
        return start + " - " + sdf.format(new java.util.Date(endDate));
    }

    public String getFormattedTime() {
        // Returns null, not "", when there is no start, so callers must null-check unlike
        // getFormattedDateRange.
        if (startDate == 0) return null;
        return new java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
                .format(new java.util.Date(startDate));
    }

    public String getCleanDescription() {
        if (description == null) return null;
        // Removes anything from "<" to ">", e.g. "<p>Hi <b>all</b></p>" becomes "Hi all". Tag-only
        // input yields "".
        return description.replaceAll("<[^>]*>", "").trim();
    }

    public boolean hasCoordinates() {
        // Zero on either axis counts as missing, matching the 0 default fromJson stores, so a
        // point exactly on 0 latitude or longitude reads as having no coordinates.
        return latitude != 0.0 && longitude != 0.0;
    }

    public static HubEvent fromJson(JSONObject json) {
        HubEvent event = new HubEvent();
        event.id = json.optString("id", "");
        event.title = json.optString("title", "");
        event.description = cleanNull(json.optString("description", null));
        event.thumbnail = cleanNull(json.optString("thumbnail", null));
        event.location = cleanNull(json.optString("location", null));
        event.latitude = json.optDouble("latitude", 0);
        event.longitude = json.optDouble("longitude", 0);
        event.category = cleanNull(json.optString("category", null));
        event.community = cleanNull(json.optString("community", null));
        event.organizerId = cleanNull(json.optString("organizer_id", null));
        event.organizerName = cleanNull(json.optString("organizer_name", null));
        event.organizerAvatar = cleanNull(json.optString("organizer_avatar", null));
        event.attendeeCount = json.optInt("attendee_count", 0);
        event.maxAttendees = json.optInt("max_attendees", 0);
        event.price = json.optDouble("price", 0);
        event.currency = json.optString("currency", "USD");
        event.website = cleanNull(json.optString("website", null));
        event.isFeatured = json.optBoolean("is_featured", false);
        event.isOnline = json.optBoolean("is_online", false);
        event.isMine = json.optBoolean("is_mine", false);
        event.isGoing = json.optBoolean("is_going", false);
        event.approved = json.optBoolean("approved", true);
        event.hidden = json.optBoolean("hidden", false);
        event.requiresRegistration = json.optBoolean("requires_registration", false);
        event.eventUrl = cleanNull(json.optString("event_url", null));

        JSONObject live = json.optJSONObject("live");
        if (live != null) {
            event.places = Place.parseList(live.optJSONArray("places"));
        }

        // Parse dates
        String startStr = json.optString("start_date", "");
        // A missing or empty string becomes 0, the "no date" value the getters check.
        event.startDate = startStr.isEmpty() ? 0 : HubFeedPost.parseIsoDate(startStr);
        String endStr = json.optString("end_date", "");
        event.endDate = endStr.isEmpty() ? 0 : HubFeedPost.parseIsoDate(endStr);
        String createdStr = json.optString("created_at", "");
        // Without a created_at, the event is stamped with the parse time.
        event.createdAt = createdStr.isEmpty() ? System.currentTimeMillis() : HubFeedPost.parseIsoDate(createdStr);

        return event;
    }

    private static String cleanNull(String value) {
        // A JSON null comes back from optString as the text "null", so it is folded together with
        // empty strings into a real null.
        if (value == null || value.isEmpty() || "null".equals(value)) return null;
        return value;
    }
}
