/*
 * Holds one signed 64-bit microsecond offset as a proto3 message and converts it to and from
 * protobuf bytes through the companion ADAPTER. Decoding collects the value in a local and then
 * builds an immutable instance. newBuilder, Builder.build and copy carry both the offset and the
 * raw bytes of unrecognized tags, so those tags survive a decode-and-encode round trip. An offset
 * of 0 is never written, so a message whose field 1 is absent decodes equal to one holding 0.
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

/** 客户端boottime与服务器端boottime差。  */
class WtClientServerBoottimeOffsetUs(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "offsetUs",
    schemaIndex = 0
  )
  @JvmField
  val offset_us: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WtClientServerBoottimeOffsetUs, WtClientServerBoottimeOffsetUs.Builder>(ADAPTER, unknownFields) {
  /**
   * The builder receives the unknown-field bytes as well as the offset, so a rebuilt message
   * re-encodes tags this class does not parse.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.offsetUs = offset_us
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(offset_us: Long = this.offset_us, unknownFields: ByteString = this.unknownFields):
      WtClientServerBoottimeOffsetUs = WtClientServerBoottimeOffsetUs(offset_us, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WtClientServerBoottimeOffsetUs) return false
    if (unknownFields != other.unknownFields) return false
    return offset_us == other.offset_us
  }

  /**
   * The result is cached in the inherited hashCode field, where 0 means not yet computed; if the
   * mix itself works out to 0, it is recomputed on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + offset_us.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """offset_us=$offset_us"""
    return result.joinToString(prefix = "WtClientServerBoottimeOffsetUs{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<WtClientServerBoottimeOffsetUs, Builder>() {
    @JvmField
    var offsetUs: Long = 0L

    override fun build(): WtClientServerBoottimeOffsetUs = WtClientServerBoottimeOffsetUs(
      offset_us = offsetUs,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<WtClientServerBoottimeOffsetUs> = object :
        ProtoAdapter<WtClientServerBoottimeOffsetUs>(
      FieldEncoding.LENGTH_DELIMITED, 
      WtClientServerBoottimeOffsetUs::class, 
      "type.googleapis.com/insta360.messages.WtClientServerBoottimeOffsetUs", 
      Syntax.PROTO_3, 
      null, 
      "commands/wt_stats.proto"
    ) {
      // The reverse writer produces bytes back to front, so unknown fields are written first here
      // to end up after field 1 in the output, the same order the forward encode below produces.
      override fun encode(writer: ReverseProtoWriter, value: WtClientServerBoottimeOffsetUs) {
        writer.writeBytes(value.unknownFields)
        if (value.offset_us != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.offset_us)
      }

      override fun encode(writer: ProtoWriter, value: WtClientServerBoottimeOffsetUs) {
        if (value.offset_us != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.offset_us)
        writer.writeBytes(value.unknownFields)
      }

      // This must agree with both encode methods: a negative offset is a 10-byte varint, so -1
      // costs 1 tag byte plus 10 = 11 bytes, while 0 costs nothing.
      override fun encodedSize(value: WtClientServerBoottimeOffsetUs): Int {
        var size = value.unknownFields.size
        if (value.offset_us != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.offset_us)
        return size
      }

      override fun decode(reader: ProtoReader): WtClientServerBoottimeOffsetUs {
        var offset_us: Long = 0L
        val unknownFields = reader.beginMessage()
        while (true) {
          // nextTag returns -1 at the end of the message; if tag 1 occurs twice, the value read
          // last wins.
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            1 -> offset_us = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return WtClientServerBoottimeOffsetUs(
          offset_us = offset_us,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Only the unknown fields are dropped; offset_us is returned unchanged.
      override fun redact(value: WtClientServerBoottimeOffsetUs): WtClientServerBoottimeOffsetUs =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
