/*
 * Holds one unsigned 32-bit count as a proto3 message and turns it into wire bytes and back
 * through the companion ADAPTER. Decoding keeps field 1 and stores every other tag as unknown
 * bytes. The constructor, copy and Builder.build each make a new instance from a count plus those
 * bytes, and both encode paths write the bytes back out. A count of zero is never written, so it
 * decodes back to the default 0.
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

class NotificationTimeLapseStatusUpdate(
  @field:WireField(tag = 1, adapter = "com.squareup.wire.ProtoAdapter#UINT32", label =
      WireField.Label.OMIT_IDENTITY, jsonName = "intervalCount", schemaIndex = 0)
  @JvmField
  var interval_count: Int = 0,
  unknown: ByteString = ByteString.EMPTY
) : Message<NotificationTimeLapseStatusUpdate, NotificationTimeLapseStatusUpdate.Builder>(ADAPTER,
    unknown) {
  /**
   * Equality needs both the count and the kept unknown bytes to match, so the same count decoded
   * from inputs with different extra tags compares unequal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationTimeLapseStatusUpdate) return false
    if (unknownFields != other.unknownFields) return false
    return interval_count == other.interval_count
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      // Starts from the unknown-bytes hash and folds in the count with multiplier 37; the result
      // is also stored in the base class hashCode field.
      result = unknownFields.hashCode()
      result = result * 37 + interval_count.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * The Builder gets the count and the unknown bytes, so calling build() on it gives a message
   * equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.intervalCount = this.interval_count
    builder.addUnknownFields(this.unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Unknown fields are left out of the text.
    result += """interval_count=$interval_count"""
    return result.joinToString(prefix = "NotificationTimeLapseStatusUpdate{", separator = ", ",
        postfix = "}")
  }

  fun copy(interval_count: Int = this.interval_count, unknown: ByteString = this.unknownFields):
      NotificationTimeLapseStatusUpdate = NotificationTimeLapseStatusUpdate(interval_count, unknown)

  class Builder : Message.Builder<NotificationTimeLapseStatusUpdate, Builder>() {
    @JvmField
    var intervalCount: Int = 0

    override fun build(): NotificationTimeLapseStatusUpdate =
        NotificationTimeLapseStatusUpdate(intervalCount, buildUnknownFields())
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<NotificationTimeLapseStatusUpdate> = object :
        ProtoAdapter<NotificationTimeLapseStatusUpdate>(
      FieldEncoding.LENGTH_DELIMITED,
      NotificationTimeLapseStatusUpdate::class,
      "type.googleapis.com/insta360.messages.NotificationTimeLapseStatusUpdate", Syntax.PROTO_3,
      null,
      "notifications/timelapse_status_update.proto"
    ) {
      // Must match what encode writes. A count of 300 takes one tag byte plus a two-byte varint,
      // so 3 bytes are added to the unknown length; a count of 0 adds nothing.
      override fun encodedSize(value: NotificationTimeLapseStatusUpdate): Int {
        var size = value.unknownFields.size
        if (value.interval_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.interval_count)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationTimeLapseStatusUpdate) {
        if (value.interval_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.interval_count)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits fields back to front, so unknown fields go first.
      override fun encode(writer: ReverseProtoWriter, value: NotificationTimeLapseStatusUpdate) {
        writer.writeBytes(value.unknownFields)
        if (value.interval_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.interval_count)
      }

      // Reads until nextTag returns -1. A repeated tag 1 overwrites the earlier value, so the last
      // one wins, and a missing tag leaves 0.
      override fun decode(reader: ProtoReader): NotificationTimeLapseStatusUpdate {
        var intervalCount: Int = 0
        val unknownFields = reader.beginMessage()
        loop@ while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break@loop
            1 -> intervalCount = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationTimeLapseStatusUpdate(
            interval_count = intervalCount,
            unknown = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redaction only strips the unknown bytes; the count itself is kept.
      override fun redact(value: NotificationTimeLapseStatusUpdate): NotificationTimeLapseStatusUpdate =
          value.copy(
        unknown = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
