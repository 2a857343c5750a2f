package com.renvaren.fetch.fetch2;

/**
 * Stand-in for the Fetch download library's request (not served by a registry): a URL to save at a file path.
 * Its id is derived from the URL and the file, so the same pair always has the same id.
 */
public class Request {
    private final String url;
    private final String file;
    private Priority priority = Priority.NORMAL;
    private NetworkType networkType = NetworkType.ALL;
    private int autoRetryMaxAttempts;
    private String tag;

    public Request(String url, String file) {
        this.url = url;
        this.file = file;
    }

    public int getId() {
        return (url + "\n" + file).hashCode();
    }

    public String getUrl() { return url; }
    public String getFile() { return file; }
    public String getTag() { return tag; }
    public int getAutoRetryMaxAttempts() { return autoRetryMaxAttempts; }

    public void setPriority(Priority priority) { this.priority = priority; }
    public void setNetworkType(NetworkType networkType) { this.networkType = networkType; }
    public void setAutoRetryMaxAttempts(int attempts) { this.autoRetryMaxAttempts = attempts; }
    public void setTag(String tag) { this.tag = tag; }
}
