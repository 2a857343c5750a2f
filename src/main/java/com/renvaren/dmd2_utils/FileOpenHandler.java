/*
 * Imports a GPX file that another app hands over in an Intent and saves it under the app's files
 * directory in GPX/Imported. HandleFile picks a branch from the Intent's URI scheme and resolves a
 * file name. Content and file URIs are copied by stream, and the written file is passed to the
 * caller through FileHandlerInterface.OpenFile. Http and https URIs are queued as a background
 * download through a lazily built DownloadManager. doesFileExist, getFileExtension and getFileName
 * resolve the name the same way, so a caller can inspect the Intent before calling HandleFile.
 */
package com.renvaren.dmd2_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.renvaren.dmd2_utils.interfaces.DownloadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

public class FileOpenHandler {

    /**
     * Callback to the caller, fixed at construction, used for both the open and rename
     * notifications.
     */
    private final FileHandlerInterface fileOpen;

    /**
     * Created on first use by getDownloadManager and reused for every later URL import.
     */
    private DownloadManager downloadManager;

    /**
     * OpenFile receives the full path of a file copied from a stream, and RenameFile receives the
     * Intent and the clashing name when a file would be overwritten.
     */
    public interface FileHandlerInterface
    {
        void OpenFile(String fileName);
        void RenameFile(Intent intent, String fileName);
    }

    public FileOpenHandler(FileHandlerInterface fileOpen)
    {
        this.fileOpen = fileOpen;
    }

