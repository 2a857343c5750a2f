/*
 * Holds a proto3 reply with a signed status under tag 1 and an unsigned value under tag 2
 * (timestamp_ms), and turns it into bytes and back through the Wire library. The companion ADAPTER
 * does all the sizing, encoding and decoding. newBuilder and Builder carry the same two fields
 * plus any unknown bytes, so a message can be rebuilt with changes. Fields at zero are never
 * written, so decoding an empty buffer gives status 0 and timestamp_ms 0.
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

class UpdateAsrNlpResultResp(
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
) : Message<UpdateAsrNlpResultResp, UpdateAsrNlpResultResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.timestampMs = timestamp_ms
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown bytes take part, so two replies with equal fields but different unrecognized data are
   * not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is UpdateAsrNlpResultResp) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    if (timestamp_ms != other.timestamp_ms) return false
    return true
  }

  /**
   * The hash is cached in the base-class field, where zero means not yet computed, so a message
   * whose hash works out to 0 recomputes it on every call.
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

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    result += """timestamp_ms=$timestamp_ms"""
    return result.joinToString(prefix = "UpdateAsrNlpResultResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    status: Int = this.status,
    timestamp_ms: Int = this.timestamp_ms,
    unknownFields: ByteString = this.unknownFields,
  ): UpdateAsrNlpResultResp = UpdateAsrNlpResultResp(status, timestamp_ms, unknownFields)

  /**
   * Both fields start at zero, the proto3 defaults; build() attaches whatever was added through
   * addUnknownFields.
   */
  class Builder : Message.Builder<UpdateAsrNlpResultResp, Builder>() {
    @JvmField
    var status: Int = 0

    @JvmField
    var timestampMs: Int = 0

    override fun build(): UpdateAsrNlpResultResp = UpdateAsrNlpResultResp(
      status = status,
      timestamp_ms = timestampMs,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<UpdateAsrNlpResultResp> = object : ProtoAdapter<UpdateAsrNlpResultResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      UpdateAsrNlpResultResp::class, 
      "type.googleapis.com/insta360.messages.fc.UpdateAsrNlpResultResp", 
      PROTO_3, 
      null, 
      "commands/fc_asr.proto"
    ) {
      // Must agree with both encode methods, counting a field only when it is non-zero. Example:
      // status 1 and timestamp_ms 0 with no unknown bytes give 2 bytes, one for the tag and one
      // for the value.
      override fun encodedSize(`value`: UpdateAsrNlpResultResp): Int {
        var size = value.unknownFields.size
        // A negative status is sign-extended, so it takes a 10-byte varint plus the tag.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        if (value.timestamp_ms != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(2,
            value.timestamp_ms)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: UpdateAsrNlpResultResp): Unit {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        if (value.timestamp_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.timestamp_ms)
        // Unknown bytes follow the known fields, so they move to the end but keep their own order.
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer receives the fields back to front.
      override fun encode(writer: ReverseProtoWriter, `value`: UpdateAsrNlpResultResp): Unit {
        // This goes in first so that it comes out last, giving the same layout as the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.timestamp_ms != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 2,
            value.timestamp_ms)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      // A tag that is missing leaves its field at 0; if a tag repeats, the last value read wins.
      override fun decode(reader: ProtoReader): UpdateAsrNlpResultResp {
        var status: Int = 0
        var timestamp_ms: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> status = ProtoAdapter.INT32.decode(reader)
            2 -> timestamp_ms = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return UpdateAsrNlpResultResp(
          status = status,
          timestamp_ms = timestamp_ms,
          unknownFields = unknownFields
        )
      }

      // Neither field is redacted, so only the unknown bytes are dropped.
      override fun redact(`value`: UpdateAsrNlpResultResp): UpdateAsrNlpResultResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
