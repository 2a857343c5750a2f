package com.renvaren.dmdplayground.hub;

import android.os.Handler;
import android.util.Log;

import com.renvaren.dmdplayground.hub.eventday.EventDaySchedule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Local store of roadbook PDFs and their metadata.
 *
 * <p>Layout under a caller-chosen root dir:
 *
 * <pre>
 *   &lt;root&gt;/roadbook_pdf_hub/
 *     {id}.pdf          ; the viewer PDF bytes
 *     {id}.pdf.next     ; a freshly downloaded version awaiting promotion
 *     {id}.json         ; title, size, owner, shared flag, versions
 *     {id}.v{version}.part  ; in-flight download partial
 * </pre>
 *
 * On every refresh the cache compares each book's version against what is
 * on disk. When it moved, the new bytes are staged in {@code .pdf.next} and
 * promoted to {@code .pdf} later, e.g. when the PDF is requested.
 */
public class PdfHubCache {

    public interface RefreshListener {
        /**
         * Called once local + shared book lists are known.
         * {@code syncedWithServer} is true when both came from a successful
         * server call, false on the error fallback.
         */
        void onRefreshed(List<Roadbook> localBooks, List<Roadbook> sharedBooks, boolean syncedWithServer);
    }

    public interface PdfCallback {
        /** Called with the file the viewer should open. */
        void onReady(File file);
        /** Called when the PDF could not be produced. */
        void onError(String message);
    }

    /**
     * Decides whether a book survives local cleanup and is told when a
     * book's PDF is ready.
     */
    public interface RetentionPolicy {
        /** True when this book's PDF should be kept on disk. */
        boolean isKept(String bookId);
        /** The cache has current bytes + metadata for {@code book}. */
        void onBookReady(Roadbook book);
    }

    private final File hubDir;
    private final HubApiService downloader;
    private final Handler handler;
    private final RetentionPolicy policy;
    /**
     * Ids with a download in flight; every access here and in PdfDownloadCallback synchronizes on
     * this set itself.
     */
    private final Set<String> pendingIds = new HashSet<>();

    /**
     * Replaced wholesale by each refresh; the getters return these same list objects.
     */
    private List<Roadbook> localBooks = new ArrayList<>();
    private List<Roadbook> sharedBooks = new ArrayList<>();

    public PdfHubCache(File rootDir, HubApiService downloader, Handler handler, RetentionPolicy policy) {
        this.hubDir = new File(rootDir, "roadbook_pdf_hub");
        this.downloader = downloader;
        this.handler = handler;
        this.policy = policy;
    }

    public HubApiService getDownloader() {
        return downloader;
    }

    public Set<String> getPendingIds() {
        return pendingIds;
    }

    public Handler getHandler() {
        return handler;
    }

    public List<Roadbook> getLocalBooks() {
        return localBooks;
    }

    public List<Roadbook> getSharedBooks() {
        return sharedBooks;
    }

    // Book ids (24 hex chars) of every file in the cache dir.
    public Set<String> listIds() {
        Set<String> ids = new HashSet<>();
        File[] files = hubDir.listFiles();
        // A missing or unreadable directory yields null here, which gives an empty set.
        if (files == null) return ids;
        for (File f : files) {
            String n = f.getName();
            // The first dot ends the id, so "{id}.pdf", "{id}.pdf.next", "{id}.json" and
            // "{id}.v3.part" all give the same id; names whose first 24 chars are not lowercase
            // hex are ignored.
            int dot = n.indexOf('.');
            if (dot == 24 && n.substring(0, 24).matches("[a-f0-9]{24}")) {
                ids.add(n.substring(0, 24));
            }
        }
        return ids;
    }

    public boolean hasPdf(String bookId) {
        return bookId != null && pdfFile(bookId).isFile();
    }

    /** Rebuild both lists from the local files only and report them as not synced. */
    public final void refreshWith(RefreshListener listener) {
        // Expiry is compared in seconds; 5123 ms becomes 5.
        long nowSec = System.currentTimeMillis() / 1000L;
        localBooks = loadBooks(false, nowSec);
        List<Roadbook> shared = sharedBooks = loadBooks(true, nowSec);
        if (listener != null) {
            listener.onRefreshed(localBooks, shared, false);
        }
    }

