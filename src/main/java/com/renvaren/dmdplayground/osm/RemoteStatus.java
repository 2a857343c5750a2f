package com.renvaren.dmdplayground.osm;

import java.util.List;
import java.util.Objects;

/** The last reply the server holds to a sent note or changeset (FixDatabase's reply_* columns). */
public final class RemoteStatus {

    /** status is the user who wrote the last reply, comment its text, changedAt its time. */
    public static final class Snapshot {
        public final String status;
        public final String comment;
        public final long changedAt;
        public final boolean closed;

        public Snapshot(String status, String comment, long changedAt, boolean closed) {
            this.status = status;
            this.comment = comment;
            this.changedAt = changedAt;
            this.closed = closed;
        }
    }

    private RemoteStatus() {}

    /** A note's first comment is the report itself; a reply is any later one. */
    public static Snapshot fromNote(OsmXml.Note note) {
        return lastReply(note.comments, 1, !note.open);
    }

    /** Every comment of a changeset's discussion is a reply. */
    public static Snapshot fromChangeset(OsmXml.UserComments changeset) {
        return lastReply(changeset.comments, 0, false);
    }

    private static Snapshot lastReply(List comments, int first, boolean closed) {
        if (comments == null || comments.size() <= first) return new Snapshot(null, null, 0L, closed);
        OsmXml.Comment last = (OsmXml.Comment) comments.get(comments.size() - 1);
        return new Snapshot(last.user, last.text, last.date, closed);
    }

    /** A null snapshot (gone from the server) differs from anything stored but an empty reply. */
    public static boolean hasChanged(Snapshot snapshot, String status, String comment, long changedAt,
            boolean closed) {
        if (snapshot == null) return status != null || comment != null || changedAt != 0L || closed;
        return !Objects.equals(snapshot.status, status) || !Objects.equals(snapshot.comment, comment)
                || snapshot.changedAt != changedAt || snapshot.closed != closed;
    }
}
