package com.renvaren.fetch.fetch2;

/** Stand-in for the Fetch download library's request priority (not served by a registry). */
public enum Priority {
    LOW, NORMAL, HIGH
}
