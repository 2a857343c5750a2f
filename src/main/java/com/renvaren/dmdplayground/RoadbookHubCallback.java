/*
 * Saves a downloaded roadbook stream to a GPX file under the app's roadbook_hub directory, then on
 * the main thread opens it or shows a load-failure toast. The stream is copied in 8192-byte
 * chunks. A write error is logged and the partial file deleted, and the input stream is closed on
 * each path before the result is posted.
 */
package com.renvaren.dmdplayground;

import android.util.Log;

import com.renvaren.dmdplayground.hub.HubApiService;
import com.renvaren.dmdplayground.hub.Roadbook;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RoadbookHubCallback implements HubApiService.StreamCallback {
    public final MapScreen screen;
    public final String title;
    public final Roadbook roadbook;

    public RoadbookHubCallback(MapScreen screen, Roadbook hubRoadbook, String hubTitle) {
        this.screen = screen;
        this.roadbook = hubRoadbook;
        this.title = hubTitle;
    }

    @Override
    public void onSuccess(final InputStream body, String contentType) {
        // An array slot so the posted lambda can read the file; it stays null unless the copy
        // reached end of stream.
        final File[] result = new File[1];
        File out = null;
        try {
            try {
                File dir = new File(MapScreen.getHostActivity(this.screen).getFilesDir(), "roadbook_hub");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Named from the sanitized display title, so a later download with the same title
                // overwrites the earlier file.
                out = new File(dir, MapScreen.sanitizeFileName(this.roadbook.getDisplayTitle()) + ".gpx");
                try (FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buf = new byte[8192];
                while (true) {
                    int len = body.read(buf);
                    if (len != -1) {
                        fos.write(buf, 0, len);
                    } else {
                        fos.flush();
                        fos.close();
                        result[0] = out;
                        break;
                    }
                }
                }
            } catch (Exception ex) {
                Log.e("Roadbook", "HUB roadbook write failed", ex);
                // Remove the partially written file
                if (out != null) {
                    try {
                        out.delete();
                    } catch (Exception e2) {
                    }
                }
            }
        } catch (Throwable th) {
            try {
                body.close();
            } catch (Exception e4) {
            }
            throw th;
        }
        try {
            body.close();
        } catch (Exception e3) {
        }
        // The file is opened only if it was fully written and exists as a regular file. Any other
        // outcome ends in the same failure toast that onError shows.
        MapScreen.getMainHandler(this.screen).post(() -> { if (result[0] != null && result[0].isFile()) {
            this.screen.openRoadbookFile(result[0], this.title, this.roadbook.getDisplayTitle());
        } else {
            this.screen.showToast(MapScreen.getHostActivity(this.screen).getString(ResourceIds2.resRoadbookLoadFailed));
        } });
    }

    @Override
    public void onError(final String message) {
        MapScreen.getMainHandler(this.screen).post(() -> {
            this.screen.showToast(MapScreen.getHostActivity(this.screen).getString(ResourceIds2.resRoadbookLoadFailed));
        });
    }
}
