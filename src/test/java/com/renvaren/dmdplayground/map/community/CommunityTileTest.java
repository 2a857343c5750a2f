package com.renvaren.dmdplayground.map.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.core.MapElement;
import org.oscim.core.Tile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;
import org.robolectric.RobolectricTestRunner;

/** The community ways overlay reads its vector tiles (one layer of named lines). */
@RunWith(RobolectricTestRunner.class)
public class CommunityTileTest {

    private final List<MapElement> features = new ArrayList<>();
    private final ITileDataSink sink = new ITileDataSink() {
        @Override public void process(MapElement element) { features.add(new MapElement(element)); }
        @Override public void setTileImage(Bitmap bitmap) { }
        @Override public void completed(QueryResult result) { }
    };

    @Test
    public void aCommunityLineIsDecodedWithItsTagsAcrossTheTile() throws Exception {
        byte[] tile = tile(layer("community", "Ridge track"));
        assertTrue(new ProtobufTileReader().decode(new Tile(0, 0, (byte) 12), sink, new ByteArrayInputStream(tile)));

        assertEquals(1, features.size());
        MapElement way = features.get(0);
        assertTrue(way.isLine());
        assertEquals("community", way.tags.getValue("layer"));
        assertEquals("Ridge track", way.tags.getValue("name"));
        assertEquals(2, way.getNumPoints());
        // the 4096-unit extent spans the whole tile
        assertEquals(Tile.SIZE, way.getPointX(1), 0.001f);
    }

    @Test
    public void aLayerRunningPastTheDataFailsTheTile() throws Exception {
        byte[] tile = tile(layer("community", "Ridge track"));
        byte[] cut = Arrays.copyOf(tile, tile.length - 3);
        assertFalse(new ProtobufTileReader().decode(new Tile(0, 0, (byte) 12), sink, new ByteArrayInputStream(cut)));
        assertTrue(features.isEmpty());
    }

    @Test
    public void theOverlaySourceKeepsCommunityWaysWithStyleTagsOnly() throws Exception {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(tile(layer("community", "Ridge track")));
        both.write(tile(layer("roads", "Main road")));
        CommunityTileSource source = CommunityTileSource.builder().build();
        assertTrue(source.new CommunityTileDecoder().decode(new Tile(0, 0, (byte) 12), sink,
                new ByteArrayInputStream(both.toByteArray())));

        assertEquals(1, features.size());
        MapElement way = features.get(0);
        assertNull(way.tags.getValue("layer"));
        assertNull(way.tags.getValue("name"));
        assertNotNull(way.tags.getValue("cwc"));
        assertNotNull(way.tags.getValue("cwk"));
        assertNotNull(way.tags.getValue("cww"));
    }

    private static byte[] layer(String name, String wayName) throws Exception {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        bytesField(value, 1, wayName.getBytes("UTF-8"));
        ByteArrayOutputStream feature = new ByteArrayOutputStream();
        bytesField(feature, 2, new byte[]{0, 0});
        varint(feature, 3 << 3);
        varint(feature, 2); // LINESTRING
        // MoveTo (0,0), LineTo (+4096, 0)
        ByteArrayOutputStream geometry = new ByteArrayOutputStream();
        varint(geometry, 9); varint(geometry, 0); varint(geometry, 0);
        varint(geometry, 10); varint(geometry, 8192); varint(geometry, 0);
        bytesField(feature, 4, geometry.toByteArray());
        ByteArrayOutputStream layer = new ByteArrayOutputStream();
        bytesField(layer, 1, name.getBytes("UTF-8"));
        bytesField(layer, 2, feature.toByteArray());
        bytesField(layer, 3, "name".getBytes("UTF-8"));
        bytesField(layer, 4, value.toByteArray());
        return layer.toByteArray();
    }

    private static byte[] tile(byte[] layer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytesField(out, 3, layer);
        return out.toByteArray();
    }

    private static void bytesField(ByteArrayOutputStream out, int field, byte[] data) {
        varint(out, field << 3 | 2);
        varint(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
