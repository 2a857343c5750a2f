package com.cyvenor.basethread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InsThreadManagerTest {

    @Before
    public void init() {
        InsThreadManager.INSTANCE.init(InsLogKt.getDefaultLogImpl(), InsDependencyInjectKt.getDefaultDependencyInjectImpl());
    }

    @Test
    public void taskRunsOnThePoolWithItsCallbacksInOrder() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(1);
        InsThreadListener listener = new InsThreadListener() {
            public void onAdded() { events.add("added"); }
            public void onPreRun() { events.add("pre"); }
            public void onPostRun() { events.add("post"); done.countDown(); }
        };
        InsTask task = InsThreadManager.INSTANCE.execute(
                () -> events.add("run on " + Thread.currentThread().getName()),
                InsThreadPoolType.IoIntensive.INSTANCE, "test", listener);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        Thread.sleep(50);
        assertTrue(events.remove("added"));
        assertEquals("[pre, run on Ins_IO1, post]", events.toString());
        assertTrue(task.isDone());
        assertTrue(!task.cancel());
    }

    @Test
    public void rejectedTaskRunsOnTheRejectHandlerThread() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch rejectedRan = new CountDownLatch(1);
        String[] where = new String[1];
        try (InsThreadPoolExecutor pool = new InsThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(1), new PriorityThreadFactory("Test", 5))) {
            pool.execute(() -> { try { release.await(); } catch (InterruptedException ignored) { } });
            pool.execute(() -> { });
            pool.execute(() -> { where[0] = Thread.currentThread().getName(); rejectedRan.countDown(); });
            assertTrue(rejectedRan.await(5, TimeUnit.SECONDS));
            release.countDown();
        }
        assertEquals("InsHT_REJECT", where[0]);
    }

    @Test
    public void handlerThreadIsSharedUntilReleasedAndOnlyWhitelisted() {
        HandlerThread first = InsThreadManager.INSTANCE.getInsHandlerThread("REJECT", InsHandlerThreadPriority.MAX_PRIORITY);
        first.start();
        first.start();
        assertSame(first, InsThreadManager.INSTANCE.getInsHandlerThread("REJECT", InsHandlerThreadPriority.MIN_PRIORITY));
        try {
            first.quit();
            fail("quit outside release");
        } catch (Exception expected) {
            assertTrue(first.isAlive());
        }
        InsThreadManager.INSTANCE.releaseInsHandlerThread("REJECT");
        assertNotSame(first, InsThreadManager.INSTANCE.getInsHandlerThread("REJECT", InsHandlerThreadPriority.NORM_PRIORITY));
        try {
            InsThreadManager.INSTANCE.getInsHandlerThread("CAMERA", InsHandlerThreadPriority.NORM_PRIORITY);
            fail("not whitelisted");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("whitelist"));
        }
    }
}
