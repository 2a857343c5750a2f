/*
 * Lists the host command codes as a proto3 enum with a Wire adapter. The numbers jump from 5 to
 * 11, with nothing assigned to 6 through 10.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class SingleHostCmdType(
  override val `value`: Int
) : WireEnum {
  SINGLE_HOST_CMD_TYPE_UNKNOWN(0),
  SINGLE_HOST_CMD_TYPE_RC_SCAN(1),
  SINGLE_HOST_CMD_TYPE_RC_CONN(2),
  SINGLE_HOST_CMD_TYPE_RC_BIND(3),
  SINGLE_HOST_CMD_TYPE_RC_DELETE(4),
  SINGLE_HOST_CMD_TYPE_RC_DISCONN(5),
  SINGLE_HOST_CMD_TYPE_PRESET_LIVEVIEW_MODE(11);

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SingleHostCmdType> = object :
        EnumAdapter<SingleHostCmdType>(SingleHostCmdType::class, Syntax.PROTO_3,
        SINGLE_HOST_CMD_TYPE_UNKNOWN) {
      override fun fromValue(`value`: Int): SingleHostCmdType? = SingleHostCmdType.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): SingleHostCmdType? = when (value) {
      0 -> SINGLE_HOST_CMD_TYPE_UNKNOWN
      1 -> SINGLE_HOST_CMD_TYPE_RC_SCAN
      2 -> SINGLE_HOST_CMD_TYPE_RC_CONN
      3 -> SINGLE_HOST_CMD_TYPE_RC_BIND
      4 -> SINGLE_HOST_CMD_TYPE_RC_DELETE
      5 -> SINGLE_HOST_CMD_TYPE_RC_DISCONN
      11 -> SINGLE_HOST_CMD_TYPE_PRESET_LIVEVIEW_MODE
      else -> null
    }
  }
}
