// Stand-in for the camera maker's loader of its native render libraries (graphicpath.render.RenderLibsLoader;
// outside code no registry serves, and the native renderer is not rebuilt): the JNI classes call load() once in
// their static blocks; no native library ships here, so it loads none and their native methods stay unlinked.
package com.melsatra.graphicpath.render;

public final class RenderLibsLoader {
    private RenderLibsLoader() {
    }

    public static void load() {
    }
}
