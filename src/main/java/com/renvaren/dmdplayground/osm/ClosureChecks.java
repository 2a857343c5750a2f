package com.renvaren.dmdplayground.osm;

import java.util.List;

public abstract class ClosureChecks {
    /** A reply taken from a note thread, with a flag set by {@link #resolveClosure}. */
    public static final class Closure {
        public final String key;
        public final String label;
        public final long wayId;
        public final boolean flag;

        public Closure(String key, String label, long wayId, boolean flag) {
            this.key = key;
            this.label = label == null ? "" : label.trim();
            this.wayId = wayId;
            this.flag = flag;
        }
    }

    /**
     * With no previous closure, any non-empty value counts as a change. Otherwise a null label
     * compares as empty and null keys are equal.
     */
    public static boolean differs(Closure last, String key, String label, long wayId, boolean flag) {
        if (last == null) {
            return key != null || (label != null && !label.isEmpty()) || wayId != 0 || flag;
        }
        return last.wayId != wayId || last.flag != flag
                || !last.label.equals(label == null ? "" : label)
                || (last.key == null ? key != null : !last.key.equals(key));
    }

    /** The last comment not made by the given user, or null. */
    public static Closure latestBlock(OsmXml.UserComments userComments) {
        if (userComments == null) return null;
        OsmXml.Comment block = null;
        // Keeps overwriting, so the last non-matching comment wins.
        for (OsmXml.Comment comment : (List<OsmXml.Comment>) userComments.comments) {
            if (!matchesWay(comment, userComments.uid, userComments.user)) block = comment;
        }
        return block == null ? null : new Closure(block.user, block.text, block.date, false);
    }

    /**
     * The last comment not made by the note's opener, or null. The flag is set
     * when the latest close came from someone other than the opener and was not
     * reopened since, and the note itself is not marked closed.
     */
    public static Closure resolveClosure(OsmXml.Note note) {
        if (note == null || note.comments.isEmpty()) return null;
        OsmXml.Comment opener = (OsmXml.Comment) note.comments.get(0);
        OsmXml.Comment block = null;
        boolean fixed = false;
        // Comment 0 is the opener and only supplies who to compare against. A close by the opener
        // resets the flag, as does any reopen. For example, open by A and close by B gives true; a
        // later reopen by A gives false.
        for (int i = 1; i < note.comments.size(); i++) {
            OsmXml.Comment comment = (OsmXml.Comment) note.comments.get(i);
            boolean fromOther = !matchesWay(comment, opener.uid, opener.user);
            if ("closed".equals(comment.action)) fixed = fromOther;
            else if ("reopened".equals(comment.action)) fixed = false;
            // block tracks the last comment by anyone else, which may come after the close.
            if (fromOther) block = comment;
        }
        // A note already marked closed never keeps the flag.
        fixed &= note.open;
        return block == null ? null : new Closure(block.user, block.text, block.date, fixed);
    }

    public static boolean matchesWay(OsmXml.Comment comment, long uid, String user) {
        // Ids are compared only when both are positive; otherwise names are compared, and a null
        // comment user never matches.
        return comment.uid > 0 && uid > 0 ? comment.uid == uid : comment.user != null && comment.user.equals(user);
    }
}
