/*
 * Shares a file downloaded from the hub. The bytes are written into the cache directory's
 * gpx_shares folder on mapScreen's executor, then launchShare is posted to the main handler.
 * Download and write failures are logged and shown as toasts.
 */
package com.renvaren.dmdplayground;

import static com.renvaren.dmdplayground.MapScreen.*;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;

import java.io.File;
import java.io.FileOutputStream;

public class ShareFileCallback implements HubApiService.DownloadCallback {
    public final MapScreen mapScreen;
    public final String fallbackName;

    public ShareFileCallback(MapScreen mapScreen, String fallbackName) {
        this.mapScreen = mapScreen;
        this.fallbackName = fallbackName;
    }

    @Override
    public void onSuccess(byte[] data, String fileName, String contentType) {
        // A null or empty content type falls back to application/octet-stream, and a null or empty
        // file name falls back to fallbackName before passing through toSafeFileName.
        String mime = (contentType == null || contentType.isEmpty())
                ? "application/octet-stream" : contentType;
        String name = toSafeFileName((fileName == null || fileName.isEmpty()) ? fallbackName : fileName);
        // With no executor or no data the share is dropped without any toast.
        if (mapScreen.getExecutor() == null || data == null) return;
        mapScreen.getExecutor().execute(() -> {
            File out;
            try {
                File dir = new File(contextOf(mapScreen).getCacheDir(), "gpx_shares");
                // A failed mkdirs is only logged; the write is still attempted and, if the folder
                // is missing, FileOutputStream throws into the catch below.
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.w("ModulesManager", "shareGroupFile: cache dir create failed: " + dir);
                }
                out = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(data);
                }
            } catch (Exception e) {
                Log.w("ModulesManager", "shareGroupFile: write failed: " + e.getMessage());
                final String reason = e.getMessage();
                mainHandler(mapScreen).post(() -> mapScreen.showToast(
                        contextOf(mapScreen).getString(R.string.res_share_write_failed,
                                String.valueOf(reason))));
                return;
            }
            mainHandler(mapScreen).post(() -> launchShare(mapScreen, out, fallbackName, mime));
        });
    }

    @Override
    public void onError(String error) {
        Log.w("ModulesManager", "shareGroupFile: download failed: " + error);
        mapScreen.showToast(contextOf(mapScreen).getString(R.string.res_share_download_failed,
                String.valueOf(error)));
    }
}
