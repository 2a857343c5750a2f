/*
 * Models a proto3 response that holds a single unsigned status number, and serializes it with the
 * Wire ADAPTER in the companion object. decode turns bytes into an immutable message, encode and
 * encodedSize turn it back into bytes, and the Builder or copy produce changed versions. A status
 * of 0 is never written, so an empty payload decodes to status 0. Tags other than 1 are kept as
 * unknownFields and written after the status.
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

class FcpCameraSetAEValueResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<FcpCameraSetAEValueResp, FcpCameraSetAEValueResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the unknown bytes into the builder so that build() reproduces them unchanged.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is FcpCameraSetAEValueResp) return false
    // Equality requires identical unknown bytes as well as the same status.
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  override fun hashCode(): Int {
    // Reuses the hash cached in the base class. A result of 0 cannot be told apart from "not
    // cached" and is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    return result.joinToString(prefix = "FcpCameraSetAEValueResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    status: Int = this.status,
    unknownFields: ByteString = this.unknownFields,
  ): FcpCameraSetAEValueResp = FcpCameraSetAEValueResp(status, unknownFields)

  class Builder : Message.Builder<FcpCameraSetAEValueResp, Builder>() {
    @JvmField
    var status: Int = 0

    // buildUnknownFields supplies the unknown bytes added to the builder, or an empty value if
    // none were added.
    override fun build(): FcpCameraSetAEValueResp = FcpCameraSetAEValueResp(
      status = status,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<FcpCameraSetAEValueResp> = object :
        ProtoAdapter<FcpCameraSetAEValueResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      FcpCameraSetAEValueResp::class, 
      "type.googleapis.com/insta360.messages.fc.FcpCameraSetAEValueResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/fcp_camera.proto"
    ) {
      override fun encodedSize(value: FcpCameraSetAEValueResp): Int {
        var size = value.unknownFields.size
        // For status = 1 this adds 2 bytes: one key byte for tag 1 and one varint byte. For status
        // = 300 it adds 3, because 300 needs a two-byte varint.
        if (value.status != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: FcpCameraSetAEValueResp) {
        if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer emits unknown fields first, then the fields.
      override fun encode(writer: ReverseProtoWriter, value: FcpCameraSetAEValueResp) {
        // The reverse writer prepends, so the unknown bytes written here end up after the status,
        // matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): FcpCameraSetAEValueResp {
        var status = 0
        // If tag 1 appears more than once, each entry overwrites status, so the last one decoded
        // is kept.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> status = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return FcpCameraSetAEValueResp(
          status = status,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are removed. The status value is not redacted.
      override fun redact(value: FcpCameraSetAEValueResp): FcpCameraSetAEValueResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
    private const val serialVersionUID: Long = 0L
  }
}
