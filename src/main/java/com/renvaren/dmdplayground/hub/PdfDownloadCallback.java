/*
 * Finishes one PdfHubCache download. Both outcomes first remove the book id from the cache's
 * pending set, under that set's lock, so a later download of the same book is no longer refused as
 * busy. On success it stores next_version in the book's metadata. Then, on the cache handler, it
 * passes the file to the waiting callback or, with none, runs syncEntry. Failures are logged and
 * passed only to a waiting callback.
 */
package com.renvaren.dmdplayground.hub;

import android.util.Log;

import java.io.File;

import org.json.JSONObject;

/** HubApiService download callback: records the downloaded version and hands the file on. */
class PdfDownloadCallback implements HubApiService.FileSizeCallback {

    final String bookId;

    final long expectedVersion;

    final PdfHubCache.PdfCallback callback;

    final Roadbook book;

    final PdfHubCache cache;

    PdfDownloadCallback(PdfHubCache cache, String bookId, long expectedVersion, PdfHubCache.PdfCallback callback, Roadbook book) {
        this.bookId = bookId;
        this.expectedVersion = expectedVersion;
        this.callback = callback;
        this.book = book;
        this.cache = cache;
    }

    @Override
    public void onSuccess(File file, long nextVersion) {
        synchronized (cache.getPendingIds()) {
            cache.getPendingIds().remove(bookId);
        }
        JSONObject m = cache.readMeta(bookId);
        try {
            // A nextVersion of 0 or less falls back to the requested version: nextVersion 0 with
            // expectedVersion 7 stores 7.
            m.put("next_version", nextVersion > 0 ? nextVersion : expectedVersion);
        } catch (Exception ignored) {
        }
        cache.writeMeta(bookId, m);
        // Pass the file to a waiting callback; without one (background
        // download) bring the book's cache entry up to date.
        cache.getHandler().post(() -> {
            if (callback != null) callback.onReady(file);
            else cache.syncEntry(book);
        });
    }

    @Override
    public void onError(String errorMessage) {
        synchronized (cache.getPendingIds()) {
            cache.getPendingIds().remove(bookId);
        }
        Log.w("RoadbookPdfLib", "download " + bookId + " failed: " + errorMessage);
        if (callback != null) callback.onError(errorMessage);
    }
}
