/*
 * Adds no fields or behaviour to InstaException; only its type distinguishes it.
 */
package com.melsatra.sdk.common.exception;

final public class InstaVoidException extends InstaException {

}
