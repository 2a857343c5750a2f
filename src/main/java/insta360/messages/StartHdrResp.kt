/*
 * Models a proto3 message from start_hdr.proto that declares no fields. All of its state is the
 * unknown-field bytes held by the base class. The adapter writes those bytes out as they are and
 * collects every decoded tag into them, so content from a sender with a larger schema is kept
 * through a decode and re-encode. equals and hashCode both look only at these bytes.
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

class StartHdrResp(
    unknownFields: ByteString = ByteString.EMPTY
) : Message<StartHdrResp, StartHdrResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Passing the bytes to the builder keeps a newBuilder().build() round trip equal to the
   * original.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Two instances are equal exactly when their preserved bytes match.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is StartHdrResp) return false
    if (unknownFields != other.unknownFields) return false
    return true
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  /**
   * The fixed text hides any preserved bytes.
   */
  override fun toString(): String = "StartHdrResp{}"

  fun copy(unknownFields: ByteString = this.unknownFields): StartHdrResp = StartHdrResp(unknownFields)

  class Builder : Message.Builder<StartHdrResp, Builder>() {
    override fun build(): StartHdrResp = StartHdrResp(
        unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<StartHdrResp> = object : ProtoAdapter<StartHdrResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      StartHdrResp::class, 
      "type.googleapis.com/insta360.messages.StartHdrResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/start_hdr.proto"
    ) {
      // The size equals the preserved byte count, so it is 0 for a default instance and agrees
      // with both encode methods.
      override fun encodedSize(value: StartHdrResp): Int {
        var size = value.unknownFields.size
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: StartHdrResp) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ProtoWriter, value: StartHdrResp) {
        writer.writeBytes(value.unknownFields)
      }

      // With no known tags, each tag before the -1 end marker is stored as an unknown field.
      override fun decode(reader: ProtoReader): StartHdrResp {
        val unknownFields = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            else -> reader.readUnknownField(tag)
          }
        }
        return StartHdrResp(
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Removing the preserved bytes leaves nothing else, so the result equals StartHdrResp().
      override fun redact(value: StartHdrResp): StartHdrResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
