package com.renvaren.dmd2_crash_report;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File helpers of the crash report and the session log. */
class Utils {

    /** Time stamp used in report names and log lines. */
    static String getTimeStamp() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
    }

    /** Writes text to a new file, replacing any file of that name. */
    static void create(String text, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(text);
        } catch (IOException e) {
            android.util.Log.v("DMD2Logger", "Report write failed: " + e);
        }
    }
}
