/*
 * Defines a proto3 heartbeat message holding a single unsigned counter plus any unrecognised
 * fields, along with the Wire ADAPTER that reads and writes it. Encoding, sizing and decoding all
 * pass through that one adapter, and newBuilder, copy and Builder.build produce new instances
 * instead of changing an existing one. A counter of 0 is not written, so a message with count 0
 * and no unknown bytes encodes to zero bytes and decodes back to count 0.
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

/**
 * ticking_count holds a uint32 in a Kotlin Int, so values above Int.MAX_VALUE read back as
 * negative numbers.
 */
public class NotificationHeartBeatTicking(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "tickingCount",
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  public val ticking_count: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<NotificationHeartBeatTicking,
    NotificationHeartBeatTicking.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.tickingCount = ticking_count
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public fun copy(ticking_count: Int = this.ticking_count, unknownFields: ByteString =
      this.unknownFields): NotificationHeartBeatTicking =
      NotificationHeartBeatTicking(ticking_count, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NotificationHeartBeatTicking) return false
    if (unknownFields != other.unknownFields) return false
    if (ticking_count != other.ticking_count) return false
    return true
  }

  /**
   * Caches the result in the base class field, where a stored 0 means the hash has not been
   * computed yet.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ticking_count.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """ticking_count=$ticking_count"""
    return result.joinToString(prefix = "NotificationHeartBeatTicking{", separator = ", ", postfix =
        "}")
  }

  public class Builder : Message.Builder<NotificationHeartBeatTicking, Builder>() {
    public var tickingCount: Int = 0

    override fun build(): NotificationHeartBeatTicking = NotificationHeartBeatTicking(
      ticking_count = tickingCount,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<NotificationHeartBeatTicking> = object :
        ProtoAdapter<NotificationHeartBeatTicking>(
      FieldEncoding.LENGTH_DELIMITED, 
      NotificationHeartBeatTicking::class, 
      "type.googleapis.com/insta360.messages.NotificationHeartBeatTicking", 
      Syntax.PROTO_3, 
      null, 
      "notifications/heartbeat.proto"
    ) {
      // UINT32 writes the Int as an unsigned varint, so 300 takes two value bytes plus one tag
      // byte, 3 in all, while a negative Int takes five value bytes.
      override fun encodedSize(value: NotificationHeartBeatTicking): Int {
        var size = value.unknownFields.size
        if (value.ticking_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.ticking_count)
        return size
      }

      override fun encode(writer: ProtoWriter, value: NotificationHeartBeatTicking) {
        if (value.ticking_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.ticking_count)
        writer.writeBytes(value.unknownFields)
      }

      // The unknown bytes go in first because this writer builds from the end, which leaves them
      // after tag 1 in the output, as in the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: NotificationHeartBeatTicking) {
        writer.writeBytes(value.unknownFields)
        if (value.ticking_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1,
            value.ticking_count)
      }

      // Any tag other than 1 is copied into the unknown bytes, so fields this class does not
      // declare survive a decode followed by a re-encode.
      override fun decode(reader: ProtoReader): NotificationHeartBeatTicking {
        var ticking_count: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> ticking_count = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return NotificationHeartBeatTicking(
          ticking_count = ticking_count,
          unknownFields = unknownFields
        )
      }

      // Drops only the unknown bytes and keeps the counter.
      override fun redact(value: NotificationHeartBeatTicking): NotificationHeartBeatTicking =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
