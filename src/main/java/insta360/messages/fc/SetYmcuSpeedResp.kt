/*
 * Holds a two-field reply, a 64-bit microsecond timestamp and an integer status, and converts it
 * to and from protobuf bytes with Wire. Instances are immutable: changes go through newBuilder or
 * copy. The companion ADAPTER does all sizing, encoding, decoding and redaction. Fields equal to
 * zero are left off the wire, so a reply with both fields zero encodes only to its retained
 * unknown bytes.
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
 * Tags 1 and 2 must match the peer's schema. Any other tag read during decode is carried in
 * unknownFields and written back unchanged on encode.
 */
class SetYmcuSpeedResp(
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
) : Message<SetYmcuSpeedResp, SetYmcuSpeedResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the unknown bytes into a fresh Builder, so calling build() on an
   * unchanged builder yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestampUs = timestamp_us
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetYmcuSpeedResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a value cached in the Message base class, where 0 means not yet computed. A
    // combination that really comes to 0 is recomputed on every call.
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
    return result.joinToString(prefix = "SetYmcuSpeedResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    timestamp_us: Long = this.timestamp_us,
    status: Int = this.status,
    unknownFields: ByteString = this.unknownFields
  ): SetYmcuSpeedResp = SetYmcuSpeedResp(timestamp_us, status, unknownFields)

  class Builder : Message.Builder<SetYmcuSpeedResp, Builder>() {
    @JvmField
    var timestampUs: Long = 0L

    @JvmField
    var status: Int = 0

    override fun build(): SetYmcuSpeedResp = SetYmcuSpeedResp(
        timestamp_us = timestampUs,
        status = status,
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetYmcuSpeedResp> = object : ProtoAdapter<SetYmcuSpeedResp>(
      FieldEncoding.LENGTH_DELIMITED,
      SetYmcuSpeedResp::class,
      "type.googleapis.com/insta360.messages.fc.SetYmcuSpeedResp",
      Syntax.PROTO_3,
      null,
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: SetYmcuSpeedResp): Int {
        var size = value.unknownFields.size
        // With OMIT_IDENTITY a zero field costs nothing. For timestamp_us = 1 the size is 1 tag
        // byte plus 1 varint byte, 2 in all.
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1,
            value.timestamp_us)
        // A negative status is sign-extended to a 10-byte varint, so status = -1 adds 11 bytes
        // while status = 1 adds 2.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        return size
      }

      // The reverse writer fills its buffer from the end, so steps run opposite to wire order. The
      // unknown bytes written first here end up last, and tag 1 written last ends up first,
      // matching the forward encode below.
      override fun encode(writer: ReverseProtoWriter, value: SetYmcuSpeedResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
      }

      override fun encode(writer: ProtoWriter, value: SetYmcuSpeedResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1,
            value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetYmcuSpeedResp {
        // Locals start at the proto3 defaults, so an absent field decodes as 0. If a tag repeats,
        // the last value read wins.
        var timestamp_us: Long = 0L
        var status: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            -1 -> break
            // UINT64 is held in a signed Long, so wire values of 2^63 or more read back as
            // negative numbers and print that way in toString.
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetYmcuSpeedResp(
            timestamp_us = timestamp_us,
            status = status,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // No field is marked redacted, so only the unknown bytes are dropped and both known values
      // are kept.
      override fun redact(value: SetYmcuSpeedResp): SetYmcuSpeedResp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
