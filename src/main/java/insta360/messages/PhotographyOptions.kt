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
 * Photography option values of one function mode (Set/GetPhotographyOptions, NotificationPhotographyOptions).
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class PhotographyOptions(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PhotographyOptions, PhotographyOptions.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PhotographyOptions) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "PhotographyOptions{}"

  fun copy(unknownFields: ByteString = this.unknownFields): PhotographyOptions = PhotographyOptions(unknownFields)

  class Builder : Message.Builder<PhotographyOptions, Builder>() {
    override fun build(): PhotographyOptions = PhotographyOptions(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<PhotographyOptions> = object : ProtoAdapter<PhotographyOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      PhotographyOptions::class,
      "type.googleapis.com/insta360.messages.PhotographyOptions",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: PhotographyOptions): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: PhotographyOptions) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: PhotographyOptions) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): PhotographyOptions {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return PhotographyOptions(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: PhotographyOptions): PhotographyOptions = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
