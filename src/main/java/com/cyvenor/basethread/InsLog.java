/*
 * Forwards log calls at six levels to a swappable InsLogImpl, which starts as the Android-backed
 * default. Each call null-checks its arguments and then uses whatever implementation is set at
 * that moment.
 */
package com.cyvenor.basethread;

public final class InsLog {

    public static final InsLog INSTANCE = new InsLog();

    private static InsLogImpl logImpl = InsLogKt.getDefaultLogImpl();

    private InsLog() {
    }

    public final void d(String str) {
        str.getClass();
        logImpl.d(str);
    }

    public final void e(String str) {
        str.getClass();
        logImpl.e(str);
    }

    public final InsLogImpl getLogImpl() {
        return logImpl;
    }

    public final void i(String str) {
        str.getClass();
        logImpl.i(str);
    }

    /**
     * Null is refused, so later log calls never dispatch to a missing implementation.
     */
    public final void setLogImpl(InsLogImpl insLogImpl) {
        insLogImpl.getClass();
        logImpl = insLogImpl;
    }

    public final void th(String str, Throwable th) {
        str.getClass();
        th.getClass();
        logImpl.th(str, th);
    }

    public final void v(String str) {
        str.getClass();
        logImpl.v(str);
    }

    public final void w(String str) {
        str.getClass();
        logImpl.w(str);
    }
}
