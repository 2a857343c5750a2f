/*
 * Holds the settings for one background-music clip: its source, the source length, a trimmed
 * source window, where the clip sits on the output timeline, and its volume and fade lengths in
 * milliseconds. All fields are public and mutable, so callers may adjust them after construction.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

public class BgmClipBuildConfig {
    public String url;
    public double totalSrcDurationMs;
    public double positionInMediaTimeMs;
    public double startSrcTimeMs;
    public double endSrcTimeMs;

    /**
     * Neither constructor sets these three fields, so every instance starts at volume 1 with 1000
     * ms fades in and out.
     */
    public double volume = 1;
    public double afadeInDurationMs = 1000.0;
    public double afadeOutDurationMs = 1000.0;

    public BgmClipBuildConfig(String url,
                              double totalSrcDurationMs) {
        this.url = url;
        this.totalSrcDurationMs = totalSrcDurationMs;
        // The short form starts at position -1, and both source bounds are 0 rather than the full
        // length. The five-argument form takes all three values from the caller.
        this.positionInMediaTimeMs = -1;
        startSrcTimeMs = 0.0;
        endSrcTimeMs = 0.0;
    }

    public BgmClipBuildConfig(String url,
                              double totalSrcDurationMs,
                              double startSrcTimeMs,
                              double endSrcTimeMs,
                              double positionInMediaTimeMs) {
        this.url = url;
        this.totalSrcDurationMs = totalSrcDurationMs;
        this.positionInMediaTimeMs = positionInMediaTimeMs;
        this.startSrcTimeMs = startSrcTimeMs;
        this.endSrcTimeMs = endSrcTimeMs;
    }
}
