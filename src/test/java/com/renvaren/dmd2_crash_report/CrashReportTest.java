package com.renvaren.dmd2_crash_report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    @Test
    public void crashWritesReportWithSessionLogAndHandsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File logs = context.getExternalFilesDir("logs");
        logs.mkdirs();
        try (FileWriter w = new FileWriter(new File(logs, "active_session_log.txt"))) {
            w.write("opened map");
        }
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));

        new CrashReport(context, "3.00276", false).initialize();
        RuntimeException crash = new RuntimeException("boom in home");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        File report = null;
        for (File f : logs.listFiles()) {
            if (f.getName().contains("_log_")) report = f;
        }
        assertNotNull("a report file is written", report);
        String text = CrashReport.streamFile_Buffer(report);
        assertTrue(text.contains("App Version: 3.00276"));
        assertTrue(text.contains("boom in home"));
        assertTrue(text.contains("Session Log: \nopened map"));
        assertFalse(new File(logs, "active_session_log.txt").exists());
        assertTrue(new File(logs, "crash_session_log.txt").exists());
        assertEquals(1, handedOn.size());
        assertEquals(crash, handedOn.get(0));
    }
}
