package com.renvaren.dmdplayground.osm;

/**
 * Pick the newest comment from someone other than the opener/owner inside an OSM note or
 * changeset discussion. Pure and offline: the caller parsed the discussion.
 */
public final class MapperReplies {
    /** The newest comment from someone other than whoever opened the thread, plus its current state. */
    public static final class Reply {
        /** Display name as the server recorded it (`user`). */
        public final String user;
        public final String text;
        public final long timeMs;
        /** The note is closed on the server right now. */
        public final boolean closed;

        Reply(String user, String text, long timeMs, boolean closed) {
            this.user = user;
            // A null text is stored as "", which differs relies on.
            this.text = text != null ? text.trim() : "";
            this.timeMs = timeMs;
            this.closed = closed;
        }
    }

    private MapperReplies() {
        // static decisions only
    }

    /**
     * The newest comment from anyone but the opener. Identity is the opener's uid when both
     * sides recorded one, the display name otherwise. The reply counts as closed only when
     * someone other than the opener closed the note and it is not open now.
     */
    public static Reply fromNote(OsmXml.Note note) {
        if (note == null || note.comments.isEmpty()) {
            return null;
        }
        OsmXml.Comment opener = note.comments.get(0);
        OsmXml.Comment best = null;
        boolean closed = false;
        // Index 0 is the opening comment, so only later ones are candidates.
        for (int i = 1; i < note.comments.size(); i++) {
            OsmXml.Comment c = note.comments.get(i);
            boolean opensNotCounts = sameUser(c, opener.uid, opener.user);
            if ("closed".equals(c.action)) {
                // The closed state follows the latest close or reopen action; a close by the
                // opener resets it to false.
                closed = !opensNotCounts; // closing by the opener does not count
            } else if ("reopened".equals(c.action)) {
                closed = false;
            }
            if (opensNotCounts) {
                continue;
            }
            // comments are oldest-first; keep the newest
            best = c;
        }
        // A note that is open on the server right now is never reported as closed, whatever its
        // history says.
        return best == null ? null : new Reply(best.user, best.text, best.timeMs, closed && !note.open);
    }

    /**
     * The newest {@code discussion} comment from someone other than the changeset owner, or null.
     * Such a reply is never marked closed.
     */
    public static Reply fromChangeset(OsmXml.Discussion discussion) {
        if (discussion == null) {
            return null;
        }
        OsmXml.Comment best = null;
        for (OsmXml.Comment c : discussion.comments) {
            // A changeset has no opener; its owner plays that role.
            if (!sameUser(c, discussion.ownerUid, discussion.owner)) {
                best = c; // oldest-first: the last one that is not ours is the newest
            }
        }
        return best == null ? null : new Reply(best.user, best.text, best.timeMs, false);
    }

    /** uid when both recorded one, else the display name. */
    private static boolean sameUser(OsmXml.Comment c, long ownerUid, String ownerUser) {
        // A uid of 0 or less means none was recorded, so the display name decides; a null name
        // never matches.
        if (c.uid > 0 && ownerUid > 0) {
            return c.uid == ownerUid;
        }
        return c.user != null && c.user.equals(ownerUser);
    }

    /**
     * True when the stored reply facts differ from the given reply: user, text, time or closed
     * state changed. With no reply, true when anything at all is stored.
     */
    public static boolean differs(Reply stored, String user, String text,
                                  long timeMs, boolean closed) {
        if (stored == null) {
            // With nothing stored, null user, null or empty text, time 0 and not closed mean there
            // is nothing to compare.
            return user != null || (text != null && !text.isEmpty()) || timeMs != 0 || closed;
        }
        // A null given text compares equal to a stored "".
        return stored.timeMs != timeMs || stored.closed != closed
                || !stored.text.equals(text == null ? "" : text)
                || (stored.user == null ? user != null : !stored.user.equals(user));
    }
}
