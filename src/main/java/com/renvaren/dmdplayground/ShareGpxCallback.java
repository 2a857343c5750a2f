/*
 * Saves a downloaded GPX stream in a gpx_shares folder in the app cache and hands the file to the
 * map screen's share action on the main thread. Write failures end in a toast. Download failures
 * run the given fallback on the executor when both exist, and otherwise show a toast.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Copies a downloaded GPX body into the cache and shares it. The body is closed on every path of
 * onSuccess.
 */
public class ShareGpxCallback implements HubApiService.StreamCallback {
    private final MapScreen mapScreen;
    private final String fileName;
    /**
     * Optional; when it is null, or when the map screen has no executor, a download error falls
     * back to a toast.
     */
    private final Runnable onFailure;

    public ShareGpxCallback(MapScreen mapScreen, String fileName, Runnable onFailure) {
        this.mapScreen = mapScreen;
        this.fileName = fileName;
        this.onFailure = onFailure;
    }

    @Override
    public void onSuccess(final InputStream body, final String suggestedFilename) {
        // Write the download to the cache, then share it on the main thread.
        try {
            File dir = new File(mapScreen.getContext().getCacheDir(), "gpx_shares");
            // A failed mkdirs is only logged; opening the output stream then throws, and the catch
            // below reports it.
            if (!dir.exists() && !dir.mkdirs()) {
                Log.w("ModulesManager",
                        "shareHubGpxFile: cache dir create failed: " + dir);
            }
            // The name passes through toSafeFileName for the file, while the share call gets the
            // unchanged fileName.
            File out = new File(dir, MapScreen.toSafeFileName(fileName));
            try (FileOutputStream os = new FileOutputStream(out)) {
                // Copies in 16384-byte chunks until read returns -1.
                byte[] buf = new byte[16384];
                int n;
                while ((n = body.read(buf)) != -1) os.write(buf, 0, n);
            } finally {
                try { body.close(); } catch (Exception ignored) {}
            }
            mapScreen.getMainHandler().post(() -> mapScreen.shareGpxFile(out, fileName));
        } catch (final Exception e) {
            Log.w("ModulesManager",
                    "shareHubGpxFile: write failed: " + e.getMessage());
            try { body.close(); } catch (Exception ignored) {}
            // String.valueOf turns a null message into the text null in the toast.
            final String err = e.getMessage();
            mapScreen.getMainHandler().post(() ->
                    mapScreen.showToast(mapScreen.getContext().getString(
                            ResourceIds2.gpxShareWriteFailed, String.valueOf(err))));
        }
    }

    @Override
    public void onError(final String error) {
        Log.w("ModulesManager",
                "shareHubGpxFile: download failed: " + error);
        if (onFailure != null && mapScreen.getExecutor() != null) {
            mapScreen.getExecutor().execute(onFailure);
        } else {
            mapScreen.getMainHandler().post(() ->
                    mapScreen.showToast(mapScreen.getContext().getString(
                            ResourceIds2.gpxShareDownloadFailed, String.valueOf(error))));
        }
    }
}
