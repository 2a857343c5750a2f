/*
 * Pairs an integer index with a time in milliseconds. The no-argument form uses -1 for both as an
 * unset marker, which valid() checks through the index alone.
 */
package com.melsatra.graphicpath.insmedia.common;

public class IdxTimed {
	private int mIndex;
	private double mTimeMs;

	public IdxTimed(int index, double timeMs) {
		this.mIndex = index;
		this.mTimeMs = timeMs;
	}

	public IdxTimed() {
		this.mIndex = -1;
		this.mTimeMs = -1;
	}

	public int index() {
		return this.mIndex;
	}

	public IdxTimed setIndex(int index) {
		this.mIndex = index;
		return this;
	}

	public IdxTimed setTimeMs(double timeMs) {
		this.mTimeMs = timeMs;
		return this;
	}

	public double timeMs() {
		return this.mTimeMs;
	}

	@Override
	public String toString() {
		// For example, index 3 and 12.5 ms print as "3_12.50".
		return String.format("%d_%.2f", mIndex, mTimeMs);
	}

	public boolean valid() {
		return mIndex >= 0;
	}
}
