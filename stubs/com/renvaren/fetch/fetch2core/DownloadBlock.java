package com.renvaren.fetch.fetch2core;

/**
 * Stand-in for the Fetch download library's download-block type (not served by a registry). The stand-in
 * fetches each file in one piece, so it reports no blocks.
 */
public interface DownloadBlock {
}
