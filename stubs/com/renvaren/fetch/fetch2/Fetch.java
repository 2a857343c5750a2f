package com.renvaren.fetch.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.fetch.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Stand-in for the Fetch download library's downloader (no registry serves that library): it downloads each
 * enqueued request with OkHttp into the request's file, as many at once as the configuration allows, retries a
 * failed transfer up to the request's retry count, and tells the listeners on the main thread.
 */
public class Fetch {
    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final OkHttpClient client = new OkHttpClient();
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Download> downloads = new ConcurrentHashMap<>();
    private final Set<Integer> cancelled = ConcurrentHashMap.newKeySet();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        this.executor = Executors.newFixedThreadPool(configuration.concurrentLimit);
    }

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    public Fetch enqueue(Request request, Func<Request> onAdded, Func<Error> onError) {
        Download download = new Download(request);
        cancelled.remove(request.getId());
        downloads.put(request.getId(), download);
        notifyListeners(l -> l.onAdded(download));
        notifyListeners(l -> l.onQueued(download, false));
        if (onAdded != null) mainHandler.post(() -> onAdded.call(request));
        executor.execute(() -> transfer(download, request));
        return this;
    }

    /** Stops the download; its partial file stays until delete. */
    public Fetch cancel(int id) {
        Download download = downloads.get(id);
        if (download != null && cancelled.add(id)) {
            download.status = Status.CANCELLED;
            notifyListeners(l -> l.onCancelled(download));
        }
        return this;
    }

    /** Forgets the download and deletes its file. */
    public Fetch delete(int id) {
        Download download = downloads.remove(id);
        if (download != null) {
            cancelled.add(id);
            new File(download.getFile()).delete();
            notifyListeners(l -> l.onDeleted(download));
        }
        return this;
    }

    /** Starts a cancelled or failed download again from the beginning. */
    public Fetch resume(int id) {
        Download download = downloads.get(id);
        if (download != null && download.status != Status.DOWNLOADING && download.status != Status.QUEUED) {
            cancelled.remove(id);
            download.status = Status.QUEUED;
            notifyListeners(l -> l.onResumed(download));
            executor.execute(() -> transfer(download, download.request));
        }
        return this;
    }

    /** Hands the download with this id, or null, to the callback on the main thread. */
    public Fetch getDownload(int id, Func<Download> callback) {
        Download download = downloads.get(id);
        mainHandler.post(() -> callback.call(download));
        return this;
    }

    public boolean isClosed() {
        return executor.isShutdown();
    }

    public void close() {
        executor.shutdownNow();
        listeners.clear();
    }

    private void transfer(Download download, Request request) {
        int id = request.getId();
        int retries = request.getAutoRetryMaxAttempts() > 0 ? request.getAutoRetryMaxAttempts() : configuration.autoRetryMaxAttempts;
        download.status = Status.DOWNLOADING;
        notifyListeners(l -> l.onStarted(download, Collections.emptyList(), 1));
        for (int attempt = 0; ; attempt++) {
            if (cancelled.contains(id)) return;
            try (Response response = client.newCall(new okhttp3.Request.Builder().url(request.getUrl()).build()).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    fail(download, Error.REQUEST_NOT_SUCCESSFUL, null);
                    return;
                }
                download.total = body.contentLength();
                download.downloaded = 0;
                File target = new File(request.getFile());
                File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                long started = System.currentTimeMillis();
                long lastReport = started;
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (cancelled.contains(id)) return;
                        out.write(buffer, 0, n);
                        download.downloaded += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            long perSecond = download.downloaded * 1000 / Math.max(1, now - started);
                            download.bytesPerSecond = perSecond;
                            long eta = download.total > 0 && perSecond > 0 ? (download.total - download.downloaded) * 1000 / perSecond : -1;
                            notifyListeners(l -> l.onProgress(download, eta, perSecond));
                        }
                    }
                }
                download.total = download.downloaded;
                download.status = Status.COMPLETED;
                notifyListeners(l -> l.onCompleted(download));
                return;
            } catch (IOException e) {
                if (attempt >= retries) {
                    fail(download, Error.UNKNOWN_IO_ERROR, e);
                    return;
                }
            } catch (IllegalArgumentException e) {
                fail(download, Error.REQUEST_NOT_SUCCESSFUL, e);
                return;
            }
        }
    }

    private void fail(Download download, Error error, Throwable throwable) {
        download.status = Status.FAILED;
        notifyListeners(l -> l.onError(download, error, throwable));
    }

    private void notifyListeners(Consumer<FetchListener> call) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) call.accept(listener);
        });
    }
}
