/*
 * Callback that receives the exception an operation reports.
 */
package unnamed;

public interface ErrorCallback {
    public void onError(Exception exception);
}
