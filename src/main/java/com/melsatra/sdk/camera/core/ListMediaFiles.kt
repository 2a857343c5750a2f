/*
 * Starts a paged media-file listing on the device transport and records the caller's callback in
 * the shared callbackMap, keyed by the sequence value the transport returns. The includeRecording
 * flag chooses which transport request is sent, and the paging arguments pass through unchanged.
 */
package com.melsatra.sdk.camera.core

import com.melsatra.sdk.camera.core.model.file.MediaFileType
import com.melsatra.sdk.common.callback.Callback
import insta360.messages.MediaType
import kotlinx.coroutines.sync.withLock

internal suspend fun DeviceCoreImpl.listMediaFiles(
    includeRecording: Boolean,
    mediaFileType: MediaFileType,
    start: Int,
    limit: Int,
    call: Callback<Pair<*, *>>) {
  // Unknown native values fall back to listing both videos and photos
  val seq = when (includeRecording) {
    false -> context.transport.getMediaFileList(
        mediaFileType = MediaType.fromValue(mediaFileType.nativeValue) ?: MediaType.VIDEO_AND_PHOTO,
        pageStart = start,
        pageSize = limit)

    true -> context.transport.getMediaFileListIncludeRecording(
        mediaFileType = MediaType.fromValue(mediaFileType.nativeValue) ?: MediaType.VIDEO_AND_PHOTO,
        pageStart = start,
        pageSize = limit)
  }
  // The callbackMutex serializes access to the shared callbackMap, and a repeated seq replaces the
  // callback stored earlier.
  callbackMutex.withLock {
    callbackMap[seq] = call
  }
}
