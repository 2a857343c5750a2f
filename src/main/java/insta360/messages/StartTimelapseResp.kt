/*
 * Defines a proto3 message with no declared fields, so an instance carries only the unknown bytes
 * it was built or decoded with. Encoding writes those bytes unchanged, and decoding routes every
 * tag into the unknown-field buffer, so fields a peer sends survive a decode and re-encode.
 * Equality, hashing, copying and redaction all come down to those unknown bytes.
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

/**
 * The default argument gives an empty message that encodes to zero bytes.
 */
class StartTimelapseResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<StartTimelapseResp, StartTimelapseResp.StartTimelapseRespBuilder>(ADAPTER, unknownFields) {
  override fun newBuilder(): StartTimelapseRespBuilder {
    val builder = StartTimelapseRespBuilder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal exactly when their unknown bytes match, so any two default instances
   * are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartTimelapseResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  /**
   * No cache is used here, and the hash is derived from the unknown bytes on each call.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * Prints no content, even when unknown bytes are present.
   */
  override fun toString(): String = "StartTimelapseResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartTimelapseResp =
    StartTimelapseResp(unknownFields)

  class StartTimelapseRespBuilder : Message.Builder<StartTimelapseResp, StartTimelapseRespBuilder>() {
    override fun build(): StartTimelapseResp = StartTimelapseResp(
      buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartTimelapseResp> = object : ProtoAdapter<StartTimelapseResp>(
      FieldEncoding.LENGTH_DELIMITED,
      StartTimelapseResp::class,
      "type.googleapis.com/insta360.messages.StartTimelapseResp",
      Syntax.PROTO_3,
      null,
      "commands/start_timelapse.proto"
    ) {
      // With nothing declared, the size is just the unknown byte count, which is 0 for a default
      // instance.
      override fun encodedSize(`value`: StartTimelapseResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, `value`: StartTimelapseResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, `value`: StartTimelapseResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): StartTimelapseResp {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          // No tag is declared, so every field read goes to reader.readUnknownField.
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        // The returned instance holds every field read in the loop as unknown bytes.
        return StartTimelapseResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Dropping the unknown bytes leaves an instance equal to StartTimelapseResp().
      override fun redact(`value`: StartTimelapseResp): StartTimelapseResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
