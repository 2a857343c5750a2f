/*
 * Carries a proto3 reply made of a signed status under tag 1 and an unsigned value under tag 2
 * (timestamp_ms), and encodes and decodes it with the Wire library. All wire work goes through the
 * companion ADAPTER. The Builder and copy build new immutable instances from these fields and any
 * unknown bytes. A zero field is left off the wire, so decoding gives 0 for any tag that is
 * absent.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

class UpdateAsrResultResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val status: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "timestampMs",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val timestamp_ms: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<UpdateAsrResultResp, UpdateAsrResultResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.timestampMs = timestamp_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdateAsrResultResp) return false
    // Two replies with matching fields still differ if they carry different unrecognized bytes.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (timestamp_ms != other.timestamp_ms) return false
    return true
  }

  /**
   * The result is kept in the base class once it is computed; a hash that is itself 0 looks
   * uncomputed and is rebuilt on each call.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      result = result * 37 + timestamp_ms.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Both fields always appear in the text, even when they are zero; unknown bytes are never shown.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """timestamp_ms=$timestamp_ms"""
    return result.joinToString(prefix = "UpdateAsrResultResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    status: Int = this.status,
    timestamp_ms: Int = this.timestamp_ms,
    unknownFields: ByteString = this.unknownFields,
  ): UpdateAsrResultResp = UpdateAsrResultResp(status, timestamp_ms, unknownFields)

  class Builder : Message.Builder<UpdateAsrResultResp, Builder>() {
    @JvmField
    var status: Int = 0

    @JvmField
    var timestampMs: Int = 0

    override fun build(): UpdateAsrResultResp = UpdateAsrResultResp(
      status = status,
      timestamp_ms = timestampMs,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdateAsrResultResp> = object : ProtoAdapter<UpdateAsrResultResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdateAsrResultResp::class, 
      "type.googleapis.com/insta360.messages.fc.UpdateAsrResultResp", 
      PROTO_3, 
      null, 
      "commands/fc_asr.proto"
    ) {
      // Counts only non-zero fields, the same ones that encode writes. Example: timestamp_ms 1000
      // needs a 2-byte varint, so with its tag byte it adds 3 bytes.
      override fun encodedSize(`value`: UpdateAsrResultResp): Int {
        var size = value.unknownFields.size
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        // The value is held in a Kotlin Int, so anything at or above 2^31 on the wire reads back
        // as negative and is written again as a 5-byte varint.
        if (value.timestamp_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.timestamp_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UpdateAsrResultResp): Unit {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        if (value.timestamp_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.timestamp_ms)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer receives the fields back to front.
      override fun encode(writer: ReverseProtoWriter, `value`: UpdateAsrResultResp): Unit {
        // Written first so that it ends up after both fields, as in the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.timestamp_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.timestamp_ms)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      // If a tag appears more than once, the last value wins; any other tag is kept by forEachTag
      // as unknown bytes.
      override fun decode(reader: ProtoReader): UpdateAsrResultResp {
        var status: Int = 0
        var timestamp_ms: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> status = ProtoAdapter.INT32.decode(reader)
            2 -> timestamp_ms = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UpdateAsrResultResp(
          status = status,
          timestamp_ms = timestamp_ms,
          unknownFields = unknownFields
        )
      }

      // No field is redacted, so the result differs from the input only in having no unknown
      // bytes.
      override fun redact(`value`: UpdateAsrResultResp): UpdateAsrResultResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
