/*
 * An empty proto3 message with no declared fields. Every tag it receives ends up in unknownFields,
 * and ADAPTER writes those bytes back unchanged, so sizing, encoding and decoding all amount to
 * passing that byte string through.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class SetAppidResp (
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetAppidResp, SetAppidResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also {
    it.addUnknownFields(unknownFields)
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetAppidResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * Unlike the messages with fields, the hash is not cached and is just that of unknownFields.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // With no fields to list, this always yields SetAppidResp{}, even when unknownFields hold
    // bytes.
    return result.joinToString(prefix = "SetAppidResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    unknownFields: ByteString = this.unknownFields
  ): SetAppidResp = SetAppidResp(unknownFields)

  class Builder : Message.Builder<SetAppidResp, Builder>() {
    override fun build(): SetAppidResp = SetAppidResp(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetAppidResp> = object : ProtoAdapter<SetAppidResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetAppidResp::class, 
      "type.googleapis.com/insta360.messages.SetAppidResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/set_appid.proto"
    ) {
      override fun encodedSize(value: SetAppidResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetAppidResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetAppidResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetAppidResp {
        // Every tag goes to readUnknownField, so the returned bytes are the entire message body.
        val unknownFields = reader.forEachTag(reader::readUnknownField)
        return SetAppidResp(
          unknownFields = unknownFields
        )
      }

      // Redacting leaves an empty message, since unknownFields is all it holds.
      override fun redact(value: SetAppidResp): SetAppidResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
