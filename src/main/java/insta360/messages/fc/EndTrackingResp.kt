/*
 * Holds a proto3 reply with two fields, a 64-bit timestamp_us and an int status, and converts it
 * to and from protobuf bytes through the Wire adapter in the companion object. Instances are
 * immutable: changes go through copy, or through newBuilder, which seeds a Builder with every
 * field and the retained unknown bytes so that build returns an equal message. The adapter skips
 * fields left at zero, so a default message encodes to only its unknown bytes. decode restores
 * zero for any field missing from the input.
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

/**
 * unknownFields keeps the bytes of tags this class does not declare, so they survive a decode and
 * re-encode.
 */
class EndTrackingResp(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    jsonName = "timestampUs",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  val timestamp_us: Long = 0L,
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<EndTrackingResp, EndTrackingResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = this.timestamp_us
    builder.status = this.status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EndTrackingResp) return false
    // Unknown bytes count toward equality, so two replies with the same timestamp_us and status
    // but different retained unknown fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, where 0 means not yet computed, so a
    // message whose hash really is 0 recomputes it on every call.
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
    result += """timestamp_us=$timestamp_us"""
    result += """status=$status"""
    return result.joinToString(prefix = "EndTrackingResp{", separator = ", ", postfix = "}")
  }

  fun copy(timestamp_us: Long = this.timestamp_us, status: Int = this.status,
      unknownFields: ByteString = this.unknownFields): EndTrackingResp =
      EndTrackingResp(timestamp_us, status, unknownFields)

  class Builder : Message.Builder<EndTrackingResp, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var status: Int = 0

    override fun build(): EndTrackingResp = EndTrackingResp(timestamp_us, status,
        buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<EndTrackingResp> = object : ProtoAdapter<EndTrackingResp>(
        FieldEncoding.LENGTH_DELIMITED,
        EndTrackingResp::class, "type.googleapis.com/insta360.messages.fc.EndTrackingResp",
        Syntax.PROTO_3, null, "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: EndTrackingResp): Int {
        var size = value.unknownFields.size
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.timestamp_us)
        // Zero fields are omitted. A status of 5 adds one key byte and one value byte, 2 in all,
        // while a negative status such as -1 is sign-extended to a ten-byte varint, 11 bytes with
        // the key.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: EndTrackingResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        // Unknown bytes go after the known fields, so the byte count written matches encodedSize.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes the fields last to first.
      override fun encode(writer: ReverseProtoWriter, value: EndTrackingResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
      }

      override fun decode(reader: ProtoReader): EndTrackingResp {
        var timestamp_us: Long = 0L
        var status: Int = 0
        // forEachTag reads to the end of this message and returns whatever readUnknownField kept
        // for tags other than 1 and 2.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag appears more than once, the last value read wins.
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return EndTrackingResp(
            timestamp_us = timestamp_us,
            status = status,
            unknownFields = unknownFields
        )
      }

      // Redaction only drops the unknown bytes, and both known fields stay as they are.
      override fun redact(value: EndTrackingResp): EndTrackingResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }
  }
}
