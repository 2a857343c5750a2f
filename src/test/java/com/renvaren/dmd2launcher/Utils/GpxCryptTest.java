package com.renvaren.dmd2launcher.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Encrypted GPX files (.gpxe) of the GPX manager's cloud sync: written, told apart, read back. */
public class GpxCryptTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] GPX = "<?xml version=\"1.0\"?><gpx><wpt lat=\"45.1\" lon=\"7.2\"><name>Pass</name></wpt></gpx>".getBytes(StandardCharsets.UTF_8);

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[7];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void anEncryptedFileIsRecognisedAndStreamsBackThePlainGpx() throws Exception {
        File file = folder.newFile("trip.gpxe");
        Files.write(file.toPath(), GpxCrypt.encrypt(GPX));

        assertTrue(GpxCrypt.isEncryptedGpx(file.getAbsolutePath()));
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("<gpx>"));
        assertArrayEquals(GPX, readAll(GpxCrypt.decryptingStream(Files.newInputStream(file.toPath()))));
    }

    @Test
    public void plainShortAndMissingFilesAreNotEncrypted() throws Exception {
        File plain = folder.newFile("trip.gpx");
        Files.write(plain.toPath(), GPX);
        File tiny = folder.newFile("tiny.gpx");
        Files.write(tiny.toPath(), new byte[]{'D'});

        assertFalse(GpxCrypt.isEncryptedGpx(plain.getAbsolutePath()));
        assertFalse(GpxCrypt.isEncryptedGpx(tiny.getAbsolutePath()));
        assertFalse(GpxCrypt.isEncryptedGpx(new File(folder.getRoot(), "none.gpxe").getAbsolutePath()));
    }

    @Test
    public void decryptingAPlainOrTruncatedFileFails() {
        for (byte[] content : new byte[][]{GPX, new byte[]{'D', 'M', 'D'}}) {
            try {
                GpxCrypt.decryptingStream(new ByteArrayInputStream(content));
                fail("accepted a file that is not encrypted");
            } catch (IOException expected) {
                // refused
            }
        }
    }
}
