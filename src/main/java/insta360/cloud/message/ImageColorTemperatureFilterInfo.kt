/*
 * Wraps a single float, declared in ins_cloud_export_filter.proto under the schema name value, as
 * an immutable proto3 message whose companion ADAPTER reads and writes the protobuf wire format.
 * The float is written only when it is not zero, and unrecognized tags are carried along in
 * unknownFields through decode, encode, copy and newBuilder.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

class ImageColorTemperatureFilterInfo(
  @JvmField @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#FLOAT",
    label = WireField.Label.OMIT_IDENTITY,
    declaredName = "value",
    schemaIndex = 0
  )
  val value_: Float = 0F,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<ImageColorTemperatureFilterInfo, ImageColorTemperatureFilterInfo.Builder>(ADAPTER,
    unknownFields) {
  /**
   * The builder names its field value while the message property is value_; this method and
   * Builder.build are the two places that map one to the other.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ImageColorTemperatureFilterInfo) return false
    return unknownFields == other.unknownFields
        && value_ == other.value_
  }

  /**
   * Caches the hash in the inherited field; a result of zero is treated as not yet computed and is
   * redone on each call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + value_.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Prints under the property name value_, not the schema name value, and leaves the unknown
    // fields out.
    result += """value_=$value_"""
    return result.joinToString(prefix = "ImageColorTemperatureFilterInfo{", separator = ", ",
        postfix = "}")
  }

  fun copy(value_: Float = this.value_, unknownFields: ByteString = this.unknownFields):
      ImageColorTemperatureFilterInfo = ImageColorTemperatureFilterInfo(value_, unknownFields)

  class Builder : Message.Builder<ImageColorTemperatureFilterInfo, Builder>() {
    @JvmField
    var value: Float = 0F

    override fun build(): ImageColorTemperatureFilterInfo = ImageColorTemperatureFilterInfo(
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<ImageColorTemperatureFilterInfo> = object :
        ProtoAdapter<ImageColorTemperatureFilterInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      ImageColorTemperatureFilterInfo::class,
      "type.googleapis.com/insta360.cloud.message.ImageColorTemperatureFilterInfo",
      Syntax.PROTO_3,
      null,
      "ins_cloud_export_filter.proto"
    ) {
      // equals() keeps -0.0 apart from 0.0, so a negative zero is still written
      override fun encodedSize(value: ImageColorTemperatureFilterInfo): Int {
        var size = value.unknownFields.size
        // Every non-zero float costs 5 bytes, one tag byte for tag 1 plus four fixed bytes, so
        // 6500F gives a size of 5 plus any unknown-field bytes.
        if (!value.value_.equals(0F)) size += ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.value_)
        return size
      }

      override fun encode(writer: ProtoWriter, value: ImageColorTemperatureFilterInfo) {
        if (!value.value_.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      // Written back to front, unknown fields first and then the float, which yields the same
      // bytes as the forward encode.
      override fun encode(writer: ReverseProtoWriter, value: ImageColorTemperatureFilterInfo) {
        writer.writeBytes(value.unknownFields)
        if (!value.value_.equals(0F)) ProtoAdapter.FLOAT.encodeWithTag(writer, 1, value.value_)
      }

      override fun decode(reader: ProtoReader): ImageColorTemperatureFilterInfo {
        var value_: Float = 0F
        // If tag 1 appears more than once the last value wins; if it is missing, the field stays
        // 0F.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> value_ = ProtoAdapter.FLOAT.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ImageColorTemperatureFilterInfo(
          value_ = value_,
          unknownFields = unknownFields
        )
      }

      // Only the unknown-field bytes are dropped; the float is not marked redacted and is kept.
      override fun redact(value: ImageColorTemperatureFilterInfo): ImageColorTemperatureFilterInfo =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
