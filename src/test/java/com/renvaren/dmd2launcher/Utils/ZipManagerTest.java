package com.renvaren.dmd2launcher.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void backupFolderZipsAndRestoresWithItsSubFolders() throws Exception {
        File backup = tmp.newFolder("Backup");
        new File(backup, "shared_prefs").mkdirs();
        Files.write(new File(backup, "shared_prefs/profile_1.xml").toPath(), "<map/>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(backup, "dmd2_database").toPath(), new byte[]{1, 2, 3});
        File zip = new File(tmp.getRoot(), "backup.zip");

        assertTrue(ZipManager.zipFileAtPath(backup.getAbsolutePath(), zip.getAbsolutePath()));
        File restore = tmp.newFolder("Restore");
        ZipManager.unzip(zip, restore);

        assertEquals("<map/>", new String(Files.readAllBytes(new File(restore, "Backup/shared_prefs/profile_1.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals(3, new File(restore, "Backup/dmd2_database").length());
    }
}
