/*
 * Maps the proto3 numbers 0 through 14 to named constants and provides a ProtoAdapter that reads
 * and writes them as enum values. USBCARD_CONNECTED (0) is the identity value given to the
 * adapter.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

enum class UsbCardState(
  override val value: Int,
) : WireEnum {
  USBCARD_CONNECTED(0),
  USBCARD_DISCONNECTED(1),
  USBCARD_CONNECTED_PHONE(2),
  USBCARD_NO_TF_CARD(3),
  USBCARD_TF_FULL(4),
  USBCARD_TF_ERR(5),
  USBCARD_BACKUP_SUCC(6),
  USBCARD_BACKUP_ERR(7),
  USBCARD_OTHER_ERR(8),
  USBCARD_BACKUPING(9),
  USBCARD_BACKUP_END(10),
  USBCARD_FORMAT_SUCC(11),
  USBCARD_FORMAT_ERR(12),
  USBCARD_SYS_BUSY(13),
  USBCARD_FORMATING(14),
  ;

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UsbCardState> = object : EnumAdapter<UsbCardState>(
      UsbCardState::class,
      Syntax.PROTO_3,
      UsbCardState.USBCARD_CONNECTED
    ) {
      // The adapter turns a wire number into a constant through the companion fromValue, so both
      // lookups share one table.
      override fun fromValue(`value`: Int): UsbCardState? = UsbCardState.fromValue(value)
    }

    @JvmStatic
    fun fromValue(`value`: Int): UsbCardState? = when (value) {
      0 -> USBCARD_CONNECTED
      1 -> USBCARD_DISCONNECTED
      2 -> USBCARD_CONNECTED_PHONE
      3 -> USBCARD_NO_TF_CARD
      4 -> USBCARD_TF_FULL
      5 -> USBCARD_TF_ERR
      6 -> USBCARD_BACKUP_SUCC
      7 -> USBCARD_BACKUP_ERR
      8 -> USBCARD_OTHER_ERR
      9 -> USBCARD_BACKUPING
      10 -> USBCARD_BACKUP_END
      11 -> USBCARD_FORMAT_SUCC
      12 -> USBCARD_FORMAT_ERR
      13 -> USBCARD_SYS_BUSY
      14 -> USBCARD_FORMATING
      else -> null
    }
  }
}
