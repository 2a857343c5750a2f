/*
 * Runs tasks on a fixed pool of daemon threads named VtmAsyncExecutor, one step below normal
 * priority. submit reports rejection as false instead of throwing. shutdownAndWait stops new work
 * and blocks until the submitted tasks finish.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    public final TaskCallback callback;

    public final ExecutorService executor;

    public TaskExecutor(int numberOfThreads, TaskCallback callback) {
        this.callback = callback;
        executor = Executors.newFixedThreadPool(numberOfThreads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, "VtmAsyncExecutor");
                // Daemon threads do not keep the JVM running on exit.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
    }

    public void shutdownAndWait() {
        executor.shutdown();
        try {
            // wait forever
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            MessageLogger.log("Couldn't shutdown loading thread");
        }
    }

    public boolean submit(Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException ex) {
            return false;
        }
        return true;
    }
}
