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
 * Timelapse settings (Set/GetTimelapseOptions).
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class TimelapseOptions(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TimelapseOptions, TimelapseOptions.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TimelapseOptions) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "TimelapseOptions{}"

  fun copy(unknownFields: ByteString = this.unknownFields): TimelapseOptions = TimelapseOptions(unknownFields)

  class Builder : Message.Builder<TimelapseOptions, Builder>() {
    override fun build(): TimelapseOptions = TimelapseOptions(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<TimelapseOptions> = object : ProtoAdapter<TimelapseOptions>(
      FieldEncoding.LENGTH_DELIMITED,
      TimelapseOptions::class,
      "type.googleapis.com/insta360.messages.TimelapseOptions",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: TimelapseOptions): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: TimelapseOptions) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: TimelapseOptions) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): TimelapseOptions {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return TimelapseOptions(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: TimelapseOptions): TimelapseOptions = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
