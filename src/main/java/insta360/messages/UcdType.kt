/*
 * Maps integer codes to UcdType constants so that proto3 fields of this enum can be read and
 * written through Wire's EnumAdapter. The codes are sparse: 0 to 12 with gaps, then 128 to 255.
 * For that reason, lookup from a code goes through an explicit when in fromValue, not through the
 * ordinal.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public enum class UcdType(
    public override val `value`: Int,
) : WireEnum {
  INS_UCDTYPE_DUMMY(0),
  INS_UCDTYPE_STREAM(1),
  INS_UCDTYPE_MSG(4),
  INS_UCDTYPE_HEARTBEAT(5),
  INS_UCDTYPE_SYNC(6),
  INS_UCDTYPE_TUNNEL(7),
  INS_UCDTYPE_SYNC_MEDIA_TIME(8),
  INS_UCDTYPE_LINUXCMD(9),
  INS_UCDTYPE_FILE(10),
  INS_UCDTYPE_PACKET_ERROR(11),
  INS_UCDTYPE_WIFIPROXY(12),
  INS_UCDTYPE_BTMSG(128),
  INS_UCDTYPE_LOGFILE(144),
  INS_UCDTYPE_FIRST(145),
  INS_UCDTYPE_EVENTTRACK_FILE(146),
  INS_UCDTYPE_EVENTTRACK_FILE_FIRST(147),
  INS_UCDTYPE_AMBALINK_DEBUG(148),
  INS_UCDTYPE_IS_BUSY(176),
  INS_UCDTYPE_FACTORY_TEST(254),
  INS_UCDTYPE_MAXNUM(255),
  ;

  public companion object {
    /**
     * INS_UCDTYPE_DUMMY (0) is given as the identity value, the proto3 default for a field of this
     * type.
     */
    @JvmField
    public val ADAPTER: ProtoAdapter<UcdType> = object : EnumAdapter<UcdType>(
      UcdType::class,
      Syntax.PROTO_3,
      INS_UCDTYPE_DUMMY
    ) {
      // The adapter delegates to fromValue. A null result lets the adapter report the code as an
      // unknown constant rather than substituting a default.
      override fun fromValue(`value`: Int): UcdType? = UcdType.fromValue(value)
    }

    @JvmStatic
    public fun fromValue(`value`: Int): UcdType? = when (value) {
      0 -> INS_UCDTYPE_DUMMY
      1 -> INS_UCDTYPE_STREAM
      6 -> INS_UCDTYPE_SYNC
      4 -> INS_UCDTYPE_MSG
      7 -> INS_UCDTYPE_TUNNEL
      8 -> INS_UCDTYPE_SYNC_MEDIA_TIME
      9 -> INS_UCDTYPE_LINUXCMD
      10 -> INS_UCDTYPE_FILE
      11 -> INS_UCDTYPE_PACKET_ERROR
      144 -> INS_UCDTYPE_LOGFILE
      146 -> INS_UCDTYPE_EVENTTRACK_FILE
      148 -> INS_UCDTYPE_AMBALINK_DEBUG
      176 -> INS_UCDTYPE_IS_BUSY
      128 -> INS_UCDTYPE_BTMSG
      12 -> INS_UCDTYPE_WIFIPROXY
      5 -> INS_UCDTYPE_HEARTBEAT
      254 -> INS_UCDTYPE_FACTORY_TEST
      145 -> INS_UCDTYPE_FIRST
      147 -> INS_UCDTYPE_EVENTTRACK_FILE_FIRST
      255 -> INS_UCDTYPE_MAXNUM
      else -> null
    }
  }
}
