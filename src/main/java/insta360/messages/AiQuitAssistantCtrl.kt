/*
 * Defines a proto3 message with no declared fields, read and written through Square Wire. Decoding
 * stores every field it meets as unknown bytes, and encoding writes those bytes back unchanged, so
 * fields received from the wire survive a round trip. Equality, hashing and encoded size all
 * depend on those bytes alone.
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

class AiQuitAssistantCtrl(
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AiQuitAssistantCtrl, AiQuitAssistantCtrl.Builder>(ADAPTER, unknownFields) {
  /**
   * Only unknownFields can differ, so a copy made with the default argument equals the original.
   */
  fun copy(unknownFields: ByteString = this.unknownFields): AiQuitAssistantCtrl =
      AiQuitAssistantCtrl(unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AiQuitAssistantCtrl) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Prints no content even when unknown bytes are held, so two unequal instances print the same
   * text.
   */
  override fun toString(): String = "AiQuitAssistantCtrl{}"

  class Builder : Message.Builder<AiQuitAssistantCtrl, Builder>() {
    override fun build(): AiQuitAssistantCtrl = AiQuitAssistantCtrl(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AiQuitAssistantCtrl> = object : ProtoAdapter<AiQuitAssistantCtrl>(
      FieldEncoding.LENGTH_DELIMITED, 
      AiQuitAssistantCtrl::class, 
      "type.googleapis.com/insta360.messages.AiQuitAssistantCtrl", 
      Syntax.PROTO_3, 
      null, "ai_feature.proto"
    ) {
      override fun encodedSize(`value`: AiQuitAssistantCtrl): Int {
        var size = `value`.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: AiQuitAssistantCtrl) {
        writer.writeBytes(`value`.unknownFields)
      }

      override fun encode(writer: ProtoWriter, `value`: AiQuitAssistantCtrl) {
        writer.writeBytes(`value`.unknownFields)
      }

      // Every tag goes to readUnknownField until nextTag returns -1 at the message end.
      // endMessageAndGetUnknownFields then returns the bytes collected since beginMessage.
      override fun decode(reader: ProtoReader): AiQuitAssistantCtrl {
        val unknownFields = reader.beginMessage()
        while (true) {
          val token = reader.nextTag()
          when (token) {
            -1 -> break
            else -> reader.readUnknownField(token)
          }
        }
        return AiQuitAssistantCtrl(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Dropping the unknown bytes leaves a value that encodes to zero bytes and equals
      // AiQuitAssistantCtrl().
      override fun redact(`value`: AiQuitAssistantCtrl): AiQuitAssistantCtrl = `value`.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
