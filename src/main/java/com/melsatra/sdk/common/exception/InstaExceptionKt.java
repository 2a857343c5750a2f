/*
 * Holds shared integer result codes; NativeRespNullException passes INSTA_NATIVE_RESP_NULL as its
 * native error code.
 */
package com.melsatra.sdk.common.exception;

public final class InstaExceptionKt {
	public static final int INSTA_NATIVE_RESP_NULL = -1100101;

	/**
	 * 调用成功
	 */
	public static final int INSTA_OK = 0;

	/**
	 * 未知错误
	 */
	public static final int INSTA_UNKNOWN = -999999;
}
