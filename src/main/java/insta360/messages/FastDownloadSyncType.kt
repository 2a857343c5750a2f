/*
 * Lists the status codes for a fast-download list sync, each tied to a fixed proto3 number.
 * ADAPTER converts between the wire number and the constant. FAST_DOWNLOAD_SYNC_STATUS_NULL(0) is
 * the adapter's identity value, which is the proto3 default.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FastDownloadSyncType(
  public override val `value`: Int,
) : WireEnum {
  FAST_DOWNLOAD_SYNC_STATUS_NULL(0),
  /**
   * 指令处理成功
   */
  FAST_DOWNLOAD_SYNC_STATUS_SUCCESS(1),
  /**
   * list 全部存在
   */
  FAST_DOWNLOAD_SYNC_STATUS_ALL_REPEAT(2),
  /**
   * list 部分存在
   */
  FAST_DOWNLOAD_SYNC_STATUS_PART_REPEAT(3),
  /**
   * list 存入全部失败
   */
  FAST_DOWNLOAD_SYNC_STATUS_ALL_FAIL(4),
  /**
   * list 存入部分失败
   */
  FAST_DOWNLOAD_SYNC_STATUS_PART_FAIL(5),
  ;

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadSyncType> = object :
        EnumAdapter<FastDownloadSyncType>(
        FastDownloadSyncType::class,
        Syntax.PROTO_3,
        FAST_DOWNLOAD_SYNC_STATUS_NULL
    ) {
      protected override fun fromValue(`value`: Int): FastDownloadSyncType? =
          FastDownloadSyncType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): FastDownloadSyncType? = when (value) {
      0 -> FAST_DOWNLOAD_SYNC_STATUS_NULL
      1 -> FAST_DOWNLOAD_SYNC_STATUS_SUCCESS
      2 -> FAST_DOWNLOAD_SYNC_STATUS_ALL_REPEAT
      3 -> FAST_DOWNLOAD_SYNC_STATUS_PART_REPEAT
      4 -> FAST_DOWNLOAD_SYNC_STATUS_ALL_FAIL
      5 -> FAST_DOWNLOAD_SYNC_STATUS_PART_FAIL
      else -> null
    }
  }
}
