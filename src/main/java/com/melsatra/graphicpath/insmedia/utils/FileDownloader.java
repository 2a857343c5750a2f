/*
 * Downloads a URL into an output directory, and can also be given a cache directory, cache
 * category and network id. Each constructor creates the native downloader, wraps its handle, calls
 * setupCallback and then stores its arguments. start and interrupt drive the transfer, and native
 * progress and error reports come back through onNotify to the Notifier set with setNotifier.
 * Reports that arrive while no notifier is set are dropped, so the notifier should be set before
 * start.
 */
package com.melsatra.graphicpath.insmedia.utils;

import com.melsatra.graphicpath.insmedia.InsMediaLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

/**
 * 仅用作文件下载 file_name = FileDownloader.getOutputFileName();
 */
public class FileDownloader extends NativeObjectRef {

    static {
        InsMediaLibsLoader.load();
    }

    /**
     * Is null until setNotifier is called, and onNotify skips delivery while it is null.
     */
    private Notifier mNotifier;

    private String mUrl;
    private String mOutputDir;
    private String mCacheDir;
    private int mCacheCategory;
    private long mNetworkId;

    /**
     * Codes 10 to 12 report progress and the end state, while codes from 100 up report failures.
     */
    public class NotifyType {
        public static final int None = 0;
        public static final int ProgressUpdate = 10;
        public static final int Interrupted = 11;
        public static final int Completed = 12;

        /**
         * error message
         */
        public static final int ReadError = 100;
        public static final int WriteError = 101;
        public static final int UrlError = 102;
    }

    // -2147483648L: no specific network id
    public FileDownloader(String url, String output_dir) {
        // The id value equals Integer.MIN_VALUE widened to long, and the cache arguments get an
        // empty string and category 0.
        this(createNativeWrap(url, output_dir, "", 0, -2147483648L));
        // Runs after this(...) has created and registered the native object, so the callback has a
        // native object to attach to.
        setupCallback();
        mUrl = url;
        mOutputDir = output_dir;
    }

    public FileDownloader(String url, String output_dir, String cache_dir, int cache_category) {
        this(createNativeWrap(url, output_dir, cache_dir, cache_category, -2147483648L));
        setupCallback();
        mUrl = url;
        mOutputDir = output_dir;
        mCacheDir = cache_dir;
        mCacheCategory = cache_category;
    }

    public FileDownloader(String url, String output_dir, String cache_dir, int cache_category, long network_id) {
        this(createNativeWrap(url, output_dir, cache_dir, cache_category, network_id));
        setupCallback();
        mUrl = url;
        mOutputDir = output_dir;
        mCacheDir = cache_dir;
        mCacheCategory = cache_category;
        mNetworkId = network_id;
    }

    private static native long createNativeWrap(String url, String output_dir, String cache_dir, int cache_category, long network_id);

    private FileDownloader(long nativePtr) {
        super(nativePtr, "FileDownloader");
    }

    public native void start();
    public native void interrupt();
    private native void setupCallback();
    /**
     * Has no Java caller here. The field is copied to a local so that a setNotifier(null) between
     * the null check and the call cannot cause a NullPointerException.
     */
    private void onNotify(int notifyType, int taskId, long value) {
        Notifier notifier = mNotifier;
        if (notifier != null) {
            notifier.onNotify(this, notifyType, taskId, value);
        }
    }

    public void setNotifier(Notifier notifier) {
        mNotifier = notifier;
    }

    public native String getOutputFileName();

    public static interface Notifier {
        public abstract void onNotify(FileDownloader downloader, int notifyType, int taskId, long value);
    }
}
