package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's network type of a request (not served by a registry). */
public enum NetworkType {
    ALL, WIFI_ONLY
}
