/*
 * Maps the wire integers 0 to 4 onto the FastDownloadCtrlCmd_e constants so Wire can read and
 * write them as a proto3 enum.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class FastDownloadCtrlCmd_e(
  override val `value`: Int
) : WireEnum {
  FAST_DOWNLOAD_CMD_NULL(0),
  FAST_DOWNLOAD_CMD_CANCEL_CUR_LIST(1),
  FAST_DOWNLOAD_CMD_ADD_FAST_LIST(2),
  FAST_DOWNLOAD_CMD_START_FAST_LIST_FILE_TASK(3),
  FAST_DOWNLOAD_CMD_START_FAST_SINGLE_FILE_TASK(4);

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<FastDownloadCtrlCmd_e> = object :
        EnumAdapter<FastDownloadCtrlCmd_e>(
      FastDownloadCtrlCmd_e::class,
      Syntax.PROTO_3,
      FAST_DOWNLOAD_CMD_NULL
    ) {
      // Defers to the static lookup below; for an unlisted integer it returns null, which makes
      // the adapter raise EnumConstantNotFoundException, while FAST_DOWNLOAD_CMD_NULL at 0 is the
      // identity value.
      protected override fun fromValue(`value`: Int): FastDownloadCtrlCmd_e? =
          FastDownloadCtrlCmd_e.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): FastDownloadCtrlCmd_e? = when (value) {
      0 -> FAST_DOWNLOAD_CMD_NULL
      1 -> FAST_DOWNLOAD_CMD_CANCEL_CUR_LIST
      2 -> FAST_DOWNLOAD_CMD_ADD_FAST_LIST
      3 -> FAST_DOWNLOAD_CMD_START_FAST_LIST_FILE_TASK
      4 -> FAST_DOWNLOAD_CMD_START_FAST_SINGLE_FILE_TASK
      else -> null
    }
  }
}
