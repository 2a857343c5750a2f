package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's download states (not served by a registry). */
public enum Status {
    QUEUED, DOWNLOADING, COMPLETED, FAILED, CANCELLED
}
