package com.renvaren.dmdplayground.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Diagnostics — freeze reports with breadcrumbs and state, and native tombstones. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aFreezeReportCarriesTheBreadcrumbsKeysAndRegisteredState() throws Exception {
        CrashReporter.init(context);
        CrashReporter.addBreadcrumb("hubauth", "refresh failed http=401");
        CrashReporter.setKey("phase", "onCreate:begin");
        CrashReporter.StateSnapshotter s = state -> state.put("group_members", 3);
        CrashReporter.addStateSnapshotter(s);
        try {
            CrashReporter.writeFreezeReport(6_000L, "main stack", "all stacks", false);
        } finally {
            CrashReporter.removeStateSnapshotter(s);
        }
        File[] files = CrashReporter.getReportsDir().listFiles((d, n) -> n.startsWith("freeze_"));
        assertNotNull(files);
        assertEquals(1, files.length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(6000L, report.getJSONObject("context").getLong("freeze_ms"));
        assertEquals("onCreate:begin", report.getJSONObject("keys").getString("phase"));
        assertTrue(report.getString("breadcrumbs").contains("[hubauth] refresh failed http=401"));
        assertEquals(3, report.getJSONObject("state").getInt("group_members"));
    }

    @Test
    public void textTombstoneGivesSignalAbortMessageAndFrames() {
        String text = "pid: 123, tid: 124, name: RenderThread  >>> com.renvaren.dmd2launcher <<<\n"
                + "uid: 10123\n"
                + "signal 6 (SIGABRT), code -1 (SI_QUEUE), fault addr --------\n"
                + "Abort message: 'check failed: x'\n"
                + "backtrace:\n"
                + "      #00 pc 000000000004e7b8  /apex/com.android.runtime/lib64/bionic/libc.so (abort+164)\n";
        TombstoneParser.CrashInfo info = TombstoneParser.parse(text.getBytes(StandardCharsets.UTF_8));
        assertEquals("SIGABRT", info.signalName);
        assertEquals("check failed: x", info.abortMessage);
        assertEquals("NativeCrash SIGABRT", TombstoneParser.buildTitle(info));
    }

    @Test
    public void truncatedProtoTombstoneKeepsWhatWasReadBeforeTheBreak() {
        // field 14 (abort message, length-delimited) "boom!", then a field 14 claiming 16 bytes with 2 left
        byte[] data = {0x72, 5, 'b', 'o', 'o', 'm', '!', 0x72, 16, 'a', 'b'};
        TombstoneParser.CrashInfo info = TombstoneParser.parse(data);
        assertEquals("boom!", info.abortMessage);
    }
}
