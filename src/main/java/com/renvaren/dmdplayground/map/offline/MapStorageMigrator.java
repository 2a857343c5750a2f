package com.renvaren.dmdplayground.map.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Moves the whole "offline map" folder tree (country structure + .map/.poi/.db files) from one root
 * path to another. Designed to run on a background thread and report progress back on the UI thread.
 *
 * The move is copy-then-verify-then-delete, so the source is only removed once the destination is
 * fully written and every file's size has been verified. On any failure the source is left intact.
 */
public class MapStorageMigrator {
    private static final String TAG = "MapStorageMigrator";
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * The destination must have at least totalBytes + 100 MB free; 2 GB of maps needs about 2.1 GB
     * available.
     */
    private static final long FREE_SPACE_SAFETY_MARGIN = 100L * 1024L * 1024L; // keep 100MB spare

    public interface MigrationListener {
        /**
         * Progress callback. Invoked on the main thread.
         * @param percent 0..100
         * @param copiedBytes bytes copied so far
         * @param totalBytes total bytes to copy
         */
        void onProgress(int percent, long copiedBytes, long totalBytes);

        /**
         * Completion callback. Invoked on the main thread.
         * @param success true if the whole tree was moved and verified
         * @param error human-readable reason when success == false, otherwise null
         */
        void onFinished(boolean success, String error);
    }

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread posts
     * them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    // When set, the migration stops between files and at the next copied chunk
    public volatile boolean cancelled = false;

