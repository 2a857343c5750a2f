package com.renvaren.dmdplayground.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfHubCacheTest {

    private static final String A = "0000000000000000000000aa";
    private static final String B = "0000000000000000000000bb";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private PdfHubCache cache(String keptId) {
        return new PdfHubCache(tmp.getRoot(), null, new Handler(Looper.getMainLooper()), new PdfHubCache.RetentionPolicy() {
            @Override public boolean isKept(String bookId) { return bookId.equals(keptId); }
            @Override public void onBookReady(Roadbook book) { }
        });
    }

    private static void cached(PdfHubCache cache, String id, String meta) throws Exception {
        cache.pdfFile(id).getParentFile().mkdirs();
        Files.write(cache.pdfFile(id).toPath(), new byte[] {1});
        Files.write(cache.metaFile(id).toPath(), meta.getBytes());
    }

    /** A book the server no longer lists loses its files, unless it is the one kept (open). */
    @Test
    public void theServerListDropsUnlistedBooksButTheKeptOne() throws Exception {
        PdfHubCache cache = cache(B);
        cached(cache, A, "{\"title\":\"Gone\"}");
        cached(cache, B, "{\"title\":\"Open\"}");
        cache.applyLists(new ArrayList<>(), new ArrayList<>(), null);
        assertFalse(cache.pdfFile(A).exists());
        assertFalse(cache.metaFile(A).exists());
        assertTrue(cache.pdfFile(B).exists());
    }

    /** Offline, the cached lists leave out an expired shared book, and its files go. */
    @Test
    public void anExpiredSharedBookLeavesTheCachedLists() throws Exception {
        PdfHubCache cache = cache(null);
        cached(cache, A, "{\"title\":\"Past\",\"shared\":true,\"access_expires\":1}");
        cached(cache, B, "{\"title\":\"Mine\",\"version\":3}");
        List<List<Roadbook>> got = new ArrayList<>();
        cache.refreshWith((local, shared, synced) -> { got.add(local); got.add(shared); assertFalse(synced); });
        assertEquals(1, got.get(0).size());
        assertEquals(3, got.get(0).get(0).getVersion());
        assertTrue(got.get(0).get(0).isPdf());
        assertTrue(got.get(1).isEmpty());
        assertFalse(cache.pdfFile(A).exists());
    }

    /** Offline with no copy there is nothing to open; an event's PDFs are the event day's. */
    @Test
    public void offlineWithoutACopyAndEventBooks() {
        Roadbook rb = new Roadbook();
        rb.setId(A);
        rb.setVersion(1);
        String[] error = {null};
        cache(null).requestPdf(rb, false, new PdfHubCache.PdfCallback() {
            @Override public void onReady(File file) { }
            @Override public void onError(String message) { error[0] = message; }
        });
        assertEquals("offline", error[0]);
        Roadbook event = new Roadbook();
        event.eventId = "ev1";
        List<Roadbook> kept = PdfHubCache.keepErrorFree(List.of(rb, event));
        assertEquals(List.of(rb), kept);
    }

    /** A fresh cached copy is opened before any download; a stale one is downloaded with the copy behind it. */
    @Test
    public void aFreshCopyIsOpenedBeforeADownload() {
        assertEquals(SourceResolver.SourceKind.CACHE, SourceResolver.resolveSource(false, false, true, true, true).primary);
        assertEquals(SourceResolver.SourceKind.DOWNLOAD, SourceResolver.resolveSource(false, false, true, true, false).primary);
    }
}
