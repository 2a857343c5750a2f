/*
 * Ties a native object reference to Java-side plane buffers, per-plane line sizes, dimensions and
 * a pixel format code. The getters return the stored arrays themselves, not copies. freeFrame is
 * implemented in native code.
 */
package com.melsatra.graphicpath.insmedia.common;

import com.melsatra.insbase.nativeref.NativeObjectRef;

import java.nio.ByteBuffer;

public class MediaFrame extends NativeObjectRef {
	private ByteBuffer[] planes;
	private int[] lineSizes;
	private int width;
	private int height;
	private int pixelFormat;

	public MediaFrame(long nativeRef) {
		// The default class name passed on to NativeObjectRef is "MediaFrame".
		this(nativeRef, "MediaFrame");
	}

	public MediaFrame(long nativeRef, String className) {
		super(nativeRef, className);
	}

	/**
	 * Only this constructor fills the plane and size fields; the others leave them null or 0.
	 */
	public MediaFrame(long nativeRef, ByteBuffer[] planes, int[] lineSizes, int width, int height, int pixelFormat) {
		this(nativeRef);
		this.planes = planes;
		this.lineSizes = lineSizes;
		this.width = width;
		this.height = height;
		this.pixelFormat = pixelFormat;
	}

	public ByteBuffer[] getPlanes() {
		return planes;
	}

	public int[] getLineSizes() {
		return lineSizes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixelFormat() {
		return pixelFormat;
	}

	/************************** JNI interfaces **************************/

	public native void freeFrame();
}
