/*
 * Carries a two-field protobuf reply, a microsecond timestamp and an integer status, for the Wire
 * runtime. Values arrive through the constructor or copy, through Builder.build after newBuilder
 * copies the current fields, or through ADAPTER.decode from the wire, and ADAPTER encodes them
 * back. Both fields use proto3 identity omission: a zero is never written and a missing field
 * decodes as zero. encodedSize, both encode paths and decode must therefore keep the same tag
 * numbers and zero checks.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class TakePanoramicPictureResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timestampUs",
    schemaIndex = 0
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TakePanoramicPictureResp, TakePanoramicPictureResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestampUs = timestamp_us
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TakePanoramicPictureResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode field caches the result, with 0 meaning not yet computed. A hash that
    // happens to come out as 0 is simply recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "timestamp_us=$timestamp_us"
    result += "status=$status"
    return result.joinToString(prefix = "TakePanoramicPictureResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp_us: Long = this.timestamp_us,
    status: Int = this.status,
    unknownFields: ByteString = this.unknownFields
  ): TakePanoramicPictureResp = TakePanoramicPictureResp(timestamp_us, status, unknownFields)

  class Builder : Message.Builder<TakePanoramicPictureResp,
      Builder>() {
    @JvmField
    var timestampUs: Long = 0L

    @JvmField
    var status: Int = 0

    override fun build(): TakePanoramicPictureResp = TakePanoramicPictureResp(timestampUs,
        status, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TakePanoramicPictureResp> = object :
        ProtoAdapter<TakePanoramicPictureResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      TakePanoramicPictureResp::class, 
      "type.googleapis.com/insta360.messages.fc.TakePanoramicPictureResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(`value`: TakePanoramicPictureResp): Int {
        var size = value.unknownFields.size
        // Each non-zero field adds its tag plus a varint. For example, status = 1 costs one tag
        // byte (field 2, varint type) and one value byte, so 2. A negative status takes a 10-byte
        // varint because int32 is sign-extended.
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.timestamp_us)
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TakePanoramicPictureResp) {
        // timestamp_us holds a uint64 in a signed Long, so wire values above Long.MAX_VALUE read
        // back as negative numbers. The check against 0L still omits only a true zero.
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer builds output back to front. Writing unknown fields, then field 2, then
      // field 1 yields the same forward order as the other encode.
      override fun encode(writer: ReverseProtoWriter, `value`: TakePanoramicPictureResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
      }

      override fun decode(reader: ProtoReader): TakePanoramicPictureResp {
        var timestamp_us: Long = 0L
        var status: Int = 0
        // A repeated tag overwrites the earlier value, so the last occurrence wins. forEachTag
        // returns the bytes collected through readUnknownField.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return TakePanoramicPictureResp(
          timestamp_us = timestamp_us,
          status = status,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps timestamp and status and drops only the unknown fields.
      override fun redact(`value`: TakePanoramicPictureResp): TakePanoramicPictureResp =
          value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
