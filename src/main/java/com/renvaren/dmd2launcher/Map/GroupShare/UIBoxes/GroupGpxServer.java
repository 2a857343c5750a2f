/*
 * Uploads, downloads and deletes one GPX file per group on a remote HTTPS endpoint, reporting each
 * outcome through GroupGpxServerInterface and saving the server's last-modified time in
 * SharedPreferences. An upload first replaces the local file with a Base64 copy made by
 * encodeFile, then posts it as multipart form data. Upload and delete treat a response message of
 * "GOT_IT" as acceptance, then check it with a second request that reads the file's Last-Modified
 * header. The volatile static flags are state shared with other threads. sendFile, getFile and
 * deleteFile block on network I/O.
 */
package com.renvaren.dmd2launcher.Map.GroupShare.UIBoxes;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64OutputStream;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

public class GroupGpxServer  {

    /**
     * Set to true after a confirmed upload or delete; nothing in this class sets it back to false.
     */
    public static volatile boolean REQUIRE_USER_UPDATE = false;
    /**
     * Set to true when getFile starts, and set back to false only on getFile's failure paths.
     */
    public static volatile boolean DOWNLOADING_GROUP_FILE = false;

    /**
     * Sends msgEntry as "<groupId>.gpx". On API 26 and above the caller's file is overwritten with
     * its Base64 form before sending.
     */
    public static void sendFile(GroupGpxServerInterface uploadInterfaceEntry,File msgEntry,String group_id_entry,SharedPreferences prefs){

        // The file is encoded into a sibling "_enc" file, the original is deleted, and the copy is
        // renamed to the original path so the stream below reads encoded data. If encodeFile
        // throws, the delete and rename are skipped and the unencoded file is sent.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                String file_path = msgEntry.getAbsolutePath();
                String file_path_enc = msgEntry.getAbsolutePath() + "_enc";
                encodeFile(file_path, file_path_enc);
                msgEntry.delete();
                File encodedFile = new File(msgEntry.getAbsolutePath() + "_enc");
                encodedFile.renameTo(msgEntry);
            } catch (Exception e) {

            }
        }

        HttpsURLConnection connection = null;
        // The input stream closes at the end of this block, and the finally clause disconnects
        // even after an IOException.
        try (FileInputStream fileInputStream = new FileInputStream(msgEntry)) {
            String urlServer = "https://api.tracksync.example/group_gpx/upload.php";
            int bytesRead;
            int maxBufferSize = 1024 * 1024;

            URL url = new URL(urlServer);
            connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary "*****" must match the "--*****" part delimiters and the closing
            // "--*****--" written below.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            // Version and target file name also go out as request headers, besides the form parts
            // below.
            connection.setRequestProperty("version", "1.83");
            connection.setRequestProperty("uploaded_file", group_id_entry+".gpx");

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes("--*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"version\"" + "\r\n");
            outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n");
            outputStream.writeBytes("" + "\r\n");
            outputStream.writeBytes("1.83" + "\r\n");
            outputStream.flush();

            outputStream.writeBytes("--*****" + "\r\n");
            // The uploaded file name comes from the group ID, not the local file name: group "abc"
            // is sent as "abc.gpx".
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + group_id_entry+".gpx" + "\"\r\n");
            outputStream.writeBytes("" + "\r\n");

            byte[] buffer = new byte[maxBufferSize];

            // Read file
            bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);

            // Copies the file in chunks of up to 1 MiB and stops when read returns -1 at end of
            // file.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer, 0, maxBufferSize);

            }
            outputStream.writeBytes("" + "\r\n");

            outputStream.writeBytes("--" + "*****" + "--" + "\r\n");

            // getResponseMessage completes the request and returns the status line's reason
            // phrase. That phrase, not the status code, is compared with "GOT_IT".
            if("GOT_IT".equals(connection.getResponseMessage())){
                // getLastModified on a fresh connection makes a second request and returns 0 when
                // the server sends no Last-Modified header. A nonzero value is taken as proof that
                // the file is stored.
                URL urlEntryInfo = new URL("https://api.tracksync.example/group_gpx/uploads/" +group_id_entry+".gpx");
                HttpsURLConnection entryInfoConnection = (HttpsURLConnection) urlEntryInfo.openConnection();
                long entryLastMod = entryInfoConnection.getLastModified();
                entryInfoConnection.disconnect();

                if(entryLastMod != 0) {
                    // Records this device as the owner of the group file and as holder of its
                    // latest copy, using the server timestamp for both dates.
                    prefs.edit().putString("webapi_last_group_file_owner_id", group_id_entry)
                            .putLong("webapi_last_group_file_owner_date", entryLastMod) //Time when was the entry
                            .putString("webapi_last_group_file_id", group_id_entry)
                            .putString("webapi_last_group_file_name", group_id_entry+".gpx")
                            .putLong("webapi_last_group_file_date", entryLastMod).apply(); //Time when was the entry

                    uploadInterfaceEntry.success();
                    REQUIRE_USER_UPDATE = true;
                }else{
                    uploadInterfaceEntry.failed();
                }
            }else{
                uploadInterfaceEntry.failed();
            }

            outputStream.flush();
            outputStream.close();
            connection.disconnect();

        } catch (IOException e) {
            // Also covers a malformed URL or an unreachable host, since both are IOExceptions.
            Log.v("DMD2Logger", "Crash Send Failed: " + e);
            uploadInterfaceEntry.failed();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Downloads the group's file into msgEntry's path. It updates only the latest-copy preference
     * keys, not the owner keys.
     */
    public static void getFile(GroupGpxServerInterface uploadInterfaceEntry,File msgEntry,String group_id_entry, SharedPreferences prefs){

        DOWNLOADING_GROUP_FILE = true;
        URL url = null;
        try {
            // If the group ID makes the URL malformed, url stays null and the failure branch below
            // runs.
            url = new URL("https://api.tracksync.example/group_gpx/uploads/" +group_id_entry+".gpx");
        }catch (Exception e){

        }

        HttpsURLConnection conn = null;
        if(url!=null){
            try {
                conn = (HttpsURLConnection) url.openConnection();
            } catch (Exception e) {
                Log.v("GroupGPX","exception: "+e.getMessage());
            }
        }

        if(conn==null){
            DOWNLOADING_GROUP_FILE = false;
            uploadInterfaceEntry.failed();
        }else {
            // The range starts at byte 0 and has no end, so it asks for the whole file.
            conn.setRequestProperty("Range", "bytes=0-");

            File output = new File(msgEntry.getPath());
            // The output stream below opens in append mode. Without this delete, new data would be
            // added after the old contents.
            if (output.exists()) {
                output.delete();
            }

            conn.setDoInput(true);
            conn.setDoOutput(false);
            // Each timeout is 20 seconds, so a stalled connect or read fails instead of hanging.
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            conn.setUseCaches(false);

            try (InputStream inputStream = conn.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(output.getPath(), true)) {
                int read;
                byte[] bytes = new byte[4096];
                while ((read = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, read);
                }

                // When the timestamp is 0, the preferences are left as they were, but success is
                // still reported because the file itself was saved.
                URL urlEntryInfo = new URL("https://api.tracksync.example/group_gpx/uploads/" + group_id_entry + ".gpx");
                HttpsURLConnection entryInfoConnection = (HttpsURLConnection) urlEntryInfo.openConnection();
                long entryLastMod = entryInfoConnection.getLastModified();
                entryInfoConnection.disconnect();
                if (entryLastMod != 0) {
                    prefs.edit().putString("webapi_last_group_file_id", group_id_entry)
                            .putString("webapi_last_group_file_name", group_id_entry + ".gpx")
                            .putLong("webapi_last_group_file_date", entryLastMod).apply(); //Time when was the entry
                }
                uploadInterfaceEntry.success();
            } catch (Exception ex) {
                DOWNLOADING_GROUP_FILE = false;
                uploadInterfaceEntry.failed();
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Posts the same multipart form as sendFile to the delete endpoint, with no file content.
     * Success needs the server to reply "GOT_IT" and the file to have stopped returning a
     * Last-Modified date.
     */
    public static void deleteFile(GroupGpxServerInterface uploadInterfaceEntry,String group_id_entry, SharedPreferences prefs){
        try {
            String urlServer = "https://api.tracksync.example/group_gpx/delete.php";

            URL url = new URL(urlServer);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("ENCTYPE", "multipart/form-data");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            connection.setRequestProperty("version", "1.83");
            connection.setRequestProperty("uploaded_file", group_id_entry+".gpx");

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes("--*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"version\"" + "\r\n");
            outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + "\r\n");
            outputStream.writeBytes("" + "\r\n");
            outputStream.writeBytes("1.83" + "\r\n");
            outputStream.flush();

            outputStream.writeBytes("--*****" + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"" + group_id_entry+".gpx" + "\"\r\n");
            outputStream.writeBytes("" + "\r\n");

            // The uploaded_file part ends right after its header, so only its file name tells the
            // server which entry to delete.
            outputStream.writeBytes("--" + "*****" + "--" + "\r\n");

            String cMessage = connection.getResponseMessage();
            Log.v("GroupInfo","Delete Result: "+cMessage);
            if("GOT_IT".equals(cMessage)){

                URL urlEntryInfo = new URL("https://api.tracksync.example/group_gpx/uploads/" +group_id_entry+".gpx");
                Log.v("DMDDataUsage","Connection 1");
                HttpsURLConnection entryInfoConnection = (HttpsURLConnection) urlEntryInfo.openConnection();
                long entryLastMod = entryInfoConnection.getLastModified();
                entryInfoConnection.disconnect();

                // The opposite of the upload check: 0 means the server no longer reports the file,
                // which confirms the delete.
                if(entryLastMod == 0) {
                    // Clears the owner and latest-copy keys, using "" for IDs and names and -1 for
                    // dates. Each key is applied in its own edit.
                    prefs.edit().putString("webapi_last_group_file_owner_id", "").apply();
                    prefs.edit().putLong("webapi_last_group_file_owner_date", -1L).apply(); //Time when was the entry
                    prefs.edit().putString("webapi_last_group_file_id", "").apply();
                    prefs.edit().putString("webapi_last_group_file_name", "").apply();
                    prefs.edit().putLong("webapi_last_group_file_date", -1L).apply(); //Time when was the entry

                    uploadInterfaceEntry.success();
                    REQUIRE_USER_UPDATE = true;
                }else{
                    uploadInterfaceEntry.failed();
                }
            }else{
                uploadInterfaceEntry.failed();
            }

            outputStream.flush();
            outputStream.close();
            connection.disconnect();

        } catch (IOException e) {
            Log.v("DMD2Logger", "Crash Send Failed: " + e);
            uploadInterfaceEntry.failed();
        }
    }

    /**
     * Writes a standard Base64 encoding of the source file to base64FileName, overwriting it. Both
     * branches give one unbroken line with padding: 10 input bytes become ceil(10/3)*4 = 16
     * characters.
     */
    public static void encodeFile(String sourceFileName, String base64FileName) throws IOException {
        if (Build.VERSION.SDK_INT >= 26) {
            Path p = Paths.get(sourceFileName);
            Path p2 = Paths.get(base64FileName);
            // Closing the wrapping stream writes the final partial group and padding, and closes
            // the file stream under it.
            try (OutputStream os = Base64.getEncoder().wrap(Files.newOutputStream(p2))) {
                Files.copy(p, os);
            }
        } else {
            try (FileInputStream fileInputStream = new FileInputStream(sourceFileName)) {
                try (FileOutputStream outputStream = new FileOutputStream(base64FileName)) {
                    try (Base64OutputStream encodedOutputStream = new Base64OutputStream(outputStream, android.util.Base64.NO_WRAP)) {
                        int read;

                        byte[] bytes = new byte[8192];
                        while ((read = fileInputStream.read(bytes)) != -1) {
                            encodedOutputStream.write(bytes, 0, read);
                        }

                        // The last partial group and its padding are written when the enclosing
                        // try closes this stream.
                        encodedOutputStream.flush();
                    }
                }
            }
        }
    }
}