    // Books with a cached PDF (shared flag from meta), dropping shared books
    // whose access has expired (deleting their files unless kept).
    public List<Roadbook> loadBooks(boolean shared, long nowSec) {
        List<Roadbook> out = new ArrayList<>();
        for (String id : listIds()) {
            if (!hasPdf(id)) continue;
            JSONObject m = readMeta(id);
            // Missing or unreadable meta reads as an empty object, so such a book counts as local
            // with an empty title and size 0.
            if (m.optBoolean("shared", false) != shared) continue;
            Roadbook rb = new Roadbook();
            rb.setPdf(true);
            rb.setId(id);
            rb.setTitle(m.optString("title", ""));
            rb.setSize(m.optLong("size", 0));
            rb.setVersion(m.optLong("version", 0));
            if (shared) {
                rb.setShared(true);
                rb.setOwnerName(m.optString("owner", ""));
                rb.setShareToken(m.optString("share_token", ""));
                rb.setAvailableFrom(m.optLong("available_from", 0));
                rb.setAccessExpires(m.optLong("access_expires", 0));
                if (rb.isExpiredAt(nowSec)) {
                    // An expired shared book leaves the list even when its files are kept.
                    if (!policy.isKept(id)) deleteFilesFor(id);
                    continue;
                }
            }
            out.add(rb);
        }
        return out;
    }

    /**
     * Store the server lists, delete files of books no longer listed, update
     * the metadata of cached books and queue downloads of newer versions.
     */
    public final void applyLists(List<Roadbook> local, List<Roadbook> shared, RefreshListener listener) {
        localBooks = local == null ? new ArrayList<>() : local;
        sharedBooks = shared == null ? new ArrayList<>() : shared;
        Set<String> live = new HashSet<>();
        ArrayList<Roadbook> all = new ArrayList<>(localBooks);
        all.addAll(sharedBooks);
        for (Roadbook r : all) live.add(r.getId());
        // The kept id found last is exempted from the deletion below even when the server no
        // longer lists it.
        String tombstone = null;
        for (String id : listIds()) {
            if (policy.isKept(id)) {
                tombstone = id;
            }
        }
        // Removes every file of books the server did not list, including metadata and partials.
        for (String id : unmatchedIds(listIds(), live, tombstone)) deleteFilesFor(id);

        for (Roadbook rb : all) {
            // Only books that already have a cached PDF get metadata updates and background
            // downloads here.
            if (!hasPdf(rb.getId())) continue;
            saveBookMeta(rb);
            syncEntry(rb);
            // Queue a download only when the PDF exists but a newer version is due.
            JSONObject m = readMeta(rb.getId());
            // With incoming 5, installed 3 and staged 4 a download starts; with incoming 4 and
            // staged 4 none does.
            if (isNewer(rb.getVersion(), m.optLong("version", 0), pendingVersion(rb.getId(), m)))
                startDownload(rb, null);
        }
        if (listener != null) {
            listener.onRefreshed(localBooks, sharedBooks, true);
        }
    }

    /** Keeps the books whose event id is empty (an event's PDFs are the event day's, EventDayManager). */
    public static List<Roadbook> keepErrorFree(List<Roadbook> books) {
        List<Roadbook> out = new ArrayList<>();
        if (books != null) {
            for (Roadbook rb : books) {
                // Null entries are skipped; getEventId is never null, and an empty one marks a usable entry.
                if (rb != null && rb.getEventId().isEmpty()) out.add(rb);
            }
        }
        return out;
    }

    /**
     * Pure: book ids from {@code ids} that are not referenced by {@code keep}
     * and are not {@code tombstoneId}. Those are deleted.
     */
    public static Set<String> unmatchedIds(Collection<String> ids,
                                            Collection<String> keep,
                                            String tombstoneId) {
        Set<String> out = new HashSet<>();
        for (String id : ids) {
            // Null ids are never returned; a null tombstoneId spares nothing.
            if (id != null && !keep.contains(id) && !id.equals(tombstoneId)) out.add(id);
        }
        return out;
    }

