/*
 * Defines a proto3 request message with a single uint64 field, param_version, held in a Kotlin
 * Long, plus the Wire adapter that sizes, encodes, decodes and redacts it. A value of 0 is the
 * identity value: it is never written, and a missing tag decodes back to 0. Unrecognized tags are
 * kept in unknownFields and written back out on encode.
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

class MissionBeginReq(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT64",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "paramVersion",
    schemaIndex = 0,
  )
  val param_version: Long = 0L,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MissionBeginReq, MissionBeginReq.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.param_version = param_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MissionBeginReq) return false
    if (unknownFields != other.unknownFields) return false
    if (param_version != other.param_version) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // The cache check on 0 means an instance whose computed hash is 0 is recomputed on every
      // call.
      result = result * 37 + param_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // param_version is printed even when it is 0.
    result += """param_version=$param_version"""
    return result.joinToString(prefix = "MissionBeginReq{", separator = ", ", postfix = "}")
  }

  fun copy(param_version: Long = this.param_version, unknownFields: ByteString = this.unknownFields):
      MissionBeginReq = MissionBeginReq(param_version, unknownFields)

  class Builder : Message.Builder<MissionBeginReq, Builder>() {
    @JvmField
    var param_version: Long = 0L

    override fun build(): MissionBeginReq = MissionBeginReq(param_version, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<MissionBeginReq> = object : ProtoAdapter<MissionBeginReq>(
      FieldEncoding.LENGTH_DELIMITED, 
      MissionBeginReq::class, 
      "type.googleapis.com/insta360.messages.fc.MissionBeginReq", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: MissionBeginReq): Int {
        var size = value.unknownFields.size
        // Worked example: param_version 300 adds 3 bytes, one for the tag-1 varint key and two for
        // the varint 300. A value of 0 adds nothing. Any negative Long, read as a large unsigned
        // number, takes 10 bytes.
        if (value.param_version != 0L) size += ProtoAdapter.UINT64.encodedSizeWithTag(1, value.param_version)
        return size
      }

      override fun encode(writer: ProtoWriter, value: MissionBeginReq) {
        if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.param_version)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: MissionBeginReq) {
        writer.writeBytes(value.unknownFields)
        // Writing unknownFields first on the reverse writer places them after param_version in the
        // final output, which matches the forward encoder.
        if (value.param_version != 0L) ProtoAdapter.UINT64.encodeWithTag(writer, 1, value.param_version)
      }

      override fun decode(reader: ProtoReader): MissionBeginReq {
        var param_version: Long = 0L
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // When tag 1 appears more than once, the last value read is kept.
            1 -> param_version = ProtoAdapter.UINT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return MissionBeginReq(
          param_version = param_version,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only unknownFields, so param_version is kept as it is.
      override fun redact(value: MissionBeginReq): MissionBeginReq = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
