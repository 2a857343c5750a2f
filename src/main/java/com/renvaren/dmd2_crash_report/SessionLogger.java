/*
 * Writes timestamped lines to the app's active_session_log.txt and turns unexpected events into
 * report files that it tries to upload at once. A single-thread scheduled executor runs each write
 * and each report job in submission order, so the event line queued by reportUnexpectedEvent is
 * already in the log before the same executor copies that log into the report. The writer is
 * opened in the constructor and closed by a task queued in terminate; after terminate, further
 * calls are silently dropped. Reports not acknowledged by the server stay in the logs directory,
 * where CrashReport.checkPendingReports can send them later.
 */
package com.renvaren.dmd2_crash_report;

import android.content.Context;
import android.util.Log;

import com.renvaren.dmd2_utils.CheckInternetStatus;
import com.renvaren.dmd2_utils.Conversions;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

public class SessionLogger {
    final Context context;
    private final String appVersion;
    /**
     * Kept as a string; the serial number line is added only when it equals exactly "false".
     */
    private final String PlayStoreInstall;
    /**
     * Opened once per instance; FileWriter without an append flag truncates, so each new logger
     * starts the active log empty. Stays null if opening fails.
     */
    FileWriter writer;
    /**
     * Its single worker serializes every use of writer and of the log file made through this
     * class.
     */
    private ScheduledExecutorService scheduler;
    public SessionLogger(Context mContext, String appVersion, String playStoreInstall){
        this.context = mContext;
        this.appVersion = appVersion;
        this.PlayStoreInstall = playStoreInstall;
        try {
            writer = new FileWriter(new File(mContext.getExternalFilesDir("logs"), "active_session_log.txt"));
        }catch (IOException ignored) {
        }
        getExecutor();
    }
    private ScheduledExecutorService getExecutor() {
        // A new executor is made only when none exists or the old one is shut down; the public
        // methods check isShutdown first, so after terminate they never reach this replacement
        // path.
        if (scheduler == null|| scheduler.isTerminated() || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        return scheduler;
    }
    public void terminate(){
        if (scheduler != null){
            if (!scheduler.isShutdown() && writer != null) {
                // The close is queued rather than run directly so writes already submitted finish
                // first; shutdown still lets queued tasks run but refuses new ones.
                scheduler.execute(() -> closeQuietly(writer));
            }
            scheduler.shutdown();
        }
    }
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
    public void logToFile(String message) {
        if (scheduler != null) {
            if (!scheduler.isShutdown()) {
                getExecutor().execute(() -> {
                    try {
                        if (message != null) {
                            // Null, empty and single-space messages are skipped; each accepted
                            // line becomes "<timestamp>: message" plus a newline, flushed right
                            // away so the file is current if the process crashes.
                            if (!message.isEmpty() && !message.equals(" ")) {
                                writer.append(Utils.getTimeStamp()).append(": ").append(message).append("\n");
                                writer.flush();
                                Log.v("DMD2Logger",message);
                            }
                        }
                    } catch (IOException e) {
                        // Wrapped in an unchecked exception because the Runnable given to the
                        // executor cannot throw checked exceptions.
                        throw new RuntimeException(e);
                    }
                });
            }
        }
    }

    public void reportUnexpectedEvent(String event){
        // Logging the event first queues its line ahead of the report task below, so the copied
        // session log ends with this event.
        logToFile(event);
        if (scheduler != null){
            if (!scheduler.isShutdown()) {
                getExecutor().execute(() -> {
                    Random r = new Random();
                    // Suffix from 100 to 998 (nextInt(899) plus 100) that separates reports
                    // created within the same timestamp.
                    int msgID = r.nextInt(999 - 100) + 100;
                    File file = new File(context.getExternalFilesDir("logs"), "active_session_log.txt");
                    // The "unex_error_session_" prefix contains neither session-log marker, so
                    // CrashReport.checkPendingReports treats the file as a pending upload.
                    File file_report = new File(context.getExternalFilesDir("logs"), "unex_error_session_" + Utils.getTimeStamp()+"_"+msgID + ".txt");
                    final Runtime runtime = Runtime.getRuntime();
                    final long maxMemory = runtime.maxMemory();
                    // Same heap figure as CrashReport: (max − (total − free))·100/max, truncated;
                    // e.g. max 256 MB with 64 MB used gives 75.
                    final int memFree = (int) (((maxMemory - (runtime.totalMemory() - runtime.freeMemory())) * 100) / maxMemory);
                    String errorReport = "Device Info: " + android.os.Build.BRAND + " " + android.os.Build.MODEL + "\n";
                    errorReport += "Memory Free: " + memFree + "% of " + Conversions.bytes2String(maxMemory) + "\n";
                    errorReport += "App Version: " + appVersion + "\n";
                    errorReport += "PlayStore Install: " + PlayStoreInstall + "\n";
                    if (CrashReport.isDMD2Device(this.context)){
                        if (PlayStoreInstall.equals("false")){
                            errorReport +=  "Serial Number: " + android.os.Build.getSerial() + "\n" ;
                        }
                    }
                    errorReport += "Android SDK Version: " + android.os.Build.VERSION.SDK_INT + "\n\n";
                    errorReport += "==============================\n\n";
                    errorReport += "Unexpected Event: \n";
                    errorReport += event + "\n\n";
                    errorReport += "==============================\n\n";
                    errorReport += "Session Log: \n";
                    // Placeholder kept when the log file is absent or cannot be read.
                    String fileData = "No session log!\n";
                    try {
                        if (file.exists()) {
                            fileData = CrashReport.streamFile_Buffer(file);
                        }
                    } catch (IOException ignored) {
                    }
                    errorReport += fileData;

                    // The report is written before any upload attempt, so it persists when the
                    // device is offline or the upload fails.
                    Utils.create(errorReport, file_report);
                    // Without a connection no upload is tried here; the file waits for a later
                    // checkPendingReports call.
                    if (CheckInternetStatus.isConnected(this.context)) {
                        FileInputStream fileInputStream = null;
                        DataOutputStream outputStream = null;
                        HttpsURLConnection conn = null;
                        try {
                            fileInputStream = new FileInputStream(file_report);

                            URL url = new URL("https://www.crash-reports.example/CrashReport/unexpectedevent.php");

                            conn = (HttpsURLConnection) url.openConnection();
                            // Allow Inputs & Outputs
                            conn.setDoInput(true);
                            conn.setDoOutput(true);
                            conn.setUseCaches(false);
                            // Enable POST method
                            conn.setRequestMethod("POST");

                            conn.setRequestProperty("Connection", "Keep-Alive");
                            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                            String boundary = "*****";

                            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

                            conn.setRequestProperty("uploaded_file",
                                    file_report.getName()
                            );

                            outputStream = new DataOutputStream(conn.getOutputStream());

                            outputStream.writeBytes("--" + boundary + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\""
                                    + ";filename=\""
                                    + file_report.getName()
                                    + "\"\r\n"
                            );

                            outputStream.writeBytes("\r\n");


                            // Same chunked copy as in CrashReport: at most 1 MiB per read,
                            // stopping when read returns 0 or -1.
                            int bytesAvailable = Math.min(fileInputStream.available(), (1024 * 1024));

                            byte[] buffer = new byte[bytesAvailable];


                            int bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                            while (bytesRead > 0) {


                                outputStream.write(buffer, 0, bytesRead);

                                bytesAvailable = Math.min(fileInputStream.available(), (1024 * 1024));
                                bytesRead = fileInputStream.read(buffer, 0, bytesAvailable);
                            }

                            outputStream.writeBytes("\r\n");
                            outputStream.writeBytes("--" + boundary + "--" + "\r\n");


                            String msgResponse = conn.getResponseMessage();

                            // Only the reason phrase "GOT_IT" removes the local report; any other
                            // reply keeps it for a retry.
                            if ("GOT_IT".equals(msgResponse)) {
                                file_report.delete();
                            }
                            // close the streams
                            fileInputStream.close();
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            // Failures are only logged; the report file remains on disk.
                            Log.v("DMD2", "Crash Send Failed: " + e);
                        } finally {
                            closeQuietly(fileInputStream);
                            closeQuietly(outputStream);
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                });
            }
        }



    }
}
