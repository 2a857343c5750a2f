// Stand-in for the camera maker's loader of its native media libraries (graphicpath.insmedia.InsMediaLibsLoader;
// outside code no registry serves, and the native media decoder is not rebuilt): the JNI classes call load() once
// in their static blocks; no native library ships here, so it loads none and their native methods stay unlinked.
package com.melsatra.graphicpath.insmedia;

public final class InsMediaLibsLoader {
    private InsMediaLibsLoader() {
    }

    public static void load() {
    }
}
