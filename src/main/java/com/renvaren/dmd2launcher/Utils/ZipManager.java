package com.renvaren.dmd2launcher.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Zips a folder (backup) and unpacks a zip into a folder (restore, .kmz import). */
public class ZipManager {

    /** Writes the file or the folder at sourcePath, with its sub-folders, into the zip toLocation.
     *  A folder's entries stand under its own name (a backup of ".../Backup" unpacks to "Backup/..."). */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        File source = new File(sourcePath).getAbsoluteFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(toLocation))) {
            if (source.isDirectory()) {
                zipFolder(out, source, source.getParent().length() + 1);
            } else {
                addEntry(out, source, source.getName());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void zipFolder(ZipOutputStream out, File folder, int prefixLength) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolder(out, file, prefixLength);
            } else {
                addEntry(out, file, file.getPath().substring(prefixLength));
            }
        }
    }

    private static void addEntry(ZipOutputStream out, File file, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        out.closeEntry();
    }

    /** Unpacks every entry of zipFile under targetDirectory, making the folders it needs. */
    public static void unzip(File zipFile, File targetDirectory) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDirectory, entry.getName());
                String root = targetDirectory.getCanonicalPath();
                String path = file.getCanonicalPath();
                if (!path.equals(root) && !path.startsWith(root + File.separator)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                if (!entry.isDirectory()) {
                    try (OutputStream out = new FileOutputStream(file)) {
                        copy(in, out);
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
