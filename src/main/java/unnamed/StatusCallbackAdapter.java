/*
 * Forwards each Status that arrives through the StatusCallback stub to the ResultCallback given at
 * construction, unchanged.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public class StatusCallbackAdapter extends StatusCallback.Stub {
    public final ResultCallback mResultCallback;

    public StatusCallbackAdapter(ResultCallback callback) {
        mResultCallback = callback;
    }

    @Override
    public void onResult(Status status) {
        mResultCallback.deliver(status);
    }
}
