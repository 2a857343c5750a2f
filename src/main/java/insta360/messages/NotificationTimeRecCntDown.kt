/*
 * Carries one unsigned 32-bit countdown value as a proto3 message, with ADAPTER handling size,
 * encoding, decoding and redaction. Decoding keeps tag 1 and gathers every other tag into the
 * unknown bytes. Both writers then emit those bytes again, so unrecognised fields survive a
 * decode-and-encode round trip. A zero value is omitted on the wire and comes back as the default.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class NotificationTimeRecCntDown(
  @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "cntDownTime", schemaIndex = 0)
  @JvmField
  var cnt_down_time: Int = 0,
  unknown: ByteString = ByteString.EMPTY
) : Message<NotificationTimeRecCntDown, NotificationTimeRecCntDown.Builder>(ADAPTER, unknown) {
  /**
   * Two instances are equal only if cnt_down_time and the unknown bytes both match; the unknown
   * bytes are compared first.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationTimeRecCntDown) return false
    if (unknownFields != other.unknownFields) return false
    return cnt_down_time == other.cnt_down_time
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      // Mixes the unknown-bytes hash with the field hash using multiplier 37, and stores the
      // result in the base class hashCode field.
      result = unknownFields.hashCode()
      result = result * 37 + cnt_down_time.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Hands the current value and the unknown bytes to a new Builder, from which build() makes an
   * equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.cntDownTime = this.cnt_down_time
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """cnt_down_time=$cnt_down_time"""
    return result.joinToString(prefix = "NotificationTimeRecCntDown{", separator = ", ", postfix =
        "}")
  }

  /**
   * Parameters left out keep this instance's values, so copy() with no arguments gives an equal
   * message.
   */
  fun copy(cnt_down_time: Int = this.cnt_down_time, unknown: ByteString = this.unknownFields):
      NotificationTimeRecCntDown = NotificationTimeRecCntDown(cnt_down_time, unknown)

  class Builder : Message.Builder<NotificationTimeRecCntDown, Builder>() {
    @JvmField
    var cntDownTime: Int = 0

    override fun build(): NotificationTimeRecCntDown = NotificationTimeRecCntDown(cntDownTime,
        buildUnknownFields())
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<NotificationTimeRecCntDown> = object :
        ProtoAdapter<NotificationTimeRecCntDown>(
      FieldEncoding.LENGTH_DELIMITED,
      NotificationTimeRecCntDown::class,
      "type.googleapis.com/insta360.messages.NotificationTimeRecCntDown", Syntax.PROTO_3, null,
      "notifications/time_rec_cnt_down.proto"
    ) {
      // Has to agree with both encode methods. For a value of 5 this is one tag byte plus one
      // varint byte, so 2 bytes are added to the unknown length.
      override fun encodedSize(value: NotificationTimeRecCntDown): Int {
        var size = value.unknownFields.size
        if (value.cnt_down_time != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.cnt_down_time)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationTimeRecCntDown) {
        if (value.cnt_down_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.cnt_down_time)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits fields back to front, so unknown fields go first.
      override fun encode(writer: ReverseProtoWriter, value: NotificationTimeRecCntDown) {
        writer.writeBytes(value.unknownFields)
        if (value.cnt_down_time != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.cnt_down_time)
      }

      override fun decode(reader: ProtoReader): NotificationTimeRecCntDown {
        var cntDownTime: Int = 0
        val unknownFields = reader.beginMessage()
        // A tag of -1 marks the end of the message. A duplicated tag 1 replaces the earlier value,
        // and other tags are stored for endMessageAndGetUnknownFields.
        loop@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@loop
            1 -> cntDownTime = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationTimeRecCntDown(
            cnt_down_time = cntDownTime,
            unknown = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown bytes are dropped; cnt_down_time is kept as it is.
      override fun redact(value: NotificationTimeRecCntDown): NotificationTimeRecCntDown =
          value.copy(
        unknown = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
