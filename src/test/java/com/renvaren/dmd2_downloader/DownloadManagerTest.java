package com.renvaren.dmd2_downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.renvaren.dmd2_downloader.RoomDB.EntityFileDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<EntityFileDownload> stored(DownloadManager manager) {
        try {
            return manager.getDatabase().databaseWriteExecutor.submit(() -> manager.getDatabase().daoFileDownload().getAllFiles()).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Offline, a queued file is kept in the database and its listener is told that it waits; an abort drops it. */
    @Test
    public void queuedDownloadWaitsOfflineAndAbortDropsIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);

        DownloadManager manager = new DownloadManager(context);
        List<String> texts = new ArrayList<>();
        manager.addDownloadManagerListener((dependent, filename, progress) -> texts.add(dependent + ":" + filename));

        // the queue loads on one of the database's four threads: let it finish before adding, so the late
        // load can't replace the queue the add has stored
        await(() -> manager.dbLoaded);
        String path = new File(context.getFilesDir(), "italy.map").getPath();
        manager.addDownloadToQueue("italy", "https://maps.example/italy.map", path, "map", 1000L);
        await(() -> manager.getDownloadQueue().size() == 1);
        await(() -> texts.contains("italy:" + context.getString(R.string.download_manager_active_download_no_net_waiting)));
        assertTrue(texts.contains("italy:" + context.getString(R.string.download_manager_active_download_in_queue)));

        // the same URL again is not stored twice
        manager.addDownloadToQueue("italy", "https://maps.example/italy.map", path, "map", 1000L);
        // the second add's check runs on another database thread: let it end before the abort, or it stores the row again
        ThreadPoolExecutor writer = (ThreadPoolExecutor) manager.getDatabase().databaseWriteExecutor;
        await(() -> writer.getActiveCount() == 0 && writer.getQueue().isEmpty());
        assertEquals(1, manager.getDownloadQueue().size());
        EntityFileDownload queued = manager.getDownloadQueue().get(0);
        assertEquals(path, queued.getPath());
        assertEquals("map", queued.getType());
        assertEquals(1, stored(manager).size());

        manager.abortDownload("italy", "https://maps.example/italy.map");
        await(() -> stored(manager).isEmpty());
        manager.onPause();
    }
}
