package com.cyvenor.basethread;

/**
 * Logging back end with one method per level, plus th for a message paired with a throwable.
 */
public interface InsLogImpl {

    void d(String str);

    void e(String str);

    void i(String str);

    void th(String str, Throwable th);

    void v(String str);

    void w(String str);
}
