/*
 * Wraps a native SQLite connection handle, preparing statements and running SQL through the
 * bundled driver until the connection is closed.
 */
package unnamed;

import androidx.sqlite.driver.bundled.BundledSQLiteConnectionKt;

public final class BundledConnection implements SqlConnection {
    public final long handle;
    /**
     * Volatile so that a close on one thread is seen by later calls on other threads.
     */
    public volatile boolean closed;

    public BundledConnection(long handle) {
        this.handle = handle;
    }

    @Override
    public SqlStatement prepare(String npSql) {
        if (closed) SqliteErrors.throwError(21, "connection is closed");

        long stmtHandle = BundledSQLiteConnectionKt.c(handle, npSql);
        return new BundledStatement(handle, stmtHandle);
    }

    public final void executeSql(String tailSql, String funcName) {
        if (closed) SqliteErrors.throwError(21, "connection is closed");

        BundledSQLiteConnectionKt.b(handle, tailSql, funcName);
    }

    @Override
    public void close() {
        // A second close returns early, so the native close runs only once.
        if (closed)
            return;

        closed = true;
        BundledSQLiteConnectionKt.a(handle);
    }
}
