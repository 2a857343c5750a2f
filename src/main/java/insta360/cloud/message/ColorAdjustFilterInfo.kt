package insta360.cloud.message

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Colour-adjust filter settings of a FilterInfo.
 * No file of the tree reads or sets a field of it, so it declares none: whatever fields it carries
 * are kept as unknown bytes, take part in equality, and are written back unchanged.
 */
class ColorAdjustFilterInfo(
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ColorAdjustFilterInfo, ColorAdjustFilterInfo.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().apply { addUnknownFields(unknownFields) }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ColorAdjustFilterInfo) return false
    return unknownFields == other.unknownFields
  }

  override fun hashCode(): Int = unknownFields.hashCode()

  override fun toString(): String = "ColorAdjustFilterInfo{}"

  fun copy(unknownFields: ByteString = this.unknownFields): ColorAdjustFilterInfo = ColorAdjustFilterInfo(unknownFields)

  class Builder : Message.Builder<ColorAdjustFilterInfo, Builder>() {
    override fun build(): ColorAdjustFilterInfo = ColorAdjustFilterInfo(buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ColorAdjustFilterInfo> = object : ProtoAdapter<ColorAdjustFilterInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      ColorAdjustFilterInfo::class,
      "type.googleapis.com/insta360.cloud.message.ColorAdjustFilterInfo",
      Syntax.PROTO_3,
      null,
      null
    ) {
      override fun encodedSize(value: ColorAdjustFilterInfo): Int = value.unknownFields.size

      override fun encode(writer: ProtoWriter, value: ColorAdjustFilterInfo) {
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: ColorAdjustFilterInfo) {
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): ColorAdjustFilterInfo {
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          reader.readUnknownField(tag)
        }
        return ColorAdjustFilterInfo(reader.endMessageAndGetUnknownFields(token))
      }

      override fun redact(value: ColorAdjustFilterInfo): ColorAdjustFilterInfo = value.copy(unknownFields = ByteString.EMPTY)
    }

    private const val serialVersionUID: Long = 0L
  }
}
