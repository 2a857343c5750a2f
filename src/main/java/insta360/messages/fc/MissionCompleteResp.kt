/*
 * Defines a proto3 message with an unsigned 64-bit timestamp and a signed 32-bit status, together
 * with its Wire adapter. Instances come from the constructor, copy, Builder.build() or
 * ADAPTER.decode, all through the same constructor. Zero-valued fields are skipped on encode and
 * restored as zero on decode, so an absent field and a zero field look the same.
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

class MissionCompleteResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "timestampUs",
    schemaIndex = 0,
  )
  @JvmField
  val timestamp_us: Long = 0L,
  @WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionCompleteResp, MissionCompleteResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.timestamp_us = timestamp_us
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality includes the retained unknown bytes as well as both fields.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionCompleteResp) return false
    if (unknownFields != other.unknownFields) return false
    if (timestamp_us != other.timestamp_us) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    // Zero in the base field means the hash is not yet computed. A computed hash of zero is
    // therefore never cached and is rebuilt on each call.
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + timestamp_us.hashCode()
      result = result * 37 + status.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Unknown fields are left out, so messages that differ only there print the same.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """timestamp_us=$timestamp_us"""
    result += """status=$status"""
    return result.joinToString(prefix = "MissionCompleteResp{", separator = ", ", postfix = "}")
  }

  /**
   * Named arguments are timestampUs and status, not the underscore property names.
   */
  fun copy(
    timestampUs: Long = timestamp_us,
    status: Int = this.status,
    unknownFields: ByteString = this.unknownFields,
  ): MissionCompleteResp = MissionCompleteResp(timestampUs, status, unknownFields)

  class Builder : Message.Builder<MissionCompleteResp, Builder>() {
    @JvmField
    var timestamp_us: Long = 0L

    @JvmField
    var status: Int = 0

    override fun build(): MissionCompleteResp = MissionCompleteResp(
      timestamp_us, status, buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<MissionCompleteResp> = object : ProtoAdapter<MissionCompleteResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionCompleteResp::class, 
      "type.googleapis.com/insta360.messages.fc.MissionCompleteResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      // Example: timestamp_us = 300 and status = 0 give 3 bytes, one key byte plus a two-byte
      // varint for 300, with status skipped. Unknown bytes add their raw length.
      override fun encodedSize(value: MissionCompleteResp): Int {
        var size = value.unknownFields.size
        if (value.timestamp_us != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.timestamp_us)
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: MissionCompleteResp) {
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        // Unknown bytes follow the known tags, so field order in the output may differ from the
        // decoded input.
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written back to front so the finished bytes match the forward encoder: unknown
      // bytes first, then status, then timestamp.
      override fun encode(writer: ReverseProtoWriter, value: MissionCompleteResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.status)
        if (value.timestamp_us != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.timestamp_us)
      }

      override fun decode(reader: ProtoReader): MissionCompleteResp {
        var timestamp_us: Long = 0L
        var status: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 signals the end of this message's bytes. A tag seen twice keeps its last value, and
          // any tag other than 1 or 2 is stored in unknownFields.
          if (tag == -1) break
          when (tag) {
            1 -> timestamp_us = ProtoAdapter.UINT64.decode(reader)
            2 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return MissionCompleteResp(
          timestamp_us = timestamp_us,
          status = status,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are cleared; timestamp and status pass through unchanged.
      override fun redact(value: MissionCompleteResp): MissionCompleteResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
