package com.renvaren.dmd2launcher.Map.GroupShare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads and caches group member avatar images to local storage.
 * Falls back to cached image if download fails.
 */
public class AvatarCache {

    private static final String TAG = "AvatarCache";
    private static final String CACHE_DIR = "group_avatars";

    /**
     * Get an avatar bitmap. Tries to download first, falls back to cache.
     *
     * @param context Context (for cache dir)
     * @param avatarUrl URL to download from (may be null or empty)
     * @param userId User ID (used as cache key)
     * @return Bitmap or null if unavailable
     */
    public static Bitmap getAvatar(Context context, String avatarUrl, String userId) {
        // Try download first
        Bitmap downloaded = downloadAvatar(avatarUrl);
        if (downloaded != null) {
            saveToDisk(context, userId, downloaded);
            return downloaded;
        }

        // Fall back to cached version
        Bitmap cached = loadFromDisk(context, userId);
        if (cached != null) {
            Log.d(TAG, "Loaded cached avatar for user " + userId.substring(0, Math.min(8, userId.length())));
        }
        return cached;
    }

    private static Bitmap downloadAvatar(String avatarUrl) {
        if (avatarUrl == null || avatarUrl.isEmpty()) return null;
        InputStream in = null;
        try {
            URL url = new URL(avatarUrl);
            in = url.openConnection().getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d(TAG, "Download failed: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignored) {}
            }
        }
    }

    private static void saveToDisk(Context context, String userId, Bitmap bitmap) {
        try {
            File dir = getCacheDirectory(context);
            if (dir == null) return;

            File file = new File(dir, cacheKey(userId) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to cache avatar: " + e.getMessage());
        }
    }

    private static Bitmap loadFromDisk(Context context, String userId) {
        try {
            File dir = getCacheDirectory(context);
            if (dir == null) return null;

            File file = new File(dir, cacheKey(userId) + ".png");
            if (!file.exists()) return null;

            try (FileInputStream in = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to load cached avatar: " + e.getMessage());
            return null;
        }
    }

    private static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.w(TAG, "Failed to create cache dir: " + dir.getAbsolutePath());
                return null;
            }
        }
        return dir;
    }

    private static String cacheKey(String userId) {
        // File name is derived from the hash of the userId
        return "avatar_" + Math.abs(userId.hashCode());
    }
}
