/*
 * Imports a file handed to the app through an Intent, either by copying it from a content or file
 * URI or by queuing a download for an http or https URI. HandleFile picks a display name.
 * HandleURI or HandleURL then derive the type from its extension and choose a target path under
 * the app's external files directory. The copy path ends in the FileHandlerInterface callback with
 * that type and path. Only pdf, gpx, jpg, jpeg and png are imported; any other extension is
 * ignored. Downloads need DownloadsInstance to have been started and report completion through its
 * own listener.
 */
package com.renvaren.dmd2launcher.Global.Classes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Objects;

public class FileHandler {

    /**
     * Called after a copied file is written. If it is unset, the exception raised inside
     * InputStreamToFile is caught and logged.
     */
    private FileHandlerInterface  FileOpen;
    public void setListener(FileHandlerInterface _listener){
        FileOpen = _listener;
    }
    public FileHandler(){

    }

    public void HandleFile(Context context, Intent intent){
        // A null intent throws here. A null scheme or a null data URI makes the method do nothing.
        String scheme = Objects.requireNonNull(intent).getScheme();
        ContentResolver resolver = context.getContentResolver();
        if ( scheme != null ){
            Uri uri = intent.getData();
            if ( uri != null ){
                // compareTo == 0 is an exact, case-sensitive string match.
                if (scheme.compareTo( ContentResolver.SCHEME_CONTENT ) == 0) {
                    try {
                        // Prefers the provider's display name because the last segment of a
                        // content URI need not carry the file name or extension. If the name is
                        // null or the lookup throws, the last segment is used instead.
                        String  displayName = getContentName(resolver, uri);
                        if ( displayName != null ){
                            HandleURI(context, displayName, resolver, uri);
                        }else {
                            HandleURI(context, uri.getLastPathSegment(), resolver, uri);
                        }
                    } catch (Exception e) {
                        // The fallback has its own catch, so a second failure is only logged.
                        try {
                            HandleURI(context, uri.getLastPathSegment(), resolver, uri);
                        } catch (Exception ex) {
                            Log.v("DMD2","File Handle Exception: "+ ex.toString());
                        }
                    }
                }else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0){
                    HandleURI(context, uri.getLastPathSegment(), resolver, uri);
                }else if (scheme.compareTo("http") == 0 || scheme.compareTo("https") == 0){
                    // Remote files are not copied here. They are queued on DownloadsInstance with
                    // a tag matching the type, so its completion listener can open them.
                    HandleURL(context, uri.getLastPathSegment(), uri);
                }
            }
        }
    }

    private void HandleURL(Context context, String displayName, Uri uri){
        // Keeps only the final name component, so slashes in the name add no folders to the target
        // path.
        displayName = new File(displayName).getName();
        // The type is the text after the last dot, trimmed and lowercased: "Route.GPX" gives
        // "gpx". A name with no dot gives index -1, so the whole name becomes the type and matches
        // no case.
        int index = displayName.lastIndexOf(".");
        String type = displayName.substring(index+1).trim().toLowerCase(Locale.UK);
        String path;
        switch (type) {
            case "pdf": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/Roadbooks/Imported/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {
                    path = context.getExternalFilesDir(null) + "/Roadbooks/Imported/" + displayName;
                    DownloadsInstance.getInstance().DownloadURL(uri.toString(), path, "pdf");
                }
                break;
            }

            case "jpg":
            case "png":
            case "jpeg": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/Others/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {
                    // Every image, whatever its extension, is saved as Others/logo.png, replacing
                    // the previous one, and is tagged png.
                    path = context.getExternalFilesDir(null) + "/Others/logo.png";
                    DownloadsInstance.getInstance().DownloadURL(uri.toString(), path, "png");
                }
                break;
            }

            case "gpx": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/GPX/Imported/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {
                    String gpxpath = context.getExternalFilesDir(null)+"/GPX/Imported/"+displayName;

                    // When the IMPORTING-GPX preference is true, GPX files go to the
                    // IMPORTING-GPX-PATH folder instead. That folder is not created here; only the
                    // default folder above is.
                    boolean forcedir = PreferencesInstance.getInstance().getPreferences(context).getBoolean("IMPORTING-GPX", false);

                    if (forcedir){
                        String custompath = PreferencesInstance.getInstance().getPreferences(context).getString("IMPORTING-GPX-PATH", context.getExternalFilesDir(null) + "/GPX/Imported/");
                        gpxpath = custompath+"/"+displayName;
                    }
                    DownloadsInstance.getInstance().DownloadURL(uri.toString(), gpxpath, "gpx");
                }
                break;
            }
        }
    }
    /**
     * Uses the same type and path rules as HandleURL, but copies the content immediately through
     * HandleStream.
     */
    private void HandleURI(Context context, String displayName, ContentResolver resolver, Uri uri){
        displayName = new File(displayName).getName();
        int index = displayName.lastIndexOf(".");
        String type = displayName.substring(index+1).trim().toLowerCase(Locale.UK);
        String path;
        switch (type) {
            case "pdf": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/Roadbooks/Imported/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {
                    path = context.getExternalFilesDir(null) + "/Roadbooks/Imported/" + displayName;
                    HandleStream(resolver, uri, path, "pdf");
                }
                break;
            }

            case "jpg":
            case "png":
            case "jpeg": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/Others/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {
                    path = context.getExternalFilesDir(null) + "/Others/logo.png";
                    HandleStream(resolver, uri, path, "png");
                }
                break;
            }

            case "gpx": {
                File baseDirectory = new File(context.getExternalFilesDir(null) + "/GPX/Imported/");
                if (baseDirectory.exists() || baseDirectory.mkdirs()) {

                    path = context.getExternalFilesDir(null)+"/GPX/Imported/"+displayName;

                    boolean forcedir = PreferencesInstance.getInstance().getPreferences(context).getBoolean("IMPORTING-GPX", false);

                    if (forcedir){
                        String custompath = PreferencesInstance.getInstance().getPreferences(context).getString("IMPORTING-GPX-PATH", context.getExternalFilesDir(null) + "/GPX/Imported/");
                        path = custompath+"/"+displayName;
                    }

                    HandleStream(resolver, uri, path, "gpx");
                }
                break;
            }
        }
    }
    private String getContentName(@NonNull ContentResolver resolver, @NonNull Uri uri) {
        String name = null;
        // Queries the URI's row. On an empty cursor moveToFirst leaves no current row, so
        // getString throws and HandleFile falls back to the last path segment. A missing
        // DISPLAY_NAME column returns null.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if ( cursor != null ) {
            try {
                cursor.moveToFirst();
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    name =cursor.getString(nameIndex);
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    private void HandleStream( ContentResolver resolver, Uri uri, String path, String type ){
       File savedFile = new File(path);
       // Any existing file at the target is removed first, so the copy always replaces it.
       if ( savedFile.exists() ) {
           savedFile.delete();
       }
        // try-with-resources closes the provider stream even if the copy fails. A null stream from
        // openInputStream fails inside InputStreamToFile and is logged there.
        try (InputStream fileInputStream = resolver.openInputStream(uri)) {
            InputStreamToFile(fileInputStream, path, type);
        } catch (Exception e) {
           Log.v("DMD2", e.toString());
        }
    }
    private void InputStreamToFile(InputStream in, String file, String type){
        File savedFile = new File(file);
        if ( savedFile.exists() ) {
            savedFile.delete();
        }
        try (OutputStream out = new FileOutputStream(file)) {
          // Copies in 1024-byte chunks until read returns -1, writing only the b bytes actually
          // read each time.
          byte[] buf = new byte[1024];
          int b;
          while ((b=in.read(buf))!= -1) {
            out.write(buf, 0, b);
          }
          out.flush();
          out.close();
            File file2 = new File(file);
            // The callback fires only after the stream is flushed and closed and the file exists,
            // so the listener sees a complete file.
            if (file2.exists()) {
                FileOpen.OpenFile(type, file);
            }
        } catch (Exception e) {
          Log.e("DMD2", "InputStreamToFile exception: " + e.getMessage());
        }
    }

    /**
     * Receives the import type (pdf, png or gpx) and the path of the copied file.
     */
    public interface FileHandlerInterface{
        void OpenFile(String type, String path);
    }
}
