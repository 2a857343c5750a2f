/*
 * Defines a proto3 message with no declared fields, listed in the same proto file as
 * SwitchTrackTarget, together with its Wire adapter. Every byte it decodes is treated as unknown
 * and retained. Encoding a decoded instance writes those bytes back unchanged, while a freshly
 * built instance encodes to zero bytes. Equality, hashing, copy and the builder all work on those
 * retained bytes alone.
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

class SwitchTrackTargetResp(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SwitchTrackTargetResp, SwitchTrackTargetResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SwitchTrackTargetResp) return false
    return unknownFields == other.unknownFields
  }

  /**
   * The hash is recomputed on every call from the unknown bytes only, rather than cached in the
   * base class, and it matches what equals compares.
   */
  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String {
    // The unknown bytes are left out of the text, so instances that differ only in those bytes
    // print the same.
    return "SwitchTrackTargetResp{}"
  }

  fun copy(unknownFields: ByteString = this.unknownFields): SwitchTrackTargetResp =
    SwitchTrackTargetResp(unknownFields)

  class Builder : Message.Builder<SwitchTrackTargetResp, Builder>() {
    override fun build(): SwitchTrackTargetResp = SwitchTrackTargetResp(
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SwitchTrackTargetResp> = object : ProtoAdapter<SwitchTrackTargetResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SwitchTrackTargetResp::class, 
      "type.googleapis.com/insta360.messages.SwitchTrackTargetResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/switch_track_target.proto"
    ) {
      override fun encodedSize(value: SwitchTrackTargetResp): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: SwitchTrackTargetResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: SwitchTrackTargetResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): SwitchTrackTargetResp {
        val token = reader.beginMessage()
        // Every tag goes to readUnknownField. The token from beginMessage is then passed to
        // endMessageAndGetUnknownFields so the reader closes this message and returns the
        // collected bytes.
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            else -> reader.readUnknownField(tag)
          }
        }
        return SwitchTrackTargetResp(
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Clearing the unknown bytes leaves an instance equal to a default-constructed one, since
      // those bytes are its only content.
      override fun redact(value: SwitchTrackTargetResp): SwitchTrackTargetResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
