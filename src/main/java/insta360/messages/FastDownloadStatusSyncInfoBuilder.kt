/*
 * Mutable builder for FastDownloadStatusSyncInfo with the same defaults as the message. build()
 * snapshots syncInfo, toastType and any unknown fields added through the base builder into a new
 * immutable instance.
 */
package insta360.messages

import com.squareup.wire.Message

@Suppress("Unused")
public class FastDownloadStatusSyncInfoBuilder : Message.Builder<FastDownloadStatusSyncInfo, FastDownloadStatusSyncInfoBuilder>() {
  @JvmField
  public var syncInfo: FastDownloadResultSync? = null

  @JvmField
  public var toastType: FastDownloadSyncType = FastDownloadSyncType.FAST_DOWNLOAD_SYNC_STATUS_NULL

  override fun build(): FastDownloadStatusSyncInfo = FastDownloadStatusSyncInfo(
    syncInfo = syncInfo,
    toastType = toastType,
    unknownFields = buildUnknownFields()
  )
}