    /**
     * Returns true once a supported URI's name has passed the overwrite check and handling has
     * started. It returns false when a rename was requested, the scheme is unsupported, or the
     * scheme or data is null. A true result does not mean a file was written, because only names
     * ending in gpx are saved.
     */
    public boolean HandleFile(Context context, Intent intent, String channelID, boolean overwrite, String preName)
    {
        String fileName = "";
        // A null Intent throws here instead of returning false.
        String scheme = Objects.requireNonNull(intent).getScheme();
        ContentResolver contentResolver = context.getContentResolver();
        if(scheme!=null) {
            Uri uri = intent.getData();
            if(uri!=null) {

                // Content URIs carry no usable path, so the name comes from the provider's
                // DISPLAY_NAME, and the last path segment is the fallback when the query yields
                // nothing.
                if (scheme.compareTo("content") == 0) {
                    fileName = getContentName(contentResolver, uri);
                    if (fileName == null) {
                        fileName = uri.getLastPathSegment();
                        // A non-empty preName overrides the resolved name. For example, preName ""
                        // with a display name "track.gpx" saves to GPX/Imported/track.gpx.
                        if(preName.equals("")) {
                            preName = fileName;
                        }
                        // With overwrite false, an existing file stops the import and hands the
                        // name to RenameFile instead.
                        if(!overwrite) {
                            if (checkFileExists(context, preName)) {
                                fileOpen.RenameFile(intent, preName);
                                return false;
                            }
                        }

                        HandleURI(context, preName, contentResolver, uri);

                    } else {
                        if(preName.equals("")) {
                            preName = fileName;
                        }
                        if(!overwrite) {
                            if (checkFileExists(context, preName)) {
                                fileOpen.RenameFile(intent, preName);
                                return false;
                            }
                        }

                        HandleURI(context, preName, contentResolver, uri);
                    }
                    return true;


                } else if (scheme.compareTo("file") == 0) {

                    // File URIs take the last path segment as the name, then follow the same
                    // preName and overwrite rules as content URIs.
                    fileName = uri.getLastPathSegment();
                    if(preName.equals("")) {
                        preName = fileName;
                    }
                    if(!overwrite) {
                        if (checkFileExists(context, preName)) {
                            fileOpen.RenameFile(intent, preName);
                            return false;
                        }
                    }
                    HandleURI(context, preName, contentResolver, uri);


                    return true;

                }else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                    // Remote URIs also use the last path segment, so for an https URL ending in
                    // /files/route.gpx the name is route.gpx.
                    fileName = uri.getLastPathSegment();
                    if(preName.equals("")) {
                        preName = fileName;
                    }
                    if(!overwrite) {
                        if(checkFileExists(context,preName))
                        {
                            fileOpen.RenameFile(intent,preName);
                            return false;
                        }
                    }
                    // Only queues the download, which runs asynchronously under the tag gpxImport.
                    HandleURL(context,preName, uri,channelID);

                    return true;
                }
                else {
                    // Schemes other than content, file, http and https are not handled.
                    return false;
                }
            }

        }
        return false;
    }

    /**
     * Checks the same folder that HandleURI and HandleURL write into, so the existence test
     * matches the eventual target path.
     */
    private boolean checkFileExists(Context context, String fileName) {
        File file = new File(context.getFilesDir()+"/GPX/Imported/"+fileName);
        return file.exists();
    }

    /**
     * Uses the resolved name and ignores any preName, so it can disagree with the check inside
     * HandleFile when a preName is given.
     */
    public boolean doesFileExist(Context context, Intent intent)
    {
        String fileName = "";
        String scheme = Objects.requireNonNull(intent).getScheme();
        ContentResolver contentResolver = context.getContentResolver();
        if(scheme!=null) {
            Uri uri = intent.getData();
            if(uri!=null) {
                if (scheme.compareTo("content") == 0) {
                    fileName = getContentName(contentResolver, uri);
                    if( fileName == null) {
                        fileName = uri.getLastPathSegment();
                    }
                    return checkFileExists(context, fileName);

                }else if (scheme.compareTo("file") == 0) {

                    fileName = uri.getLastPathSegment();
                    return checkFileExists(context,fileName);

                } else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                    fileName = uri.getLastPathSegment();
                    return checkFileExists(context,fileName);
                }
            }

        }
        return false;
    }

    /**
     * Returns the text after the last dot, trimmed and lowercased. With no dot, lastIndexOf gives
     * -1, so the whole name is returned; for example "Route.GPX " gives "gpx" and "notes" gives
     * "notes". It returns "none" when the scheme or data is missing.
     */
    public String getFileExtension(Context context, Intent intent)
    {
        String fileName = "";
        String scheme = Objects.requireNonNull(intent).getScheme();
        ContentResolver contentResolver = context.getContentResolver();
        if(scheme!=null) {
            Uri uri = intent.getData();
            if(uri!=null) {
                if (scheme.compareTo("content") == 0) {
                    fileName = getContentName(contentResolver, uri);
                    if( fileName == null) {
                        fileName = uri.getLastPathSegment();
                        return fileName.substring(fileName.lastIndexOf(".")+1).trim().toLowerCase(Locale.UK);
                    }
                    return fileName.substring(fileName.lastIndexOf(".")+1).trim().toLowerCase(Locale.UK);

                }else if (scheme.compareTo("file") == 0) {

                    fileName = uri.getLastPathSegment();
                    return fileName.substring(fileName.lastIndexOf(".")+1).trim().toLowerCase(Locale.UK);

                } else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                    fileName = uri.getLastPathSegment();
                    return fileName.substring(fileName.lastIndexOf(".")+1).trim().toLowerCase(Locale.UK);
                }
            }

        }
        return "none";
    }

    /**
     * Resolves the name with the same scheme rules as HandleFile, returning "none" when there is
     * no scheme, no data or an unsupported scheme.
     */
    public String getFileName(Context context, Intent intent)
    {
        String fileName = "";
        String scheme = Objects.requireNonNull(intent).getScheme();
        ContentResolver contentResolver = context.getContentResolver();
        if(scheme!=null) {
            Uri uri = intent.getData();
            if(uri!=null) {
                if (scheme.compareTo("content") == 0) {
                    fileName = getContentName(contentResolver, uri);
                    if( fileName == null) {
                        fileName = uri.getLastPathSegment();
                        return fileName;
                    }
                    return fileName;

                }else if (scheme.compareTo("file") == 0) {

                    fileName = uri.getLastPathSegment();
                    return fileName;

                } else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0) {
                    fileName = uri.getLastPathSegment();
                    return fileName;
                }
            }

        }
        return "none";

    }

    /**
     * Starts a download only for names whose extension is gpx, in any case. Other names are
     * skipped without any callback.
     */
    private void HandleURL(Context context, String fileName,Uri uri, String channelID) {

        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        if(extension.trim().toLowerCase(Locale.UK).equals("gpx")) {

            File file = new File(context.getFilesDir() + "/GPX/Imported/");
            boolean success = true;
            // Creates the import folder on first use; if mkdirs fails, nothing is downloaded.
            if (!file.exists()) {
                success = file.mkdirs();
            }
            if (success) {
                String path = context.getFilesDir() + "/GPX/Imported/" + fileName;

                // Rejects names such as "../x.gpx" whose canonical path falls outside the import
                // folder.
                if (isInsideFolder(file, new File(path))) {
                    // The URL download does not call OpenFile. The DownloadProgress built in
                    // getDownloadManager only closes Fetch when the download completes.
                    getDownloadManager(context,channelID).downloadRequest(uri.toString(), path,"gpxImport");
                }

            }

        }
    }

    /**
     * Stream counterpart of HandleURL, with the same gpx, folder and containment checks. It copies
     * synchronously on the calling thread.
     */
    private void HandleURI(Context context, String fileName,ContentResolver contentResolver, Uri uri)
    {

        String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        if(extension.trim().toLowerCase(Locale.UK).equals("gpx")) {

            File file = new File(context.getFilesDir() + "/GPX/Imported/");
            boolean success = true;
            if (!file.exists()) {
                success = file.mkdirs();
            }
            if (success) {
                String path = context.getFilesDir() + "/GPX/Imported/" + fileName;
                if (isInsideFolder(file, new File(path))) {
                    HandleStream(contentResolver,uri,path);
                }
            }

        }

    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. An IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            // The trailing separator stops a sibling such as Imported2/x.gpx from matching the
            // Imported/ prefix.
            String folderPath = folder.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            Log.v("DMD2", e.toString());
            return false;
        }
    }

    /**
     * Returns null when the query gives no cursor, the cursor has no rows, or it lacks a
     * DISPLAY_NAME column, where getColumnIndex returns -1. The cursor is closed in every case
     * where one was returned.
     */
    private String getContentName(ContentResolver resolver, Uri uri){
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String name = null;
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if(hasRow && nameIndex>=0)
            {
                name = cursor.getString(nameIndex);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Any failure opening or reading the stream is logged and swallowed, so the caller gets no
     * signal that the import failed.
     */
    private void HandleStream(ContentResolver contentResolver, Uri uri, String filePath)
    {
        // Try-with-resources closes the input stream even when the copy throws.
        try (InputStream inputStream = contentResolver.openInputStream(uri)) {
            InputStreamToFile(inputStream,filePath);
        } catch (Exception e) {
            Log.v("DMD2",e.toString());
        }
    }

    /**
     * Copies the whole stream into the file in 1024-byte chunks. It then calls OpenFile with the
     * path, and this is the only place that callback is invoked.
     */
    private void InputStreamToFile(InputStream is, String file) {
        int read;
        boolean written = false;

        try (OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];

            // read returns -1 only at end of stream; a positive count is written as is, so a short
            // final chunk is not padded.
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.close();
            written = true;

            final File newFile = new File(file);
            if(newFile.exists()) {
                fileOpen.OpenFile(file);
            }

        } catch (Exception e) {
            Log.e("DMD2", "InputStreamToFile exception: " + e.getMessage());
            // A failure before the copy finishes deletes the partial file. A failure thrown later,
            // inside OpenFile, leaves the complete file in place.
            if (!written) {
                new File(file).delete();
            }
        }
    }
    /**
     * The channelID from the first call becomes the Fetch namespace and stays fixed, because later
     * calls reuse the cached instance whatever channelID they pass.
     */
    private DownloadManager getDownloadManager(Context context,String channelID)
    {
        if(downloadManager==null) {
            DownloadProgress downloadProgress = new DownloadProgress() {
                @Override
                public void DownloadStatus(DownloadManager.DownloadState downloadState) {
                    switch (downloadState)
                    {
                        case completed:

                            // By the time a download completes, the field is already set, so this
                            // call returns the same cached manager rather than building a new one.
                            getDownloadManager(context,channelID).ReleaseFetch();

                            break;

                    }
                }

                @Override
                public void DownloadMessage(String downloadMessage) {

                }

                @Override
                public void DownloadProgressValue(int downloadValue) {

                }
            };

            // Stores download IDs, sizes and states in the app's default-named preferences file,
            // keyed by the download tag.
            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            downloadManager = new DownloadManager(context, preferences, channelID, downloadProgress);
        }
        return downloadManager;

    }
}
