package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's download state (not served by a registry). */
public class Download {
    final Request request;
    volatile long downloaded;
    volatile long total = -1;
    volatile long bytesPerSecond;
    volatile Status status = Status.QUEUED;

    Download(Request request) {
        this.request = request;
    }

    public int getId() { return request.getId(); }
    public String getUrl() { return request.getUrl(); }
    public String getFile() { return request.getFile(); }
    public String getTag() { return request.getTag(); }
    public long getDownloaded() { return downloaded; }
    public long getTotal() { return total; }
    public long getDownloadedBytesPerSecond() { return bytesPerSecond; }
    public Status getStatus() { return status; }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (total <= 0) return total == 0 ? 100 : -1;
        return (int) (downloaded * 100 / total);
    }
}
