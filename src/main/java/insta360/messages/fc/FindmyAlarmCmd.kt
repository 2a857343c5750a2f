/*
 * Maps the two alarm commands to protobuf wire numbers and back, using a Wire adapter that encodes
 * and decodes the enum through fromValue.
 */
package insta360.messages.fc

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

public enum class FindmyAlarmCmd(
  override val `value`: Int,
) : WireEnum {
  FINDMY_ALARM_START(0),
  FINDMY_ALARM_STOP(1),
  ;

  public companion object {
    /**
     * FINDMY_ALARM_START, number 0, is the proto3 identity value, so a field holding it is left
     * out when a message is encoded.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<FindmyAlarmCmd> = object :
        EnumAdapter<FindmyAlarmCmd>(FindmyAlarmCmd::class, Syntax.PROTO_3, FINDMY_ALARM_START) {
      override fun fromValue(`value`: Int): FindmyAlarmCmd? = FindmyAlarmCmd.fromValue(`value`)
    }

    /**
     * Any number other than 0 or 1 gives null, for example fromValue(2).
     */
    @JvmStatic
    public fun fromValue(`value`: Int): FindmyAlarmCmd? = when (`value`) {
      0 -> FINDMY_ALARM_START
      1 -> FINDMY_ALARM_STOP
      else -> null
    }
  }
}