    /** Pure: a hub version counts as newer only when positive and above both the
     * on-disk version and any staged {@code .pdf.next} version. */
    public static boolean isNewer(long incoming, long installed, long pending) {
        // Incoming 0 is never newer; incoming 7 with installed 5 and staged 7 is not newer either.
        return incoming > 0 && incoming > Math.max(installed, pending);
    }

    /** Delete a book's pdf, pending pdf, meta and partial-download files. */
    public void deleteFilesFor(String id) {
        if (id == null) return;
        File[] files = hubDir.listFiles();
        if (files == null) return;
        // The trailing dot keeps one id from matching a longer name that merely starts with it;
        // the .json.tmp file is removed as well.
        String prefix = id + ".";
        for (File f : files) {
            if (f.getName().startsWith(prefix)) {
                //noinspection ResultOfMethodCallIgnored
                f.delete();
            }
        }
    }

    /**
     * Bring one book's staged file to the right state based on the status
     * computed by {@link EventDaySchedule#pdfUpdateAction}: status 4 drops the staged
     * {@code .pdf.next}, status 1 promotes it, status 2 records the staged
     * version as asked and notifies the policy.
     */
    public void syncEntry(Roadbook rb) {
        String id = rb.getId();
        JSONObject meta = readMeta(id);

        // Only statuses 1, 2 and 4 change anything; any other status leaves the files and metadata
        // as they are.
        int status = EventDaySchedule.pdfUpdateAction(
                pendingPdfFile(id).isFile(),
                meta.optLong("next_version", 0L),
                hasPdf(id),
                meta.optLong("version", 0L),
                policy.isKept(id),
                meta.optLong("asked", -1L));

        if (status == 4) {
            pendingPdfFile(id).delete();
            return;
        }
        if (status == 1) {
            promotePdf(id);
            return;
        }
        if (status == 2) {
            try {
                // A failed JSON put is ignored; the metadata is still written and the policy still
                // notified.
                meta.put("asked", meta.optLong("next_version", 0L));
            } catch (Exception ignored) {
            }
            writeMeta(id, meta);
            policy.onBookReady(rb);
        }
    }

    /** Write id.json through a temp file that is then renamed into place. */
    public void writeMeta(String id, JSONObject m) {
        try {
            // Without a directory that can be created, the metadata is silently not written.
            if (!hubDir.isDirectory() && !hubDir.mkdirs()) {
                return;
            }
            // Written in full and synced before the rename, so a crash mid-write leaves the
            // previous id.json instead of a truncated one; a leftover .tmp shares the id prefix
            // and goes with deleteFilesFor.
            File tmp = new File(hubDir, id + ".json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(m.toString().getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
            if (!tmp.renameTo(metaFile(id))) {
                Log.w("RoadbookPdfLib", "meta rename failed for " + id);
            }
        } catch (Exception e) {
            Log.w("RoadbookPdfLib", "meta write failed for " + id, e);
        }
    }

    /**
     * Promote a staged {@code .pdf.next} to {@code .pdf}. On a successful rename
     * {@code next_version} becomes the installed {@code version}. A failed rename
     * leaves the metadata untouched. Returns the {@code .pdf} path.
     */
    public File promotePdf(String id) {
        File next = pendingPdfFile(id);
        File pdf = pdfFile(id);
        if (next.isFile()) {
            JSONObject m = readMeta(id);
            // The old PDF is deleted first; if the rename then fails, the book has no .pdf, the
            // .next stays and the metadata keeps its old version.
            pdf.delete();
            if (next.renameTo(pdf)) {
                try {
                    // With no next_version recorded the installed version becomes 0.
                    m.put("version", m.optLong("next_version", 0));
                    m.remove("next_version");
                } catch (Exception ignored) {
                }
                writeMeta(id, m);
            }
        }
        return pdf;
    }

    /** Download the book's PDF through a partial file and stage it as .pdf.next. */
    public void startDownload(Roadbook rb, PdfCallback cb) {
        String id = rb.getId();
        synchronized (pendingIds) {
            // A second request for the same id gets "busy" on the handler while the first download
            // continues; background callers without a callback simply return.
            if (!pendingIds.add(id)) {
                if (cb != null) handler.post(() -> cb.onError("busy"));
                return;
            }
        }
        long version = rb.getVersion();

        // Drop stale partials from other versions before starting.
        File[] files = hubDir.listFiles();
        if (files != null) {
            // The partial of the requested version is left for the downloader; partials of other
            // versions are removed.
            String keep = partFile(id, version).getName();
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith(id + ".v") && n.endsWith(".part") && !n.equals(keep)) //noinspection ResultOfMethodCallIgnored
                    f.delete();
            }
        }

