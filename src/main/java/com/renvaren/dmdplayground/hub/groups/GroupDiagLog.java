package com.renvaren.dmdplayground.hub.groups;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The group session's diagnostics: one line per event ("epochMs event key=value ..."), kept in
 * memory for crash reports (getRecentLines) and appended to group_diag.log in the app's files.
 */
public class GroupDiagLog {

    private static final int KEPT_LINES = 200;

    private final File file;
    private final ArrayDeque<String> recent = new ArrayDeque<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GroupDiagLog");
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    public GroupDiagLog(Context context) {
        file = new File(context.getFilesDir(), "group_diag.log");
    }

    /** keyValues alternate key, value. */
    public void logEvent(String event, Object... keyValues) {
        StringBuilder sb = new StringBuilder().append(System.currentTimeMillis()).append(' ').append(event);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            sb.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        String line = sb.toString();
        synchronized (recent) {
            recent.addLast(line);
            if (recent.size() > KEPT_LINES) recent.removeFirst();
        }
        if (writer.isShutdown()) return;
        writer.execute(() -> {
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(line);
                w.write('\n');
            } catch (IOException e) {
                Log.w("GroupDiagLog", "write failed: " + e.getMessage());
            }
        });
    }

    /** The last count lines, oldest first, one per line. */
    public String getRecentLines(int count) {
        synchronized (recent) {
            StringBuilder sb = new StringBuilder();
            int skip = Math.max(0, recent.size() - count);
            for (String line : recent) {
                if (skip-- > 0) continue;
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    public void shutdown() {
        writer.shutdown();
    }
}
