/*
 * Wraps an image file as a native-backed Source: the String constructors build a native object
 * through createNativeWrap and pass its pointer on to Source.
 */
package com.melsatra.graphicpath.render.source;

/**
 * 包装图片资源的 source。
 */
public class ImageAssetSource extends Source {

    private static native long createNativeWrap(String path, long handle);

    public ImageAssetSource(String path) {
        // When no handle is given, -0x80000000 is passed as the handle.
        this(createNativeWrap(path, -0x80000000));
    }

    public ImageAssetSource(long nativePtr) {
        super(nativePtr);
    }

    public ImageAssetSource(String file, long handle) {
        this(createNativeWrap(file, handle));
    }

    public native ImageAsset getAsset();

}
