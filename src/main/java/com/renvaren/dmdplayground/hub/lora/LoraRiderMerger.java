package com.renvaren.dmdplayground.hub.lora;

import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.GroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoraRiderMerger {
    private static final String TAG = "DMD2PGLora";
    public boolean lastMatchStale = false;
    public static class MergeStats {
        public int merged;
        public int created;
        public int skippedStale;
        public int skippedNoMatch;
        public int skippedSelf;
    }

    public final MergeStats stats = new MergeStats();

    /**
     * CRC-16 with poly 0x1021, init 0xFFFF, no reflection and no final XOR. The result is always
     * in 0..0xFFFF, and null gives 0. getBytes() uses the platform default charset.
     */
    public static int crc16(String data) {
        if (data == null) return 0;
        byte[] bytes = data.getBytes();
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // The shifts grow past 16 bits inside the int, so the value is truncated after each
            // byte.
            crc &= 0xFFFF;
        }
        return crc;
    }

    public static boolean isLoraMember(GroupMember m) {
        return m != null
                && m.getUserId() != null
                && m.getUserId().startsWith("lora#");
    }

    /**
     * Hash used by the LoRa bridge. For LoRa members ("lora#XXXX") parses the
     * hex part after the prefix. For all other members computes CRC16 of the
     * user id. Returns -1 for members with no usable ID.
     */
    public static int riderHash(GroupMember m) {
        if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) return -1;
        if (m.getUserId().startsWith("lora#")) {
            try {
                // "lora#00AB" gives 171. Longer hex keeps only the low 16 bits. Hex too large for
                // an int throws and yields -1.
                return Integer.parseInt(m.getUserId().substring(5), 16) & 0xFFFF;
            } catch (NumberFormatException ignored) {
                return -1; // malformed LoRa ID — can't derive hash
            }
        }
        return crc16(m.getUserId());
    }

    public final GroupMember parseRider(JSONObject r) throws JSONException {
        int status = r.optInt("status", 0);
        // Skip riders that are not sharing (bit 0 not set)
        if ((status & 0x01) == 0) return null;
        int userIdHash = r.getInt("user_id_hash");

        // Age of the position fix in ms: from position_age_s, else derived
        // from the absolute "timestamp" field.
        long nowMs = System.currentTimeMillis();
        long positionTimeMs;
        if (r.has("position_age_s")) {
            // The age arrives in seconds, e.g. 12 becomes 12000 ms. A negative age clamps to 0.
            positionTimeMs = Math.max(0L, r.optLong("position_age_s", 0L) * 1000L);
        } else {
            long tsTimeMs = r.optLong("timestamp", 0L) * 1000L;
            // "timestamp" is in Unix seconds. A future timestamp clamps the age to 0, and a
            // missing or zero timestamp is treated as a fresh fix.
            positionTimeMs = tsTimeMs > 0 ? Math.max(0L, nowMs - tsTimeMs) : 0L;
        }

        // Hash 171 gives "00AB" and id "lora#00AB". riderHash parses this id back to 171, so later
        // packets match this member.
        String shortId = String.format(Locale.US, "%04X", userIdHash & 0xFFFF);
        String memberId = "lora#" + shortId;

        GroupMember m = new GroupMember();
        m.setId(memberId);
        m.setUserId(memberId);
        m.setName("Rider " + shortId);
        m.setRole("member");
        m.setActive(true);
        m.setLatitude(r.getDouble("lat"));
        m.setLongitude(r.getDouble("lon"));
        m.setSpeed(String.format(Locale.US, "%.1f", r.optDouble("speed", 0)));
        m.setSharingLocation(true);
        // Status bits: 0-sharing, 1-needsHelp, 2-pin, 3-alert, 4-notification, 5-visible
        m.setNeedsHelp((status & 0x02) != 0);
        m.setAlerted((status & 0x08) != 0);
        m.setNotified((status & 0x10) != 0);

        m.setVisible((status & 0x20) != 0);
        m.setPinned((status & 0x04) != 0);

        // Store the GPS fix time (nowMs minus the fix age).
        m.setPositionTimeMs(nowMs - positionTimeMs);
        m.setDirectLink(r.optBoolean("direct", false));

        // Use GPS fix time, not reception time.
        m.setLastAlertMs(nowMs - positionTimeMs);
        // lastSeen is the reception time; positionTime and lastAlert hold the fix time.
        m.setLastSeenMillis(nowMs);
        m.setMode(GroupMember.ConnectionType.LORA);

        return m;
    }

    public List<GroupMember> mergeLoraData(List<GroupMember> members, JSONArray loraArray, int myUserIdHash) {
        stats.merged = 0;
        stats.skippedStale = 0;
        stats.skippedSelf = 0;
        stats.skippedNoMatch = 0;
        stats.created = 0;

        // With no LoRa entries this returns null, not a list. The stats have already been reset to
        // zero.
        if (loraArray == null || loraArray.length() == 0) return null;
        if (members == null) members = new ArrayList<>();

        // Copy every member so merges/creates don't touch the caller's list.
        List<GroupMember> result = new ArrayList<>(members.size() + 4);
        // Null entries are kept in place, so indices line up with the caller's list.
        for (GroupMember m : members) {
            result.add(m != null ? new GroupMember(m) : null);
        }

        for (int i = 0; i < loraArray.length(); i++) {
            try {
                JSONObject r = loraArray.getJSONObject(i);
                // The hash is compared unmasked, so self-detection needs myUserIdHash in the same
                // form the bridge sends.
                int userIdHash = r.getInt("user_id_hash");

                // Skip our own device.
                if (userIdHash == myUserIdHash) {
                    stats.skippedSelf++;
                    continue;
                }

                // lastMatchStale is only valid immediately after this call. Updating first keeps a
                // known rider from being added twice.
                if (updateMatching(result, r) != null) {
                    stats.merged++;
                } else if (lastMatchStale) {
                    // Member exists but its GPS fix is newer — do not add a duplicate.
                    stats.skippedStale++;
                } else {
                    // This is reached only when no member has this hash.
                    GroupMember parsed = parseRider(r);
                    if (parsed != null) {
                        result.add(parsed);
                        stats.created++;
                    } else {
                        stats.skippedNoMatch++;
                    }
                }
            } catch (JSONException e) {
                // One bad entry is logged and skipped, and the rest of the array is still
                // processed.
                Log.e(TAG, "[Merger] error merging rider " + i + ": " + e.getMessage(), e);
            }
        }
        Log.d(TAG, "[Merger] mergeLoraData — received=" + loraArray.length()
                + " merged=" + stats.merged
                + " created=" + stats.created
                + " skippedStale=" + stats.skippedStale
                + " skippedNoMatch=" + stats.skippedNoMatch
                + " skippedSelf=" + stats.skippedSelf
                + " memberCount=" + result.size());
        return result;
    }



    public final GroupMember updateMatching(List<GroupMember> members, JSONObject r) throws JSONException {
        lastMatchStale = false;
        // These strict getters throw before any member is touched. An entry missing speed or
        // status is skipped entirely, never created.
        int userIdHash = r.getInt("user_id_hash");
        double lat = r.getDouble("lat");
        double lon = r.getDouble("lon");
        double speed = r.getDouble("speed");
        int status = r.getInt("status");

        // Status bits:
        // 0-sharing, 1-needsHelp, 2-pin, 3-alert, 4-notification, 5-visible
        boolean isSharingLocation = (status & 0x01) != 0;
        boolean isPinned = (status & 0x04) != 0;

        boolean isAlerted = (status & 0x08) != 0;
        boolean isNotified = (status & 0x10) != 0;
        boolean isVisible = (status & 0x20) != 0;
        boolean isNeedsHelp = (status & 0x02) != 0;

        // Same fix-age logic as parseRider.
        long nowMs = System.currentTimeMillis();
        long positionTimeMs;
        if (r.has("position_age_s")) {
            positionTimeMs = Math.max(0L, r.optLong("position_age_s", 0L) * 1000L);
        } else {
            long tsTimeMs = r.optLong("timestamp", 0L) * 1000L;
            positionTimeMs = tsTimeMs > 0 ? Math.max(0L, nowMs - tsTimeMs) : 0L;
        }
        // Converts elapsed-ms age to a Unix fix-time used for staleness comparison.
        long incomingFixMs = nowMs - positionTimeMs;

        boolean directLink = r.optBoolean("direct", false);
        for (GroupMember m : members) {
            // Non-LoRa members hash by CRC16 of their user id, so app members can also match. The
            // first match wins.
            int memberLoraHash = riderHash(m);
            if (m != null && memberLoraHash == userIdHash) {
                // Override guard: the incoming fix must be newer than the stored one.
                // Direct-link packets get a 2 s tolerance.
                long existingPosMs = m.getPositionTimeMs();
                // A stored fix time of zero or less always accepts the incoming fix.
                if (existingPosMs > 0) {
                    // With existing=100000: direct accepts >98000, a recently updated active
                    // sharer needs >130000, and otherwise >100000. An equal time is rejected.
                    if (!(directLink ? incomingFixMs > existingPosMs - 2000L :
                        // Recently updated members only take a fix more than 30 s newer.
                        (m.isSharingLocation() && m.isActive() && nowMs - m.getLastUpdateMillis() < 30_000L
                                        ? incomingFixMs > existingPosMs + 30_000L
                                        : incomingFixMs > existingPosMs))) {
                        lastMatchStale = true;
                        return null;
                    }
                }

                // This mutates the element in the given list in place, which in mergeLoraData is
                // the copy.
                m.setLatitude(lat);
                m.setLongitude(lon);
                m.setSpeed(String.format(Locale.US, "%.1f", speed));
                m.setSharingLocation(isSharingLocation);
                m.setNeedsHelp(isNeedsHelp);
                m.setActive(true);
                m.setAlerted(isAlerted);
                m.setNotified(isNotified);
                m.setVisible(isVisible);
                m.setPinned(isPinned);
                // Store the GPS fix time (nowMs - positionTimeMs), not the age.
                m.setPositionTimeMs(nowMs - positionTimeMs);
                m.setDirectLink(directLink);
                // Set lastAlertMs to the GPS fix time.
                m.setLastAlertMs(nowMs - positionTimeMs);
                m.setLastSeenMillis(nowMs);
                m.setMode(GroupMember.ConnectionType.LORA);
                return m;
            }
        }
        return null;
    }

}
