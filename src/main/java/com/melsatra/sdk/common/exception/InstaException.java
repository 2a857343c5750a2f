/*
 * Checked base type that each exception class here extends, directly or via NativeException.
 */
package com.melsatra.sdk.common.exception;

public class InstaException extends Exception {
}
