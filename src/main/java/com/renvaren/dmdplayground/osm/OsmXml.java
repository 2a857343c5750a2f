/*
 * Turns in-memory OsmStore nodes, ways and relations into OSM 0.6 XML text for uploads, and reads
 * API responses back into objects. The build methods assemble each document in a StringBuilder.
 * They hand each element to appendNode, appendWay or appendRelation, which share appendTags and
 * escapeXml for attribute text. Each parse method drives a caller-supplied XmlPullParser over a
 * Reader in one forward pass, keeping only local state, and hands nested content to
 * readElementTags or readRelationMembers, which consume an element through its end tag. parseLong,
 * parseDouble and parseDate turn missing or malformed values into 0, NaN or 0 instead of throwing.
 */
package com.renvaren.dmdplayground.osm;

import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Streaming parsers and writers for the OSM 0.6 API XML documents (osmChange
 * upload documents, changeset documents, map data, upload responses, notes and
 * user comments), plus the XML escaping and number helpers they share.
 */
public abstract class OsmXml {

    /**
     * Produces text usable both as element content and inside single- or double-quoted attributes
     * by replacing the five markup characters with entities. Tab, LF and CR become numeric
     * character references, so an XML reader keeps them instead of turning them into spaces in
     * attribute values. Null yields an empty string. Example: the text 5 < 6 & 7 becomes 5 &lt; 6
     * &amp; 7.
     */
    public static String escapeXml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length() + 8);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '\n':
                    sb.append("&#10;");
                    break;
                case '\r':
                    sb.append("&#13;");
                    break;
                case '\t':
                    sb.append("&#9;");
                    break;
                default:
                    // Only characters not handled above reach here; the 0x20 floor drops the
                    // remaining control characters, and U+FFFE and U+FFFF are dropped as well,
                    // since XML 1.0 allows none of them.
                    if (ch >= 0x20 && ch != 0xFFFE && ch != 0xFFFF) {
                        sb.append(ch);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /** Build an OsmChange document for an upload (created nodes, modified nodes and ways, deleted nodes). */
    public static String buildChangeXml(long changesetId, String generator, List created, List modified,
                                        List modifiedWays, List deleted) {
        // Passes an empty created-ways list, so the create section of the result can only hold
        // nodes.
        return buildChangeXmlWithRelations(changesetId, generator, created, java.util.Collections.emptyList(),
                modified, modifiedWays, deleted);
    }

    /** Build an OsmChange document for an upload including created ways. */
    public static String buildChangeXmlWithRelations(long changesetId, String generator, List createdNodes,
                                                     List createdWays, List modifiedNodes,
                                                     List modifiedWays, List deletedNodes) {
        // Both relation lists are passed as empty, so only node and way elements reach the
        // document through this overload.
        return buildOsmChangeXml(changesetId, generator, createdNodes, createdWays,
                java.util.Collections.emptyList(), modifiedNodes, modifiedWays, java.util.Collections.emptyList(),
                deletedNodes);
    }

    /** Build an OsmChange document for uploads containing nodes, ways and optional relations. */
    public static String buildOsmChangeXml(long changesetId, String generator, List createdNodes,
                                           List createdWays, List createdRelations, List modifiedNodes,
                                           List modifiedWays, List modifiedRelations, List deletedNodes) {
        // Emits sections in the fixed order create, modify, delete, and leaves out any section
        // whose lists are all empty; an upload with only deletions therefore has just a delete
        // block. Created elements carry no version attribute, while modified and deleted ones
        // carry their stored version. The raw lists are cast element by element, so each must hold
        // only the OsmStore type its position implies, or a ClassCastException is thrown partway
        // through the build.
        StringBuilder sb = new StringBuilder(1024);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<osmChange version=\"0.6\" generator=\"").append(escapeXml(generator)).append("\">\n");
        if (!createdNodes.isEmpty() || !createdWays.isEmpty() || !createdRelations.isEmpty()) {
            sb.append("  <create>\n");
            for (OsmStore.Node n : (List<OsmStore.Node>) createdNodes) appendNode(sb, n, changesetId, false, true);
            for (OsmStore.Way w : (List<OsmStore.Way>) createdWays) appendWay(sb, w, changesetId, false);
            for (OsmStore.Relation r : (List<OsmStore.Relation>) createdRelations) appendRelation(sb, r, changesetId, false);
            sb.append("  </create>\n");
        }
        if (!modifiedNodes.isEmpty() || !modifiedWays.isEmpty() || !modifiedRelations.isEmpty()) {
            sb.append("  <modify>\n");
            for (OsmStore.Node n : (List<OsmStore.Node>) modifiedNodes) appendNode(sb, n, changesetId, true, true);
            for (OsmStore.Way w : (List<OsmStore.Way>) modifiedWays) appendWay(sb, w, changesetId, true);
            for (OsmStore.Relation r : (List<OsmStore.Relation>) modifiedRelations) appendRelation(sb, r, changesetId, true);
            sb.append("  </modify>\n");
        }
        // Only nodes can be deleted through this builder; there is no way or relation delete list.
        if (!deletedNodes.isEmpty()) {
            sb.append("  <delete>\n");
            // Deleted nodes keep their version but skip tags, so each becomes one self-closing
            // element with id, version, changeset and coordinates.
            for (OsmStore.Node n : (List<OsmStore.Node>) deletedNodes) appendNode(sb, n, changesetId, true, false);
            sb.append("  </delete>\n");
        }
        sb.append("</osmChange>\n");
        return sb.toString();
    }

    /** Build the <osm><changeset><tag/></changeset></osm> document carrying the changeset tags. */
    public static String buildChangesetXml(Map tags) {
        // Writes one tag element per map entry in the map's iteration order, escaping keys and
        // values; both must be Strings or the casts fail. An empty map gives a changeset element
        // with no tags.
        StringBuilder sb = new StringBuilder(256);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<osm>\n  <changeset>\n");
        Iterator it = tags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append("    <tag k=\"").append(escapeXml((String) e.getKey())).append("\" v=\"")
              .append(escapeXml((String) e.getValue())).append("\"/>\n");
        }
        sb.append("  </changeset>\n</osm>\n");
        return sb.toString();
    }

    /** Build an OsmChange document that MODIFIES existing ways (carrying changeset + version). */
    public static String buildWayModifyXml(long changesetId, String generator, List ways) {
        // Writes every way as a modify entry with its id, stored version and the given changeset,
        // then its node references in order and its escaped tags, the same text appendWay produces
        // with hasVersion true. Unlike buildOsmChangeXml, the modify section is written even when
        // the list is empty. The capacity is a rough 512 characters per way plus header room.
        StringBuilder sb = new StringBuilder(512 + ways.size() * 512);
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<osmChange version=\"0.6\" generator=\"").append(escapeXml(generator)).append("\">\n");
        sb.append("  <modify>\n");
        for (int i = 0; i < ways.size(); i++) {
            OsmStore.Way w = (OsmStore.Way) ways.get(i);
            sb.append("    <way id=\"").append(w.id)
              .append("\" version=\"").append(w.version)
              .append("\" changeset=\"").append(changesetId).append("\">\n");
            for (int j = 0; j < w.nodeIds.length; j++) {
                sb.append("      <nd ref=\"").append(w.nodeIds[j]).append("\"/>\n");
            }
            Iterator it = w.tags.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                sb.append("      <tag k=\"").append(escapeXml((String) e.getKey())).append("\" v=\"")
                  .append(escapeXml((String) e.getValue())).append("\"/>\n");
            }
            sb.append("    </way>\n");
        }
        sb.append("  </modify>\n");
        sb.append("</osmChange>\n");
        return sb.toString();
    }

    /**
     * hasVersion adds the version attribute for modify and delete entries; includeTags false or an
     * empty tag map makes the element self-closing. Coordinates use Locale.ROOT and seven decimal
     * places, so the separator is always a dot: a latitude of 1.5 is written as 1.5000000.
     */
    public static void appendNode(StringBuilder sb, OsmStore.Node n, long changesetId,
                                  boolean hasVersion, boolean includeTags) {
        sb.append("    <node id=\"").append(n.id).append('"');
        if (hasVersion) sb.append(" version=\"").append(n.version).append('"');
        sb.append(" changeset=\"").append(changesetId).append("\" lat=\"")
          .append(String.format(Locale.ROOT, "%.7f", n.lat)).append("\" lon=\"")
          .append(String.format(Locale.ROOT, "%.7f", n.lon)).append('"');
        if (!includeTags || n.tags.isEmpty()) {
            sb.append("/>\n");
            return;
        }
        sb.append(">\n");
        appendTags(sb, n.tags);
        sb.append("    </node>\n");
    }

    /**
     * Writes the nd references in array order, since that order defines the way's geometry, then
     * its tags. The element always gets a closing tag, even with no nodes or tags.
     */
    public static void appendWay(StringBuilder sb, OsmStore.Way w, long changesetId, boolean hasVersion) {
        sb.append("    <way id=\"").append(w.id).append('"');
        if (hasVersion) sb.append(" version=\"").append(w.version).append('"');
        sb.append(" changeset=\"").append(changesetId).append("\">\n");
        for (int i = 0; i < w.nodeIds.length; i++) {
            sb.append("      <nd ref=\"").append(w.nodeIds[i]).append("\"/>\n");
        }
        appendTags(sb, w.tags);
        sb.append("    </way>\n");
    }

    /**
     * Member type and role are escaped as free text, and ref is written as a number; a null type
     * or role becomes an empty attribute through escapeXml. Members keep their list order.
     */
    public static void appendRelation(StringBuilder sb, OsmStore.Relation r, long changesetId,
                                      boolean hasVersion) {
        sb.append("    <relation id=\"").append(r.id).append('"');
        if (hasVersion) sb.append(" version=\"").append(r.version).append('"');
        sb.append(" changeset=\"").append(changesetId).append("\">\n");
        for (OsmStore.Member m : r.members) {
            sb.append("      <member type=\"").append(escapeXml(m.type)).append("\" ref=\"")
              .append(m.ref).append("\" role=\"").append(escapeXml(m.role)).append("\"/>\n");
        }
        appendTags(sb, r.tags);
        sb.append("    </relation>\n");
    }

    /**
     * Shared by the node, way and relation writers; the six-space indent places tags inside a
     * four-space-indented element. Entries appear in map iteration order, so a LinkedHashMap keeps
     * the order in which tags were read or built.
     */
    public static void appendTags(StringBuilder sb, Map tags) {
        Iterator it = tags.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            sb.append("      <tag k=\"").append(escapeXml((String) e.getKey())).append("\" v=\"")
              .append(escapeXml((String) e.getValue())).append("\"/>\n");
        }
    }

    /**
     * Parse an OSM 0.6 XML data document into an OsmStore. Streaming
     * XmlPullParser (single pass); tags stored verbatim.
     */
    public static OsmStore parseOsmData(Reader reader, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Only node, way and relation start tags are acted on, and other elements such as bounds
        // are passed over. For each element the attributes are read first. Then readElementTags or
        // readRelationMembers consumes the children up to the element's end tag, so this loop
        // never sees tag, nd or member elements. Timestamp, uid and user go to store.putLimits,
        // separately from the element object.
        parser.setInput(reader);
        OsmStore store = new OsmStore();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("node".equals(name)) {
                    long nodeId = parseLong(parser.getAttributeValue(null, "id"));
                    // A missing or malformed version parses to 0, and the long is narrowed to int.
                    int version = (int) parseLong(parser.getAttributeValue(null, "version"));
                    String timestamp = parser.getAttributeValue(null, "timestamp");
                    String uid = parser.getAttributeValue(null, "uid");
                    String user = parser.getAttributeValue(null, "user");
                    store.putLimits("node", nodeId, timestamp, uid, user);
                    // Missing coordinates become NaN rather than 0, so an absent position stays
                    // distinguishable from a real 0.
                    double lat = parseDouble(parser.getAttributeValue(null, "lat"));
                    double lon = parseDouble(parser.getAttributeValue(null, "lon"));
                    LinkedHashMap tags = new LinkedHashMap();
                    readElementTags(parser, "node", tags, null);
                    store.putNode(new OsmStore.Node(nodeId, version, lat, lon, tags));
                } else if ("way".equals(name)) {
                    long wayId = parseLong(parser.getAttributeValue(null, "id"));
                    int version = (int) parseLong(parser.getAttributeValue(null, "version"));
                    String timestamp = parser.getAttributeValue(null, "timestamp");
                    String uid = parser.getAttributeValue(null, "uid");
                    String user = parser.getAttributeValue(null, "user");
                    store.putLimits("way", wayId, timestamp, uid, user);
                    LinkedHashMap tags = new LinkedHashMap();
                    ArrayList refs = new ArrayList();
                    readElementTags(parser, "way", tags, refs);
                    // References arrive as boxed Longs and are copied into a primitive array in
                    // document order.
                    long[] nodeIds = new long[refs.size()];
                    for (int i = 0; i < nodeIds.length; i++) nodeIds[i] = ((Long) refs.get(i)).longValue();
                    store.putWay(new OsmStore.Way(wayId, version, nodeIds, tags));
                } else if ("relation".equals(name)) {
                    long relationId = parseLong(parser.getAttributeValue(null, "id"));
                    int version = (int) parseLong(parser.getAttributeValue(null, "version"));
                    String timestamp = parser.getAttributeValue(null, "timestamp");
                    String uid = parser.getAttributeValue(null, "uid");
                    String user = parser.getAttributeValue(null, "user");
                    store.putLimits("relation", relationId, timestamp, uid, user);
                    LinkedHashMap tags = new LinkedHashMap();
                    ArrayList members = new ArrayList();
                    readRelationMembers(parser, tags, members);
                    store.putRelation(new OsmStore.Relation(relationId, version, members, tags));
                }
            }
            event = parser.next();
        }
        return store;
    }

    /**
     * One entry of an upload response: type is the element name (node, way or relation) and oldId
     * the id sent in the upload. newId and newVersion are what the response assigned, each 0 when
     * the attribute is absent.
     */
    public static final class ElementChange {
        public final String type;
        public final long oldId;
        public final long newId;
        public final int newVersion;

        public ElementChange(String type, long oldId, long newId, int newVersion) {
            this.type = type;
            this.oldId = oldId;
            this.newId = newId;
            this.newVersion = newVersion;
        }
    }

    /**
     * Parse an upload response into the list of element changes
     * (old_id/new_id/new_version per node, way or relation entry).
     * Streaming XmlPullParser, single pass.
     */
    public static List parseChangeEntries(Reader reader, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Every node, way or relation start tag anywhere in the document yields one ElementChange,
        // in document order. A missing new_id or new_version becomes 0. Example: a node element
        // with old_id -1, new_id 4200 and new_version 1 gives ElementChange("node", -1, 4200, 1).
        parser.setInput(reader);
        List changes = new ArrayList();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("node".equals(name) || "way".equals(name) || "relation".equals(name)) {
                    String oldId = parser.getAttributeValue(null, "old_id");
                    String newId = parser.getAttributeValue(null, "new_id");
                    String newVersion = parser.getAttributeValue(null, "new_version");
                    changes.add(new ElementChange(name, parseLong(oldId),
                            newId != null ? parseLong(newId) : 0L,
                            newVersion != null ? (int) parseLong(newVersion) : 0));
                }
            }
            event = parser.next();
        }
        return changes;
    }

    /**
     * One parsed note; lat and lon come from the note element's attributes and are NaN when
     * missing, and open is false only when the status field reads closed.
     */
    public static final class Note {
        public final long id;
        public final double lat;
        public final double lon;
        public final boolean open;
        public final String date;     // text of the first comment ("" if none)
        public final List comments;    // Comment list, in document order

        public Note(long id, double lat, double lon, boolean open, String date, List comments) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.open = open;
            this.date = date;
            this.comments = comments;
        }
    }

    /**
     * Result of parseUserComments: uid and user from the changeset element's attributes plus every
     * comment found in the document.
     */
    public static final class UserComments {
        public final long uid;
        public final String user;
        public final List comments;

        public UserComments(long uid, String user, List comments) {
            this.uid = uid;
            this.user = user;
            this.comments = comments;
        }
    }

    /**
     * A single discussion comment; a null text is stored as an empty string, while uid, user and
     * action stay 0 or null when the source lacks them.
     */
    public static final class Comment {
        public final long uid;
        public final String user;
        public final String action;
        public final long date;   // epoch millis (0 = unknown)
        public final String text;

        public Comment(long uid, String user, String action, long date, String text) {
            this.uid = uid;
            this.user = user;
            this.action = action;
            this.date = date;
            this.text = text != null ? text : "";
        }
    }

    /**
     * Parse an OSM Notes API response into a Note list.  Streaming
     * XmlPullParser, single pass.
     */
    public static List parseNotes(Reader reader, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Runs a small state machine: inNote and inComment track nesting, and fieldTag holds the
        // name of the current child element so that the next TEXT event is routed to the right
        // field. fieldTag is cleared on every end tag, so whitespace between elements is never
        // taken as a field value. The note variables are reset at each note start and read at the
        // note end tag, and each note gets a fresh comments list, so every Note owns its own list.
        parser.setInput(reader);
        List notes = new ArrayList();
        List comments = new ArrayList();
        StringBuilder commentText = new StringBuilder();
        String fieldTag = null;
        boolean inNote = false;
        boolean inComment = false;
        long noteId = 0L;
        double lat = Double.NaN;
        double lon = Double.NaN;
        boolean open = true;
        String date = null;
        long commentUid = 0L;
        String commentUser = null;
        String commentAction = null;
        String commentDate = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("note".equals(name)) {
                    inNote = true;
                    comments = new ArrayList();
                    // The id attribute is only a starting value; a child id element, if present,
                    // overwrites it.
                    noteId = parseLong(parser.getAttributeValue(null, "id"));
                    lat = parseDouble(parser.getAttributeValue(null, "lat"));
                    lon = parseDouble(parser.getAttributeValue(null, "lon"));
                    open = true;
                    date = null;
                } else if (inNote && "comment".equals(name)) {
                    // A comment element outside a note is ignored, because inNote is checked
                    // first.
                    inComment = true;
                    commentText.setLength(0);
                    commentUid = 0L;
                    commentUser = null;
                    commentAction = null;
                    commentDate = null;
                } else if (inNote) {
                    fieldTag = name;
                }
            } else if (event == XmlPullParser.TEXT && inNote && fieldTag != null) {
                String text = parser.getText();
                if (inComment) {
                    if ("text".equals(fieldTag)) {
                        // Appended rather than assigned, so the text is collected even if it
                        // arrives as more than one TEXT event; it is not trimmed, and the builder
                        // is cleared at each comment start.
                        commentText.append(text);
                    } else if ("uid".equals(fieldTag)) {
                        commentUid = parseLong(text.trim());
                    } else if ("user".equals(fieldTag)) {
                        commentUser = text.trim();
                    } else if ("action".equals(fieldTag)) {
                        commentAction = text.trim();
                    } else if ("date".equals(fieldTag)) {
                        commentDate = text.trim();
                    }
                } else if ("id".equals(fieldTag)) {
                    noteId = parseLong(text.trim());
                } else if ("status".equals(fieldTag)) {
                    // Any status other than closed, including an unexpected value, counts as open.
                    open = !"closed".equals(text.trim());
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("note".equals(name)) {
                    notes.add(new Note(noteId, lat, lon, open, date != null ? date : "", comments));
                    inNote = false;
                } else if ("comment".equals(name) && inComment) {
                    String text = commentText.toString();
                    // Only the first completed comment sets date, which is how the Note's date
                    // field comes to hold that comment's text.
                    if (date == null) date = text;
                    // The date string is converted to epoch millis here, and a missing or
                    // unparseable one becomes 0.
                    comments.add(new Comment(commentUid, commentUser, commentAction,
                            parseDate(commentDate), text));
                    inComment = false;
                }
                fieldTag = null;
            }
            event = parser.next();
        }
        return notes;
    }

    /**
     * Parse a user-comments document into the changeset's uid/user and the flat
     * comment list.  Streaming XmlPullParser, single pass.
     */
    public static UserComments parseUserComments(Reader reader, XmlPullParser parser)
            throws IOException, XmlPullParserException {
        // Unlike parseNotes, comment metadata comes from attributes of the comment element, and
        // only the text child is read as content. inText gates TEXT events, so whitespace
        // elsewhere is ignored. Every comment gets the fixed action commented. If several
        // changeset elements appear, the last one's uid and user are kept.
        parser.setInput(reader);
        List comments = new ArrayList();
        StringBuilder commentText = new StringBuilder();
        long uid = 0L;
        String user = null;
        long commentUid = 0L;
        String commentUser = null;
        String commentDate = null;
        boolean inComment = false;
        boolean inText = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("changeset".equals(name)) {
                    uid = parseLong(parser.getAttributeValue(null, "uid"));
                    user = parser.getAttributeValue(null, "user");
                } else if ("comment".equals(name)) {
                    inComment = true;
                    commentUid = parseLong(parser.getAttributeValue(null, "uid"));
                    commentUser = parser.getAttributeValue(null, "user");
                    commentDate = parser.getAttributeValue(null, "date");
                    commentText.setLength(0);
                } else if (inComment && "text".equals(name)) {
                    inText = true;
                }
            } else if (event == XmlPullParser.TEXT && inText) {
                commentText.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ("text".equals(name)) {
                    inText = false;
                } else if ("comment".equals(name) && inComment) {
                    comments.add(new Comment(commentUid, commentUser, "commented",
                            parseDate(commentDate), commentText.toString()));
                    inComment = false;
                }
            }
            event = parser.next();
        }
        return new UserComments(uid, user, comments);
    }

    /** Parse an OSM API date ("yyyy-MM-dd HH:mm:ss UTC" or ISO 8601) to epoch millis (0 unknown). */
    public static long parseDate(String date) {
        // Tries the two patterns in order, each with a fresh SimpleDateFormat pinned to UTC and
        // Locale.ROOT. The fresh formatter means no instance is shared between calls, and the
        // pinning means the result does not depend on the device's zone or locale. The first
        // pattern is the space-separated form ending in the literal UTC, the second the ISO form
        // with T and a trailing Z. Null, empty or unmatched text gives 0.
        if (date == null || date.isEmpty()) return 0L;
        String[] formats = {"yyyy-MM-dd HH:mm:ss 'UTC'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (int i = 0; i < formats.length; i++) {
            SimpleDateFormat fmt = new SimpleDateFormat(formats[i], Locale.ROOT);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                java.util.Date parsed = fmt.parse(date.trim());
                if (parsed != null) return parsed.getTime();
            } catch (java.text.ParseException e) {
                // try next format
            }
        }
        return 0L;
    }

    /**
     * Must be called with the parser on the element's start tag. It advances through all children
     * up to the matching end tag, or to end of document, so the caller's next() moves past the
     * element. Tag elements lacking k or v are skipped, and a repeated key keeps the later value.
     * nd references are collected only when refs is non-null, and a missing ref becomes 0.
     */
    public static void readElementTags(XmlPullParser parser, String elementName, Map tags, List refs)
            throws IOException, XmlPullParserException {
        // A self-closing element has no children; one next() moves to its end tag, the same place
        // where the loop below would leave the parser.
        if (parser.isEmptyElementTag()) {
            parser.next();
            return;
        }
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && elementName.equals(parser.getName()))
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("tag".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "k");
                    String value = parser.getAttributeValue(null, "v");
                    if (key != null && value != null) tags.put(key, value);
                } else if (refs != null && "nd".equals(parser.getName())) {
                    refs.add(Long.valueOf(parseLong(parser.getAttributeValue(null, "ref"))));
                }
            }
            event = parser.next();
        }
    }

    /**
     * Same contract as readElementTags, with the end tag fixed to relation. Each member element
     * becomes an OsmStore.Member with its type, numeric ref (0 if missing) and role, kept in
     * document order.
     */
    public static void readRelationMembers(XmlPullParser parser, Map tags, List members)
            throws IOException, XmlPullParserException {
        if (parser.isEmptyElementTag()) {
            parser.next();
            return;
        }
        int event = parser.next();
        while (!(event == XmlPullParser.END_TAG && "relation".equals(parser.getName()))
                && event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if ("tag".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "k");
                    String value = parser.getAttributeValue(null, "v");
                    if (key != null && value != null) tags.put(key, value);
                } else if ("member".equals(parser.getName())) {
                    members.add(new OsmStore.Member(parser.getAttributeValue(null, "type"),
                            parseLong(parser.getAttributeValue(null, "ref")),
                            parser.getAttributeValue(null, "role")));
                }
            }
            event = parser.next();
        }
    }

    /**
     * Trims before parsing, so " 42 " gives 42; null, empty or non-integer text such as 1.5 gives
     * 0.
     */
    public static long parseLong(String value) {
        if (value == null) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Trims like parseLong, but any failure yields NaN, so a missing coordinate stays
     * distinguishable from 0.
     */
    public static double parseDouble(String value) {
        if (value == null) return Double.NaN;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
