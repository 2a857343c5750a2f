// Stand-in for the camera maker's media log helper com.melsatra.insbase.arlog.Log (outside code no registry serves):
// forwards to android.util.Log; only the member its callers use (AssetInfo, EmPlaylist).
package com.melsatra.insbase.arlog;

public final class Log {
    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
