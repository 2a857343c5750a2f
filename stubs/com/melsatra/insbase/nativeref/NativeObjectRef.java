// Stand-in for the camera maker's JNI base com.melsatra.insbase.nativeref.NativeObjectRef (outside code no registry
// serves; its native media library is not rebuilt): holds the native pointer and the class name its subclasses
// (MediaFrame, AudioWaveform, FileDownloader, EmPlaylist, ...) hand to super(nativeRef, className).
package com.melsatra.insbase.nativeref;

public class NativeObjectRef {
    private final long nativeRef;
    private final String className;

    public NativeObjectRef(long nativeRef, String className) {
        this.nativeRef = nativeRef;
        this.className = className;
    }
}
