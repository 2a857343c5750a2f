/*
 * Carries a source and destination TranslateLanguage pair and converts it to and from protobuf
 * bytes via the companion ADAPTER. Both fields default to TRANSLATE_LANG_AUTO, which the adapter
 * treats as the unset value: it is never written, and a missing tag decodes back to it. Builder
 * and copy() are the ways to change values, and each keeps unknownFields so unrecognized data
 * round-trips. The size computation, the two encoders and the decoder share the same
 * skip-if-default rule and tag numbers, so a change to one must be made in all of them.
 */
package insta360.messages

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
 * jsonName gives the camelCase keys used for JSON, while the Kotlin properties keep the snake_case
 * proto names. Both fields use the same TranslateLanguage adapter and differ only by tag.
 */
class TranslateConfig(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.TranslateLanguage#ADAPTER",
    jsonName = "srcLanguage",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val src_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.TranslateLanguage#ADAPTER",
    jsonName = "dstLanguage",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  @JvmField
  val dst_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<TranslateConfig, TranslateConfig.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.src_language = src_language
    builder.dst_language = dst_language
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is TranslateConfig) return false
    // Equality includes unknown bytes, so a config decoded from data with extra tags differs from
    // one built with the same two languages.
    if (unknownFields != other.unknownFields) return false
    if (src_language != other.src_language) return false
    if (dst_language != other.dst_language) return false
    return true
  }

  override fun hashCode(): Int {
    // Computed once and stored in the inherited hashCode field. Each step multiplies the running
    // value by 37 before adding the next field's hash, so swapping source and destination usually
    // changes the result.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + src_language.hashCode()
      result = result * 37 + dst_language.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += "src_language=$src_language"
    result += "dst_language=$dst_language"
    return result.joinToString(prefix = "TranslateConfig{", separator = ", ", postfix = "}")
  }

  fun copy(
    src_language: TranslateLanguage = this.src_language,
    dst_language: TranslateLanguage = this.dst_language,
    unknownFields: ByteString = this.unknownFields
  ): TranslateConfig = TranslateConfig(src_language, dst_language, unknownFields)

  class Builder : Message.Builder<TranslateConfig, Builder>() {
    @JvmField
    var src_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO

    @JvmField
    var dst_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO

    override fun build(): TranslateConfig {
      return TranslateConfig(
        src_language = src_language,
        dst_language = dst_language,
        unknownFields = buildUnknownFields()
      )
    }
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<TranslateConfig> = object : ProtoAdapter<TranslateConfig>(
      FieldEncoding.LENGTH_DELIMITED, 
      TranslateConfig::class, 
      "type.googleapis.com/insta360.messages.TranslateConfig", 
      Syntax.PROTO_3, 
      null, 
      "ai_feature.proto"
    ) {
      // With both languages at AUTO and no unknown bytes, this returns 0 and the message encodes
      // to nothing. Setting only dst_language to a language whose enum number is below 128 gives 2
      // bytes: one key byte for tag 2 and one varint byte.
      override fun encodedSize(`value`: TranslateConfig): Int {
        var size = value.unknownFields.size
        if (value.src_language != TranslateLanguage.TRANSLATE_LANG_AUTO) size += TranslateLanguage.ADAPTER.encodedSizeWithTag(1, value.src_language)
        if (value.dst_language != TranslateLanguage.TRANSLATE_LANG_AUTO) size += TranslateLanguage.ADAPTER.encodedSizeWithTag(2, value.dst_language)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: TranslateConfig) {
        if (value.src_language != TranslateLanguage.TRANSLATE_LANG_AUTO) TranslateLanguage.ADAPTER.encodeWithTag(writer, 1, value.src_language)
        if (value.dst_language != TranslateLanguage.TRANSLATE_LANG_AUTO) TranslateLanguage.ADAPTER.encodeWithTag(writer, 2, value.dst_language)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: TranslateConfig) {
        writer.writeBytes(value.unknownFields)
        // Fields are written in descending tag order because the reverse writer prepends. The
        // resulting bytes list tag 1 before tag 2, matching the forward encoder.
        if (value.dst_language != TranslateLanguage.TRANSLATE_LANG_AUTO) TranslateLanguage.ADAPTER.encodeWithTag(writer, 2, value.dst_language)
        if (value.src_language != TranslateLanguage.TRANSLATE_LANG_AUTO) TranslateLanguage.ADAPTER.encodeWithTag(writer, 1, value.src_language)
      }

      override fun decode(reader: ProtoReader): TranslateConfig {
        var src_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO
        var dst_language: TranslateLanguage = TranslateLanguage.TRANSLATE_LANG_AUTO
        // Each local starts at AUTO, so empty input decodes to an all-AUTO config equal to
        // TranslateConfig().
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              src_language = TranslateLanguage.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> try {
              dst_language = TranslateLanguage.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return TranslateConfig(
          src_language = src_language,
          dst_language = dst_language,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields is cleared; both languages are kept as they were.
      override fun redact(`value`: TranslateConfig): TranslateConfig = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
