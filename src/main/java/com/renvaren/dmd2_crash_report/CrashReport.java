/*
 * Turns an uncaught exception into a plain-text report on disk, and later uploads stored reports.
 * Once installed via initialize, uncaughtException builds a header of device, memory, version and
 * install facts and adds the stack trace and the current active_session_log.txt. It writes the
 * report into the app's external "logs" directory, renames the active log to
 * crash_session_log.txt, and then passes the throwable on to the handler that was the default when
 * the instance was built. checkPendingReports runs on its own thread and POSTs each other file in
 * that directory as multipart form data, deleting the ones the server acknowledges so the rest
 * wait for the next call.
 */
package com.renvaren.dmd2_crash_report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renvaren.dmd2_utils.Conversions;
import com.renvaren.dmd2_utils.Information;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Random;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;

public class CrashReport implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    /**
     * Captured at construction, so the chain ends at whichever handler was default at that moment;
     * uncaughtException forwards to it as its final step.
     */
    private final Thread.UncaughtExceptionHandler mDefaultUEH;
    private final String appVersion;
    /**
     * Sets the "PlayStore Install" line and, together with isDMD2Device, decides whether the build
     * serial is added; the serial is written only when this is false.
     */
    private final boolean playStoreInstall;

    public CrashReport(Context context, String appVersion, boolean playStoreInstall){
        this.mContext = context;
        this.appVersion = appVersion;
        this.playStoreInstall = playStoreInstall;
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // The stack trace is printed into this in-memory buffer so it can be spliced between the
        // separator lines of the report.
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);

        final Runtime runtime = Runtime.getRuntime();
        final long maxMemory = runtime.maxMemory();
        // Percentage of the heap ceiling not in use: used = total − free, then (max −
        // used)·100/max with integer truncation. Example: max 512 MB, total 200 MB, free 50 MB
        // gives used 150 MB and 362·100/512 = 70.
        final int memFree =  (int) (((maxMemory - (runtime.totalMemory() - runtime.freeMemory())) * 100) / maxMemory);
        String errorReport =   "Device Info: " + android.os.Build.BRAND + " " +  android.os.Build.MODEL + "\n";
               errorReport +=  "Memory Free: " + memFree  + "% of " +          Conversions.bytes2String(maxMemory) + "\n";
               errorReport +=  "App Version: " + appVersion + "\n";
               errorReport +=  "PlayStore Install: " + playStoreInstall + "\n";
        if (isDMD2Device(mContext)){
            if (!playStoreInstall){
                errorReport +=  "Serial Number: " + android.os.Build.getSerial() + "\n" ;
            }
        }
               errorReport +=  "Android SDK Version: "+ android.os.Build.VERSION.SDK_INT+"\n\n" ;
               errorReport +=  "==============================\n\n";
               errorReport +=   result.toString() + "\n\n";
               errorReport +=  "==============================\n\n";
               errorReport +=  "Session Log: \n";


        // Stays as this placeholder if the active log is missing or reading it throws IOException,
        // so a report is still produced.
        String fileData = "No session log!\n";
        try {
            File f = new File (mContext.getExternalFilesDir("logs"), "active_session_log.txt");
            if (f.exists()) {
                fileData = streamFile_Buffer(f);
            }
        } catch (IOException ignored) {
        }

        errorReport +=fileData;
        printWriter.close();

        Random r = new Random();
        // nextInt(899) yields 0..898, so the suffix runs from 100 to 998 and keeps two reports
        // with the same timestamp from sharing a name.
        int msgID = r.nextInt(999 - 100) + 100;

        // The name is the device model with spaces removed, "_log_", a timestamp and the random
        // suffix; it contains neither session-log marker, so checkPendingReports treats it as a
        // pending upload.
        Utils.create(errorReport, new File(mContext.getExternalFilesDir("logs"), android.os.Build.MODEL.replace(" ","")+"_log_"+ Utils.getTimeStamp()+"_"+msgID));

        //Move the active log aside as the crash session log
        File file = new File(mContext.getExternalFilesDir("logs"), "active_session_log.txt");
        File file_crash = new File(mContext.getExternalFilesDir("logs"), "crash_session_log.txt");
        // A crash log left from an earlier crash is removed first so the rename below has a free
        // target; only the most recent crash session is kept.
        if (file_crash.exists()){
            file_crash.delete();
        }

        if (file.exists()){
            try {
                // Moving the log aside frees the name active_session_log.txt for the next session;
                // renameTo signals failure through its boolean result rather than an exception.
                file.renameTo(new File(mContext.getExternalFilesDir("logs"), "crash_session_log.txt"));
            }catch (Exception ignored){
            }
        }
        // Delegating last lets the previous default handler see the same thread and throwable
        // after the report and log files are in place.
        mDefaultUEH.uncaughtException(t, e);
    }

    public static String streamFile_Buffer(File file) throws IOException {
        // Joins the lines with the platform separator, so the result has no trailing line break
        // even when the file ended with one.
        return new BufferedReader(new FileReader(file)).lines().collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Installs a fresh instance with the same settings; that instance snapshots the default
     * handler current at this call and forwards to it.
     */
    public void initialize() {
        CrashReport handler = new CrashReport(mContext, appVersion, playStoreInstall);
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }


    //Upload logs -------------------------------------------------------------------
    public static void checkPendingReports(Context mContext){
        // The scan and uploads run on a new background thread, so this method returns before any
        // upload finishes.
        new Thread(() -> {

            File file = mContext.getExternalFilesDir("logs");
            if (file != null) {
                if (file.exists()) {
                    File[] files = file.listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory;
                    // nothing is uploaded then.
                    if (files == null) {
                        return;
                    }
                    for (File singleFile : files) {
                        // The substring test on the full path excludes the live log and the saved
                        // crash session log; every other file, including SessionLogger's
                        // unex_error_session reports, counts as a pending report.
                        if (!singleFile.getAbsolutePath().contains("active_session_log") && !singleFile.getAbsolutePath().contains("crash_session_log")) {
                            FileInputStream fileInputStream = null;
                            DataOutputStream outputStream = null;
                            HttpsURLConnection conn = null;
                            try {
                                fileInputStream = new FileInputStream(singleFile);

                                URL url = new URL("https://www.crash-reports.example/CrashReport/reportcrash.php");

                                conn = (HttpsURLConnection) url.openConnection();
                                // Allow Inputs & Outputs
                                conn.setDoInput(true);
                                conn.setDoOutput(true);
                                conn.setUseCaches(false);
                                // Enable POST method
                                conn.setRequestMethod("POST");

                                conn.setRequestProperty("Connection", "Keep-Alive");
                                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                                String boundary =  "*****";
                                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                                conn.setRequestProperty("uploaded_file", singleFile.getName());

                                outputStream = new DataOutputStream(conn.getOutputStream());
                                outputStream.writeBytes("--" + boundary + "\r\n");
                                outputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\""
                                        + ";filename=\"" + singleFile.getName() + "\"\r\n");
                                outputStream.writeBytes("\r\n");
                                // The file is copied in chunks of at most 1 MiB (1024·1024 bytes);
                                // available() sizes both the buffer and each read, and the loop
                                // ends once read returns 0 or -1.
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


                                // getResponseMessage completes the request and returns the reason
                                // phrase of the status line; only the exact phrase "GOT_IT"
                                // deletes the local file, and any other reply leaves it for a
                                // later attempt.
                                String msgResponse = conn.getResponseMessage();
                                if ("GOT_IT".equals(msgResponse)){
                                    singleFile.delete();
                                }
                                // close the streams
                                fileInputStream.close();
                                outputStream.flush();
                                outputStream.close();
                            } catch (IOException e) {
                                // A failed upload is only logged; the loop moves on and the file
                                // stays on disk.
                                Log.v("DMD2Logger","Crash Send Failed: " + e);
                            } finally {
                                closeQuietly(fileInputStream);
                                closeQuietly(outputStream);
                                if (conn != null) {
                                    conn.disconnect();
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * True only when the package com.renvaren.dmd2launcher is installed as a system app and
     * Information.getDeviceName() matches one of five fixed model names.
     */
    public static boolean isDMD2Device(Context mContext){

        PackageManager pm = mContext.getPackageManager();
        boolean isDMD2Device = false;

        try {
            // getApplicationInfo throws when the package is absent; the catch leaves the flag
            // false, so such devices take the "not system" branch.
            isDMD2Device = isPrivilegedApp( pm.getApplicationInfo("com.renvaren.dmd2launcher", 0));
        } catch (Exception ignored) {
            Log.v("DMD2", "exception ", ignored);
        }

        if (isDMD2Device){
            return Information.getDeviceName().equals("DMD2-MDT865") || Information.getDeviceName().equals("DMD-T665") || Information.getDeviceName().equals("DMD-T865") || Information.getDeviceName().equals("T865")|| Information.getDeviceName().equals("T665");
        }else{
            Log.v("DMD2", "App is not system");
            return false;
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

    public static boolean isPrivilegedApp(ApplicationInfo mApplicationInfo) {
        try {
            // Tests the FLAG_SYSTEM bit of the flags field; a null argument throws inside the try
            // and yields false.
            return (mApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception ignored) {
            Log.v("DMD2", "exception", ignored);
        }
        return false;

    }

}
