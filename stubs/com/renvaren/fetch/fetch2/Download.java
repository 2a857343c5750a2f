package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's download state (not served by a registry). */
public class Download {
    private final Request request;
    volatile long downloaded;
    volatile long total = -1;

    Download(Request request) {
        this.request = request;
    }

    public int getId() { return request.getId(); }
    public String getUrl() { return request.getUrl(); }
    public String getFile() { return request.getFile(); }
    public String getTag() { return request.getTag(); }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        if (total <= 0) return total == 0 ? 100 : -1;
        return (int) (downloaded * 100 / total);
    }
}
