package com.renvaren.dmd2launcher.Global.Classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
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

/** The legacy launcher's file opening: a VIEW intent's file or web link lands in the app's folder for its type. */
@RunWith(RobolectricTestRunner.class)
public class FileHandlerTest {

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** A local GPX goes to GPX/Imported, or to the folder the IMPORTING-GPX setting forces; then it is opened. */
    @Test
    public void localGpxIsCopiedToTheImportFolderOrTheForcedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File source = new File(context.getCacheDir(), "alps.gpx");
        Files.write(source.toPath(), "<gpx/>".getBytes(StandardCharsets.UTF_8));
        List<String> opened = new ArrayList<>();
        FileHandler handler = new FileHandler();
        handler.setListener((type, path) -> opened.add(type + "|" + path));

        handler.HandleFile(context, view(Uri.fromFile(source)));
        String imported = context.getExternalFilesDir(null) + "/GPX/Imported/alps.gpx";
        assertEquals("gpx|" + imported, opened.get(0));
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(new File(imported).toPath()));

        File custom = new File(context.getFilesDir(), "mine");
        custom.mkdirs();
        PreferencesInstance.getInstance().getPreferences(context).edit()
                .putBoolean("IMPORTING-GPX", true).putString("IMPORTING-GPX-PATH", custom.getPath()).commit();
        handler.HandleFile(context, view(Uri.fromFile(source)));
        assertEquals("gpx|" + custom.getPath() + "/alps.gpx", opened.get(1));
        PreferencesInstance.getInstance().getPreferences(context).edit().clear().commit();
    }

    /** A roadbook PDF link is downloaded to Roadbooks/Imported and handed to the launcher to open. */
    @Test
    public void pdfLinkIsDownloadedAndOpened() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] pdf = "%PDF-1.4 roadbook".getBytes(StandardCharsets.US_ASCII);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/books/stage1.pdf", exchange -> {
            exchange.sendResponseHeaders(200, pdf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
        List<String> opened = new ArrayList<>();
        try {
            DownloadsInstance.getInstance().StartDownloadInstance(context);
            DownloadsInstance.getInstance().setListener((type, path) -> opened.add(type + "|" + path));
            Uri link = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/books/stage1.pdf");
            new FileHandler().HandleFile(context, view(link));
            for (int i = 0; i < 500 && opened.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            DownloadsInstance.getInstance().DestroyDownloadManager();
            server.stop(0);
        }
        String path = context.getExternalFilesDir(null) + "/Roadbooks/Imported/stage1.pdf";
        assertEquals(List.of("pdf|" + path), opened);
        assertArrayEquals(pdf, Files.readAllBytes(new File(path).toPath()));
    }
}
