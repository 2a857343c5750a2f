/*
 * Wraps one CodecId enum value as a proto3 Wire message, with the companion ADAPTER handling bytes
 * and the Builder and copy producing new instances. NONECODEC acts as the default: it is never
 * written, and an absent field decodes to it. Enum numbers that CodecId does not define are kept
 * as unknown fields rather than lost.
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

/**
 * 返回编解码器
 */
class EnumCodecIdValue(
  @field:WireField(
    tag = 1,
    declaredName = "value",
    adapter = "insta360.cloud.message.CodecId#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val value_: CodecId = CodecId.NONECODEC,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<EnumCodecIdValue, EnumCodecIdValue.Builder>(ADAPTER, unknownFields) {
  /**
   * The Builder names its field value while the message property is value_; the schema name is
   * value, as declaredName records.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.value = value_
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EnumCodecIdValue) return false
    // Unknown bytes count toward equality, so an instance holding an unrecognized codec number
    // differs from a plain default one.
    if (unknownFields != other.unknownFields) return false
    if (value_ != other.value_) return false
    return true
  }

  override fun hashCode(): Int {
    // Cached in the inherited hashCode slot; a computed 0 is recomputed on every call.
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
    result += """value_=$value_"""
    return result.joinToString(prefix = "EnumCodecIdValue{", separator = ", ", postfix = "}")
  }

  fun copy(
    value_: CodecId = this.value_,
    unknownFields: ByteString = this.unknownFields,
  ): EnumCodecIdValue = EnumCodecIdValue(value_, unknownFields)

  class Builder : Message.Builder<EnumCodecIdValue, Builder>() {
    @JvmField
    var value: CodecId = CodecId.NONECODEC

    override fun build(): EnumCodecIdValue = EnumCodecIdValue(
      value_ = value,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<EnumCodecIdValue> = object : ProtoAdapter<EnumCodecIdValue>(
      FieldEncoding.LENGTH_DELIMITED, 
      EnumCodecIdValue::class, 
      "type.googleapis.com/insta360.cloud.message.EnumCodecIdValue",
      Syntax.PROTO_3, 
      null, 
      "ins_export_information.proto",
    ) {
      // Matches encode: NONECODEC adds nothing, and any other value adds the tag-1 key plus the
      // enum's varint.
      override fun encodedSize(value: EnumCodecIdValue): Int {
        var size = value.unknownFields.size
        if (value.value_ != CodecId.NONECODEC) size += CodecId.ADAPTER.encodedSizeWithTag(1, value.value_)
        return size
      }

      // Back-to-front writer, so unknown bytes go in first in order to come out after field 1.
      override fun encode(writer: ReverseProtoWriter, value: EnumCodecIdValue) {
        writer.writeBytes(value.unknownFields)
        if (value.value_ != CodecId.NONECODEC) CodecId.ADAPTER.encodeWithTag(writer, 1, value.value_)
      }

      override fun encode(writer: ProtoWriter, value: EnumCodecIdValue) {
        if (value.value_ != CodecId.NONECODEC) CodecId.ADAPTER.encodeWithTag(writer, 1, value.value_)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): EnumCodecIdValue {
        var value: CodecId = CodecId.NONECODEC
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          when (tag) {
            // A number missing from CodecId raises EnumConstantNotFoundException. For example, 99
            // under tag 1 is stored as an unknown varint field with tag 1 and value 99, value
            // keeps whatever it held before, and re-encoding writes the 99 back after any known
            // field.
            1 -> try {
              value = CodecId.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return EnumCodecIdValue(
          value_ = value,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only the unknown bytes are cleared, which also drops any unrecognized codec number kept
      // there.
      override fun redact(value: EnumCodecIdValue): EnumCodecIdValue = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
