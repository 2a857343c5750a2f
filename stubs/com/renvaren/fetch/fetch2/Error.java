package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's error codes (not served by a registry). */
public enum Error {
    NONE, REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR
}
