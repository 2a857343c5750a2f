package com.renvaren.dmdplayground.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changeset building: an API map reply is read into an OsmStore, edited and written back as an osmChange. */
@RunWith(RobolectricTestRunner.class)
public class OsmChangesetXmlTest {

    private static final String MAP_REPLY = "<osm version=\"0.6\">"
            + "<node id=\"1\" version=\"3\" lat=\"46.1\" lon=\"7.1\" timestamp=\"2024-05-01T10:00:00Z\"/>"
            + "<node id=\"2\" version=\"1\" lat=\"46.2\" lon=\"7.2\"/>"
            + "<way id=\"10\" version=\"5\"><nd ref=\"1\"/><nd ref=\"2\"/><nd ref=\"3\"/>"
            + "<tag k=\"highway\" v=\"track\"/><tag k=\"name\" v=\"A &amp; B\"/></way>"
            + "<way id=\"11\" version=\"1\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"building\" v=\"yes\"/></way>"
            + "</osm>";

    @Test
    public void mapReplyIsEditedAndWrittenAsOsmChange() throws Exception {
        OsmStore store = OsmXml.parseOsmData(new StringReader(MAP_REPLY), Xml.newPullParser());
        OsmStore.Way track = store.ways.get(10L);
        assertEquals("A & B", track.getTag("name"));
        assertEquals(Collections.singletonList(track), store.highwayWays());
        // Node 3 was not in the reply: the way is incomplete and only two coordinates resolve.
        assertTrue(!store.hasAllNodes(track));
        assertArrayEquals(new double[]{46.2, 7.2}, store.nodeCoords(track).get(1), 0);
        assertEquals(1714557600000L, store.getEditTimes("node", 1L)[0]);
        assertNull(store.getEditTimes("node", 99L));

        Map<String, String> tags = new LinkedHashMap<>(track.tags);
        tags.put("surface", "gravel");
        OsmStore.Way edited = new OsmStore.Way(track.id, track.version, track.nodeIds, tags);
        Map<String, String> gateTags = new LinkedHashMap<>();
        gateTags.put("barrier", "gate");
        OsmStore.Node gate = new OsmStore.Node(-1L, 0, 46.15, 7.15, gateTags);
        String xml = OsmXml.buildChangeXml(42L, "test", Collections.singletonList(gate),
                Collections.emptyList(), Collections.singletonList(edited), Collections.emptyList());

        // Creates come before modifies; a created node carries no version, a modified way its own.
        assertTrue(xml.indexOf("<create>") < xml.indexOf("<modify>"));
        assertTrue(!xml.contains("<delete>"));
        assertTrue(xml.contains("<node id=\"-1\" changeset=\"42\" lat=\"46.1500000\" lon=\"7.1500000\">"));
        assertTrue(xml.contains("<way id=\"10\" version=\"5\" changeset=\"42\">"));
        assertTrue(xml.contains("<tag k=\"name\" v=\"A &amp; B\"/>"));
        assertTrue(xml.contains("<tag k=\"surface\" v=\"gravel\"/>"));

        // The written document reads back as the same elements.
        String asOsm = xml.replace("<osmChange", "<osm").replace("</osmChange>", "</osm>");
        OsmStore back = OsmXml.parseOsmData(new StringReader(asOsm), Xml.newPullParser());
        assertEquals("gravel", back.ways.get(10L).getTag("surface"));
        assertEquals(Arrays.asList(1L, 2L, 3L), Arrays.asList(back.ways.get(10L).nodeIds[0],
                back.ways.get(10L).nodeIds[1], back.ways.get(10L).nodeIds[2]));

        // The server's diffResult maps the placeholder id to the new one.
        List<?> changes = OsmXml.parseChangeEntries(new StringReader("<diffResult>"
                + "<node old_id=\"-1\" new_id=\"900\" new_version=\"1\"/>"
                + "<way old_id=\"10\" new_id=\"10\" new_version=\"6\"/></diffResult>"), Xml.newPullParser());
        OsmXml.ElementChange created = (OsmXml.ElementChange) changes.get(0);
        assertEquals(900L, created.newId);
        assertEquals(6, ((OsmXml.ElementChange) changes.get(1)).newVersion);
    }
}
