/*
 * File helpers that move, copy and recursively delete files, each reporting success as a boolean
 * instead of throwing. moveFileWithReplace builds the destination from the target directory and
 * the source name, clears any existing file there, then copies the source and deletes it. copy
 * streams bytes through file channels, and deleteDir empties a directory depth-first before
 * deleting it.
 */
package com.renvaren.dmd2launcher.Utils;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public class StorageUtil {

    public static boolean moveFileWithReplace(File origin, File targetDir) {
        // The target keeps the source's name; for example, moving a.txt into /x gives /x/a.txt.
        String destinationPath = targetDir.getAbsolutePath() + "/" +origin.getName();

        File destinationFile = new File(destinationPath);

        // Deletes destination file if it already exists
        if (destinationFile.exists()) {
            // Clearing the destination first matters because Files.copy without REPLACE_EXISTING
            // fails when the target exists.
            destinationFile.delete();
        }

        // Android 8+ (API 26+): use java.nio.file to move the file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Path originPath = origin.toPath();
                Path targetPath = destinationFile.toPath();

                // Copy, then delete the original
                Files.copy(originPath, targetPath);
                // The result of this delete is ignored, so true is returned once the copy
                // succeeds.
                origin.delete();

                return true;
            } catch (Exception e) {
                return false;
            }
        } else {


            // Below API 26 nothing is copied and false is returned.
            return false;
        }
    }

    /**
     * Stops at the first entry that cannot be deleted and returns false, leaving the rest in
     * place; a plain file, or a null listing, goes straight to delete.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        return dir.delete();
    }

    public static boolean copy(File src, File dst) {
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst)) {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Transfers from position 0 through the source size in one call; any exception,
            // including a missing source, returns false.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            inStream.close();
            outStream.close();
            return true;
        } catch (Exception e) {

            return false;
        }

    }
}
