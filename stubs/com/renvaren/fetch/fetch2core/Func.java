package com.renvaren.fetch.fetch2core;

/** Stand-in for the Fetch download library's callback type (the library is not served by a registry). */
public interface Func<T> {
    void call(T result);
}