        downloader.downloadRoadbookPdf(
                id, version, rb.getSize(),
                partFile(id, version), pendingPdfFile(id),
                new PdfDownloadCallback(this, id, version, cb, rb)
        );
    }

    /** Open (or download) a book's PDF. */
    public void requestPdf(Roadbook rb, boolean online, PdfCallback cb) {
        String id = rb.getId();
        saveBookMeta(rb);
        readMeta(id);
        // A staged pdf of a book that is not kept is promoted right away.
        if (pendingPdfFile(id).isFile()) {
            if (hasPdf(id) && !policy.isKept(id)) promotePdf(id);
        }
        JSONObject m = readMeta(id);
        boolean exists = hasPdf(id);
        boolean newer = isNewer(rb.getVersion(), m.optLong("version", 0L), pendingVersion(id, m));

        // Offline, any cached PDF is served even if outdated; online, it is served when no newer
        // version is due. A staged file is promoted first so the viewer gets the newest bytes.
        if (exists && (!newer || !online)) {
            if (pendingPdfFile(id).isFile()) promotePdf(id);
            cb.onReady(pdfFile(id));
            return;
        }
        // Reached with no cached PDF, or with a newer version due while offline.
        if (!online) {
            cb.onError("offline");
            return;
        }
        startDownload(rb, new PdfCallback() {
            @Override
            public void onReady(File file) {
                // promotePdf returns the .pdf path even when its rename failed.
                cb.onReady(promotePdf(id));
            }

            @Override
            public void onError(String message) {
                // Prefer the existing pdf over a failure.
                if (hasPdf(id)) {
                    cb.onReady(pdfFile(id));
                } else {
                    cb.onError(message);
                }
            }
        });
    }

    // ----------------------------------------------------------------- meta

    public void saveBookMeta(Roadbook rb) {
        JSONObject m = readMeta(rb.getId());
        try {
            m.put("title", rb.getDisplayTitle());
            m.put("size", rb.getSize());
            m.put("shared", rb.isShared());
            m.put("owner", rb.getOwnerName());
            m.put("share_token", rb.getShareToken());
            m.put("available_from", rb.getAvailableFrom());
            m.put("access_expires", rb.getAccessExpires());
        } catch (Exception ignored) {
        }
        writeMeta(rb.getId(), m);
    }

    /** The staged version when a {@code .pdf.next} exists, else 0. */
    private long pendingVersion(String id, JSONObject stored) {
        // next_version counts only while the .pdf.next file exists; a value left in the metadata
        // after the file is gone counts as 0.
        return pendingPdfFile(id).isFile() ? stored.optLong("next_version", 0) : 0;
    }

    // ---------------------------------------------------------------- paths

    public File pdfFile(String id) {
        return new File(hubDir, id + ".pdf");
    }

    /** A freshly downloaded version awaiting promotion to {@link #pdfFile}. */
    public File pendingPdfFile(String id) {
        return new File(hubDir, id + ".pdf.next");
    }

    public File metaFile(String id) {
        return new File(hubDir, id + ".json");
    }

    public File partFile(String id, long version) {
        return new File(hubDir, id + ".v" + version + ".part");
    }


    public JSONObject readMeta(String id) {
        try {
            File f = metaFile(id);
            // Never returns null: a missing or unparsable file gives an empty object, so callers
            // rely on the opt defaults.
            if (!f.isFile()) return new JSONObject();
            byte[] buf = Files.readAllBytes(f.toPath());
            return new JSONObject(new String(buf, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    // --------------------------------------------------------------- lists

    /** Fetch the local + shared lists from the server and apply them. */
    public void refreshAsync(RefreshListener listener) {
        downloader.listGroups(new RefreshCallback(this, listener));
    }

}
