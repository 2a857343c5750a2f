/*
 * Defines an empty proto3 reply with no declared fields and converts it with Wire, the same way as
 * its request. Every tag that decoding meets is kept as unknown-field bytes, and encoding writes
 * back exactly those bytes. So a freshly built reply encodes to zero bytes, and a decoded reply
 * re-encodes unchanged.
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

class SetPresetCompositionResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<SetPresetCompositionResp, SetPresetCompositionResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetPresetCompositionResp) return false
    // With no declared fields, both equality and the hash in the next method rest on the unknown
    // bytes alone.
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The list is never filled, so this always returns SetPresetCompositionResp{} and never shows
    // the unknown bytes.
    return result.joinToString(", ", prefix = "SetPresetCompositionResp{", postfix = "}")
  }

  fun copy(unknownFields: ByteString = this.unknownFields): SetPresetCompositionResp =
      SetPresetCompositionResp(unknownFields)

  class Builder : Message.Builder<SetPresetCompositionResp, Builder>() {
    override fun build(): SetPresetCompositionResp {
      return SetPresetCompositionResp(
          buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    var ADAPTER: ProtoAdapter<SetPresetCompositionResp> = object :
        ProtoAdapter<SetPresetCompositionResp>(
            FieldEncoding.LENGTH_DELIMITED, 
            SetPresetCompositionResp::class, 
            "type.googleapis.com/insta360.messages.SetPresetCompositionResp",
            Syntax.PROTO_3, 
            null, 
            "commands/set_preset_composition.proto"
        ) {
      override fun encodedSize(value: SetPresetCompositionResp): Int {
        // The size is just the length of the retained unknown bytes, which is 0 for a reply built
        // from scratch.
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetPresetCompositionResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SetPresetCompositionResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SetPresetCompositionResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // Every tag falls into else, so each field read is kept as unknown bytes rather than
          // dropped.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return SetPresetCompositionResp(
            unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Redacting gives an empty reply that is equal to a newly built one.
      override fun redact(value: SetPresetCompositionResp): SetPresetCompositionResp =
          value.copy(unknownFields = ByteString.EMPTY)
    }
  }
}
