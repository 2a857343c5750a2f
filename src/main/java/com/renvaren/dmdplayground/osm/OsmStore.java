package com.renvaren.dmdplayground.osm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The OSM elements of one API reply (nodes, ways, relations by id), as {@link OsmXml#parseOsmData}
 * fills it, with the last-edit time of each element.
 */
public final class OsmStore {

    public static final class Node {
        public final long id;
        public final int version;
        public final double lat;
        public final double lon;
        public final Map<String, String> tags;

        public Node(long id, int version, double lat, double lon, Map<String, String> tags) {
            this.id = id;
            this.version = version;
            this.lat = lat;
            this.lon = lon;
            this.tags = tags != null ? tags : new LinkedHashMap<>();
        }

        /** A copy with key set to value, or removed when value is null. */
        public Node withTag(String key, String value) {
            return new Node(id, version, lat, lon, OsmStore.withTag(tags, key, value));
        }
    }

    /** A copy of tags with key set to value, or removed when value is null. */
    static Map<String, String> withTag(Map<String, String> tags, String key, String value) {
        Map<String, String> copy = new LinkedHashMap<>(tags);
        if (value == null) copy.remove(key); else copy.put(key, value);
        return copy;
    }

    public static final class Way {
        public final long id;
        public final int version;
        public final long[] nodeIds;
        public final Map<String, String> tags;

        public Way(long id, int version, long[] nodeIds, Map<String, String> tags) {
            this.id = id;
            this.version = version;
            this.nodeIds = nodeIds;
            this.tags = tags != null ? tags : new LinkedHashMap<>();
        }

        public String getTag(String key) { return tags.get(key); }

        public Way withTag(String key, String value) {
            return new Way(id, version, nodeIds, OsmStore.withTag(tags, key, value));
        }

        /** A copy with nodeId inserted before the vertex at index. */
        public Way insertNode(int index, long nodeId) {
            long[] ids = new long[nodeIds.length + 1];
            System.arraycopy(nodeIds, 0, ids, 0, index);
            ids[index] = nodeId;
            System.arraycopy(nodeIds, index, ids, index + 1, nodeIds.length - index);
            return new Way(id, version, ids, tags);
        }

        /** A copy without any vertex that is nodeId. */
        public Way removeNode(long nodeId) {
            return new Way(id, version, java.util.Arrays.stream(nodeIds).filter(n -> n != nodeId).toArray(), tags);
        }
    }

    public static final class Member {
        public final String type;
        public final long ref;
        public final String role;

        public Member(String type, long ref, String role) {
            this.type = type;
            this.ref = ref;
            this.role = role;
        }
    }

    public static final class Relation {
        public final long id;
        public final int version;
        public final List<Member> members;
        public final Map<String, String> tags;

        public Relation(long id, int version, List<Member> members, Map<String, String> tags) {
            this.id = id;
            this.version = version;
            this.members = members != null ? members : new ArrayList<>();
            this.tags = tags != null ? tags : new LinkedHashMap<>();
        }
    }

    public final Map<Long, Node> nodes = new LinkedHashMap<>();
    public final Map<Long, Way> ways = new LinkedHashMap<>();
    public final Map<Long, Relation> relations = new LinkedHashMap<>();
    /** "type/id" to the element's last edit time in ms (0 when the reply gave none). */
    private final Map<String, Long> editTimes = new HashMap<>();

    public void putNode(Node node) { nodes.put(node.id, node); }
    public void putWay(Way way) { ways.put(way.id, way); }
    public void putRelation(Relation relation) { relations.put(relation.id, relation); }

    /** Keeps the element's edit time from its timestamp attribute (uid and user are not used). */
    public void putLimits(String type, long id, String timestamp, String uid, String user) {
        editTimes.put(type + "/" + id, parseTimestamp(timestamp));
    }

    /** {last edit ms}, or null when the element was not in the reply. */
    public long[] getEditTimes(String type, long id) {
        Long t = editTimes.get(type + "/" + id);
        return t == null ? null : new long[]{t};
    }

    /** The answer the last edit gave: the API reply carries none. */
    public String getEditAnswer(String type, long id) {
        return null;
    }

    /** Ways tagged highway=*, in reply order. */
    public List<Way> highwayWays() {
        List<Way> out = new ArrayList<>();
        for (Way w : ways.values()) if (w.tags.containsKey("highway")) out.add(w);
        return out;
    }

    /** True when every node the way names is in the store. */
    public boolean hasAllNodes(Way way) {
        for (long id : way.nodeIds) if (!nodes.containsKey(id)) return false;
        return true;
    }

    /** {lat, lon} of the way's nodes that are in the store, in way order. */
    public List<double[]> nodeCoords(Way way) {
        if (way == null) return Collections.emptyList();
        List<double[]> out = new ArrayList<>(way.nodeIds.length);
        for (long id : way.nodeIds) {
            Node n = nodes.get(id);
            if (n != null) out.add(new double[]{n.lat, n.lon});
        }
        return out;
    }

    private static long parseTimestamp(String timestamp) {
        if (timestamp == null) return 0L;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(timestamp).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
