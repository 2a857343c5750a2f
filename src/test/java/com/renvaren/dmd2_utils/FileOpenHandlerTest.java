package com.renvaren.dmd2_utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The module's GPX import: a shared file or web link lands in files/GPX/Imported. */
@RunWith(RobolectricTestRunner.class)
public class FileOpenHandlerTest {

    private final List<String> calls = new ArrayList<>();

    private FileOpenHandler handler() {
        return new FileOpenHandler(new FileOpenHandler.FileHandlerInterface() {
            @Override
            public void OpenFile(String fileName) {
                calls.add("open|" + fileName);
            }

            @Override
            public void RenameFile(Intent intent, String fileName) {
                calls.add("rename|" + fileName);
            }
        });
    }

    /** A local GPX is copied and opened; a second import of the same name without overwrite asks for a new name. */
    @Test
    public void localGpxIsCopiedThenAClashAsksForARename() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getCacheDir(), "dolomites.gpx");
        Files.write(source.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(source));

        assertTrue(handler().HandleFile(context, intent, "imports", false, ""));
        String imported = context.getFilesDir() + "/GPX/Imported/dolomites.gpx";
        assertEquals(List.of("open|" + imported), calls);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(imported).toPath()));

        assertFalse(handler().HandleFile(context, intent, "imports", false, ""));
        assertEquals("rename|dolomites.gpx", calls.get(1));
    }

    /** A GPX link is downloaded by the DownloadManager, which records the completed state under the import's tag. */
    @Test
    public void gpxLinkIsDownloadedAndMarkedCompleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] gpx = "<gpx><trk/></gpx>".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tracks/pass.gpx", exchange -> {
            exchange.sendResponseHeaders(200, gpx.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gpx);
            }
        });
        server.start();
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        DownloadManager states = new DownloadManager(context, preferences, "imports", null);
        try {
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/tracks/pass.gpx");
            assertTrue(handler().HandleFile(context, new Intent(Intent.ACTION_VIEW, link), "imports", true, ""));
            for (int i = 0; i < 500 && states.getDownloadState("gpxImport") != DownloadManager.DownloadState.completed; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            server.stop(0);
        }
        assertEquals(DownloadManager.DownloadState.completed, states.getDownloadState("gpxImport"));
        assertArrayEquals(gpx, Files.readAllBytes(new File(context.getFilesDir() + "/GPX/Imported/pass.gpx").toPath()));
    }
}