    /**
     * Start migration in a background thread. The listener callbacks are posted to the main thread.
     */
    public void migrateAsync(final File sourceRoot, final File destinationRoot, final MigrationListener listener) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                migrate(sourceRoot, destinationRoot, listener);
            }
        }, "MapStorageMigrator");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public final void migrate(File source, File destination, MigrationListener listener) {
        try {
            if (source == null || destination == null) {
                failWith(listener, "Invalid storage location");
                return;
            }
            // Same location counts as success, and no progress callback is sent.
            String sourcePath = source.getCanonicalPath();
            String destinationPath = destination.getCanonicalPath();
            if (sourcePath.equals(destinationPath)) {
                postFinished(listener, true, null); // nothing to do
                return;
            }

            if (destinationPath.startsWith(sourcePath + File.separator)) {
                failWith(listener, "Destination is inside the source folder");
                return;
            }

            // 1) Inventory the source tree (and clean up any leftover temp files).
            List<File> files = new ArrayList<File>();
            // Only files are listed, so empty directories are not recreated at the destination.
            long totalBytes = collectFiles(source, files);

            // 2) Space check against the destination partition.
            if (!destination.exists()) destination.mkdirs();
            // getFreeSpace returns 0 when StatFs fails, which makes this check fail.
            long free = getFreeSpace(destination);
            if (free < totalBytes + FREE_SPACE_SAFETY_MARGIN) {
                failWith(listener, "Not enough free space on the destination");
                return;
            }

            // 3) Copy every file, verifying size, swapping the temp file into place.
            long copiedBytes = 0;
            // An empty tree reports 100% straight away instead of dividing by zero later.
            if (totalBytes == 0) {
                postProgress(listener, 100, 0, 0);
            } else {
                postProgress(listener, 0, 0, totalBytes);
            }

            for (File file : files) {
                // Cancellation between files removes the temp files of listed files at the
                // destination; completed targets and the whole source remain.
                if (cancelled) {
                    deleteTempFiles(destination, files, source);
                    failWith(listener, "Cancelled");
                    return;
                }
                String relative = relativePath(source, file);
                File target = new File(destination, relative);
                File targetDir = target.getParentFile();
                if (targetDir != null && !targetDir.exists()) {
                    targetDir.mkdirs();
                }
                // The "_migtmp" suffix must match what collectFiles and deleteTempFiles look for.
                File tempFile = new File(target.getAbsolutePath() + "_migtmp");

                // A cancel during the copy throws IOException("Cancelled"), which the outer catch
                // reports as the failure reason.
                try {
                    copyFile(file, tempFile);
                } catch (IOException e) {
                    tempFile.delete();
                    throw e;
                }
                // Verification compares byte lengths only.
                if (tempFile.length() != file.length()) {
                    tempFile.delete();
                    failWith(listener, "Copy verification failed for " + relative);
                    return;
                }

                if (target.exists() && !target.delete()) {
                    Log.w(TAG, "Could not remove existing destination " + target);
                }
                // If renaming fails, the data is copied a second time from the verified temp file.
                if (!tempFile.renameTo(target)) {
                    // Fall back to a plain copy+delete if the rename fails
                    copyFile(tempFile, target);
                    tempFile.delete();
                }

                copiedBytes += file.length();
                // copiedBytes*100 is computed in long to avoid overflow on large maps. For
                // example, 1.5 GB of 3 GB gives 50.
                long percent = totalBytes == 0 ? 100 : (copiedBytes * 100) / totalBytes;
                postProgress(listener, (int) percent, copiedBytes, totalBytes);
            }

            // 4) Everything copied and verified - remove the source tree.
            deleteRecursively(source);

            postFinished(listener, true, null);
        } catch (Exception e) {
            Log.e(TAG, "Migration failed", e);
            // Falls back to a fixed message because some exceptions carry a null message.
            failWith(listener, e.getMessage() != null ? e.getMessage() : "Unknown error");
        }
    }

    /**
     * Walks the source tree collecting files (and removing orphan temp files left behind by a previous
     * interrupted attempt). Returns the total byte count.
     */
    public final long collectFiles(File dir, List<File> files) {
        long total = 0;
        // listFiles returns null for unreadable paths or non-directories, which are counted as 0
        // bytes.
        File[] children = dir.listFiles();
        if (children == null) return 0;
        for (File child : children) {
            if (child == null) continue;
            if (child.isDirectory()) {
                total += collectFiles(child, files);
            } else {
                if (child.getName().endsWith("_migtmp")) {
                    child.delete();
                    continue;
                }
                files.add(child);
                total += child.length();
            }
        }
        return total;
    }

    /** Recursively deletes a source tree after a successful migration. */
    public final void deleteRecursively(File dir) {
        // Deletes everything under dir, but not dir itself.
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child == null) continue;
            if (child.isDirectory()) {
                deleteRecursively(child);
                if (!child.delete()) {
                    Log.w(TAG, "Could not delete dir " + child);
                }
            } else {
                if (!child.delete()) {
                    Log.w(TAG, "Could not delete file " + child);
                }
            }
        }
    }

    /** Removes the *_migtmp files of the listed source files from the destination tree. */
    public final void deleteTempFiles(File destRoot, List<File> files, File source) {
        for (File file : files) {
            String relative = relativePath(source, file);
            File tempFile = new File(destRoot, relative + "_migtmp");
            if (tempFile.exists()) tempFile.delete();
        }
    }

    public final void copyFile(File src, File dst) throws IOException {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (cancelled) throw new IOException("Cancelled");
                out.write(buffer, 0, read);
            }
            // Flushes the data to storage before close, so the length check and rename work on
            // data that is on disk.
            out.getFD().sync();
        }
    }

    public final String relativePath(File sourceRoot, File file) {
        String rootPath = sourceRoot.getAbsolutePath();
        String filePath = file.getAbsolutePath();
        // For example, root "/a/maps" and file "/a/maps/europe/x.map" give "europe/x.map". Files
        // outside the root fall back to the bare name.
        if (filePath.startsWith(rootPath)) {
            String rel = filePath.substring(rootPath.length());
            if (rel.startsWith(File.separator)) rel = rel.substring(1);
            return rel;
        }
        return file.getName();
    }

    public final long getFreeSpace(File path) {
        try {
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Bytes available to the app: available blocks times block size.
            long bytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            return bytes;
        } catch (Exception e) {
            Log.e(TAG, "Free-space check failed: " + e.getMessage());
            return 0;
        }
    }

    public final void postProgress(final MigrationListener listener, final int percent, final long copied, final long total) {
        if (listener == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(percent, copied, total);
            }
        });
    }

    public final void postFinished(final MigrationListener listener, final boolean success, final String error) {
        if (listener == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(success, error);
            }
        });
    }

    public final void failWith(MigrationListener listener, String error) {
        postFinished(listener, false, error);
    }
}
