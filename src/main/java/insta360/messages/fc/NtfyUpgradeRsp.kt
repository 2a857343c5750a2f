/*
 * Wraps one signed 32-bit field, ret_code, as an immutable Wire message. Its proto3 encoding lives
 * in the companion ADAPTER, which is tied to the ota.proto schema. Instances come from the
 * constructor, copy, Builder.build or ADAPTER.decode. newBuilder and copy carry unknown fields
 * along, so they survive a decode-encode round trip. ret_code is skipped on the wire when 0, so a
 * response holding 0 and one with no field at all decode to equal objects.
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

class NtfyUpgradeRsp(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#INT32",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      jsonName = "retCode"
  )
  @JvmField
  val ret_code: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<NtfyUpgradeRsp, NtfyUpgradeRsp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.ret_code = ret_code
    builder.addUnknownFields(unknownFields)
    return builder
  }

  fun copy(ret_code: Int = this.ret_code, unknownFields: ByteString = this.unknownFields):
      NtfyUpgradeRsp = NtfyUpgradeRsp(ret_code, unknownFields)

  /**
   * Unknown bytes are compared too, so equal ret_code values alone do not make two responses
   * equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is NtfyUpgradeRsp) return false
    if (unknownFields != other.unknownFields) return false
    if (ret_code != other.ret_code) return false
    return true
  }

  /**
   * Once non-zero, the value cached in the base hashCode field is reused. The hash is built from
   * the unknown-field hash first, then multiplied by 37 with ret_code added.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + ret_code.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Lists ret_code even when it is 0, although encoding omits it.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "ret_code=$ret_code"
    return result.joinToString(prefix = "NtfyUpgradeRsp{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<NtfyUpgradeRsp, Builder>() {
    @JvmField
    var ret_code: Int = 0

    override fun build(): NtfyUpgradeRsp = NtfyUpgradeRsp(
        ret_code,
        buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<NtfyUpgradeRsp> = object : ProtoAdapter<NtfyUpgradeRsp>(
        FieldEncoding.LENGTH_DELIMITED, 
        NtfyUpgradeRsp::class, 
        "type.googleapis.com/insta360.messages.fc.NtfyUpgradeRsp", 
        Syntax.PROTO_3, 
        null, 
        "ota.proto"
    ) {
      override fun encodedSize(value: NtfyUpgradeRsp): Int {
        var size = value.unknownFields.size
        // For example, ret_code = 1 adds 2 bytes, a tag plus a 1-byte varint. ret_code = -1 adds
        // 11, since INT32 negatives take a 10-byte varint.
        if (value.ret_code != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(1, value.ret_code)
        return size
      }

      // The reverse writer fills its buffer backwards, so unknown fields go in first.
      override fun encode(writer: ReverseProtoWriter, value: NtfyUpgradeRsp) {
        writer.writeBytes(value.unknownFields)
        if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
      }

      override fun encode(writer: ProtoWriter, value: NtfyUpgradeRsp) {
        // The known field comes before the unknown bytes, the reverse of the call order in the
        // ReverseProtoWriter overload. That way both produce identical bytes.
        if (value.ret_code != 0) ProtoAdapter.INT32.encodeWithTag(writer, 1, value.ret_code)
        writer.writeBytes(value.unknownFields)
      }

      // Bytes lacking tag 1 give ret_code = 0. A repeated tag 1 keeps its last value, and other
      // tags go into unknownFields.
      override fun decode(reader: ProtoReader): NtfyUpgradeRsp {
        var ret_code: Int = 0
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          when (tag) {
            1 -> ret_code = ProtoAdapter.INT32.decode(reader)
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return NtfyUpgradeRsp(
            ret_code = ret_code,
            unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      override fun redact(value: NtfyUpgradeRsp): NtfyUpgradeRsp = value.copy(
          unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
