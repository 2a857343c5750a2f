package com.renvaren.dmdplayground.hub.liveevent;

import java.util.HashSet;
import java.util.Set;

/** The rider's answers to an event's public-page question, as the event poll and the rider give them. */
public final class EventStateStore {

    private EventStateStore() {}

    /**
     * The answered version of the public-page question: the server's public_v, or, when it sent
     * none (-1), the older plain public_ok flag as version 1 (yes) or 0 (no answer).
     */
    public static int normalizeLevel(int publicVersion, boolean publicOk) {
        if (publicVersion >= 0) return publicVersion;
        return publicOk ? 1 : 0;
    }

    /**
     * One stored answer. Stored as "id|answer|confirmed" (level 2); a bare id is an older yes
     * answer (level 1). priority is the answered version (0 = no), enabled that the server
     * confirmed it.
     */
    public static final class EventStateEntry {
        public final String eventId;
        public final int level;
        public final int priority;
        public final boolean enabled;

        public EventStateEntry(String eventId, int level, int priority, boolean enabled) {
            this.eventId = eventId;
            this.level = level;
            this.priority = priority;
            this.enabled = enabled;
        }

        static EventStateEntry parse(String s) {
            String[] parts = s.split("\\|", -1);
            if (parts.length < 3) return new EventStateEntry(s, 1, 1, true);
            int answer;
            try {
                answer = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                answer = 0;
            }
            return new EventStateEntry(parts[0], 2, answer, "1".equals(parts[2]));
        }
    }

    public static EventStateEntry findState(Set<String> answers, String eventId) {
        if (answers == null || eventId == null) return null;
        for (String s : answers) {
            EventStateEntry e = EventStateEntry.parse(s);
            if (eventId.equals(e.eventId)) return e;
        }
        return null;
    }

    /** The answers with eventId's entry replaced by (answer, confirmed). */
    public static Set<String> withState(Set<String> answers, String eventId, int answer, boolean confirmed) {
        Set<String> out = new HashSet<>();
        for (String s : answers) {
            if (!eventId.equals(EventStateEntry.parse(s).eventId)) out.add(s);
        }
        out.add(eventId + "|" + answer + "|" + (confirmed ? "1" : "0"));
        return out;
    }

    /** 0 = no answer, 1 = an older unversioned yes, 2 = a versioned answer. */
    public static int getLevel(Set<String> answers, String eventId) {
        EventStateEntry e = findState(answers, eventId);
        return e == null ? 0 : e.level;
    }

    /** The question is asked on a public page, of an active member, with no answer on either side. */
    public static boolean isActive(boolean publicPage, boolean activeMember, int answeredVersion, int level) {
        return publicPage && activeMember && answeredVersion <= 0 && level < 2;
    }

    /** A yes always goes out; a no only to a server that keeps versioned answers. */
    public static boolean needsSend(int answer, boolean serverVersioned) {
        return answer > 0 || serverVersioned;
    }

    /** Older separate yes/no sets as one: each no becomes a confirmed "no" entry unless a yes stands. */
    public static Set<String> mergeStates(Set<String> yes, Set<String> no) {
        Set<String> out = new HashSet<>(yes);
        for (String id : no) {
            if (findState(out, id) == null) out.add(id + "|0|1");
        }
        return out;
    }
}
