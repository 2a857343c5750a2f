/*
 * Background worker that takes cache jobs from a queue, renders each tile not yet stored, puts it
 * in the store and signals a redraw. doWork skips jobs the store already contains. The finally
 * block marks each taken job finished, whether the tile was skipped, stored or failed with an
 * IOException, which is only logged. A render result is dropped if it is null or if the thread was
 * interrupted while rendering.
 */
package unnamed;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheWriterThread extends WorkerThread {
    public static final Logger logger = Logger.getLogger(CacheWriterThread.class.getName());
    public final TileCache store;
    public final RenderConfig config;
    public final TileEncoder encoder;
    public final RedrawNotifier notifier;
    public JobQueue queue;

    public CacheWriterThread(TileCache store, JobQueue queue, RedrawNotifier notifier, TileEncoder encoder, RenderConfig config) {
        this.store = store;
        this.queue = queue;
        this.notifier = notifier;
        this.encoder = encoder;
        this.config = config;
    }

    @Override
    public WorkerThread.ThreadPriority getThreadPriority() {
        return WorkerThread.ThreadPriority.BELOW_NORMAL;
    }

    @Override
    public boolean hasWork() {
        // Always true, so any waiting for work has to happen inside queue.next.
        return true;
    }

    @Override
    public void doWork() throws InterruptedException {
        CacheJob entry = (CacheJob) queue.next();
        try {
            if (!store.contains(entry)) {
                this.processEntry(entry);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.toString(), e);
        } finally {
            // Runs in finally so the queue hears the job is done on success, skip or failure
            // alike.
            queue.finish(entry);
        }
    }

    public final void processEntry(CacheJob entry) throws IOException {
        RenderedTile output = new TileRenderTask(entry, encoder).render();
        if (!isInterrupted()) {
            if (output != null) {
                // Both arguments are given the same current config value.
                output.configure(this.config.getCurrentValue(), this.config.getCurrentValue());
                store.put(entry, output);
                notifier.notifyChanged();
            }
        }
    }
}
