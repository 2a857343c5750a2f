package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MultiMapFileTileSource;
import org.oscim.tiling.source.mapfile.header.MapFileHeader;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClosedChannelRepairTest {

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = MapFileTileSource.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** An opened map file whose channel an interrupt closed is found and reopened with a fresh index cache. */
    @Test
    public void closedMapFileChannelIsReopened() throws Exception {
        File map = File.createTempFile("italy", ".map");
        Files.write(map.toPath(), new byte[]{1, 2, 3});
        MapFileTileSource source = new MapFileTileSource();
        FileChannel closed = new FileInputStream(map).getChannel();
        closed.close();
        set(source, "mapFile", map);
        set(source, "fileHeader", new MapFileHeader());
        set(source, "inputChannel", closed);
        MultiMapFileTileSource holder = new MultiMapFileTileSource();
        holder.add(source);

        assertTrue(ClosedChannelRepair.hasClosedChannelIn(holder));
        assertEquals(1, ClosedChannelRepair.repairTileSources(holder));
        assertFalse(ClosedChannelRepair.hasClosedChannelIn(holder));
        assertFalse(ClosedChannelRepair.repairDisabled);
    }
}
