/*
 * Function object over the service; every call yields a fresh requireManager result.
 */
package com.melsatra.sdk.camera.service.capture

internal class CameraCaptureServiceBindParams13(receiver: CameraCaptureService): () -> Any? by { receiver.requireManager() }
