/*
 * Wraps an integer status as a protobuf message. The companion ADAPTER sizes, encodes and decodes
 * it, and the Builder, newBuilder and copy keep unknown fields intact across rebuilds. A status of
 * 0 is the proto3 default and is never written, so an absent field and an explicit 0 decode alike.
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

class ExecCmdResp(
  @WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val status: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExecCmdResp, ExecCmdResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Carries the unknown fields into the builder so a rebuilt message re-encodes them.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.status = status
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExecCmdResp) return false
    if (unknownFields != other.unknownFields) return false
    if (status != other.status) return false
    return true
  }

  /**
   * Once non-zero, the cached value in super.hashCode is reused; equal messages get equal hashes
   * because both mix the same unknown fields and status.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + status.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """status=$status"""
    return result.joinToString(prefix = "ExecCmdResp{", separator = ", ", postfix = "}")
  }

  fun copy(status: Int = this.status, unknownFields: ByteString = this.unknownFields):
      ExecCmdResp = ExecCmdResp(status, unknownFields)

  class Builder : Message.Builder<ExecCmdResp, Builder>() {
    @JvmField
    var status: Int = 0

    // A fresh builder builds the all-default message with status 0, which encodes to no bytes
    // apart from any unknown fields added.
    override fun build(): ExecCmdResp {
      return ExecCmdResp(
        status = status,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExecCmdResp> = object : ProtoAdapter<ExecCmdResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      ExecCmdResp::class, 
      "type.googleapis.com/insta360.messages.ExecCmdResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/exec_cmd.proto" 
    ) {
      override fun encodedSize(value: ExecCmdResp): Int {
        var size = value.unknownFields.size
        // INT32 writes a varint. Status 5 takes 2 bytes with its tag, while any negative status is
        // sign-extended and takes 10 bytes plus the tag.
        if (value.status != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.status)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ExecCmdResp) {
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer takes unknown fields first.
      override fun encode(writer: ReverseProtoWriter, value: ExecCmdResp) {
        writer.writeBytes(value.unknownFields)
        if (value.status != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.status)
      }

      override fun decode(reader: ProtoReader): ExecCmdResp {
        var status: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // The last tag 1 on the wire wins; unrecognized tags are kept as unknown fields rather
            // than dropped.
            1 -> status = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ExecCmdResp(
          status = status,
          unknownFields = unknownFields
        )
      }

      // Clears only the unknown fields; status is left as is.
      override fun redact(value: ExecCmdResp): ExecCmdResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
