package insta360.messages

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Extra metadata that capture commands (StartCapture, StopCapture, TakePicture, ...) hand to the camera.
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class ExtraMetadata(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ExtraMetadata, ExtraMetadata.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ExtraMetadata) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "ExtraMetadata{}"

  fun copy(unknownFields: ByteString = this.unknownFields): ExtraMetadata = ExtraMetadata(unknownFields)

  class Builder : Message.Builder<ExtraMetadata, Builder>() {
    override fun build(): ExtraMetadata = ExtraMetadata(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ExtraMetadata> = object : ProtoAdapter<ExtraMetadata>(
      FieldEncoding.LENGTH_DELIMITED,
      ExtraMetadata::class,
      "type.googleapis.com/insta360.messages.ExtraMetadata",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: ExtraMetadata): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: ExtraMetadata) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ExtraMetadata) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ExtraMetadata {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return ExtraMetadata(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: ExtraMetadata): ExtraMetadata = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
