/*
 * Default log back end that writes every level to android.util.Log under the fixed tag
 * BaseThreadKit.
 */
package com.cyvenor.basethread;

import android.util.Log;

public final class InsLogKt {

    /**
     * A single shared instance whose only field is the constant tag, so pool and handler threads
     * all log through it.
     */
    private static final InsLogImpl defaultLogImpl = new InsLogImpl() {

        private final String TAG = "BaseThreadKit";

        public final String getTAG() {
            return this.TAG;
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void d(String str) {
            // The getClass calls throw NullPointerException on a null message before it reaches
            // Log.
            str.getClass();
            Log.d(this.TAG, str);
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void e(String str) {
            str.getClass();
            Log.e(this.TAG, str);
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void i(String str) {
            str.getClass();
            Log.i(this.TAG, str);
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void th(String str, Throwable th) {
            str.getClass();
            th.getClass();
            // th has no level of its own: it logs at error level, and Log.e appends the
            // throwable's stack trace.
            Log.e(this.TAG, str, th);
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void v(String str) {
            str.getClass();
            Log.v(this.TAG, str);
        }

        @Override // com.cyvenor.basethread.InsLogImpl
        public void w(String str) {
            str.getClass();
            Log.w(this.TAG, str);
        }
    };

    public static final InsLogImpl getDefaultLogImpl() {
        return defaultLogImpl;
    }
}
