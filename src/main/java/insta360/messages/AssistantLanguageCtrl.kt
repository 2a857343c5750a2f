/*
 * Holds two proto3 string settings, a voice language and a translation language, as an immutable
 * Wire message, and converts it to and from protobuf bytes. The companion ADAPTER does all the
 * wire work. encodedSize and both encode methods skip any empty string, and decode rebuilds an
 * instance from tags 1 and 2. Any other tag is kept in unknownFields, so re-encoding writes it
 * back out. Builder and copy let a caller change a field, while equals and hashCode cover the two
 * fields plus unknownFields; toString shows only the two fields.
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
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * 语音使用的语言和翻译语言。
 */
class AssistantLanguageCtrl(
  /**
   * 语音语言
   */
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "voiceLanguage",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val voice_language: String = "",
  /**
   * 翻译语言
   */
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "translateLanguage",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val translate_language: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AssistantLanguageCtrl, AssistantLanguageCtrl.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the retained unknown bytes, so calling build() on the untouched builder
   * yields an equal message.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.voiceLanguage = voice_language
    builder.translateLanguage = translate_language
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Unknown fields take part in equality, so two messages with the same languages but different
   * unrecognised tags are not equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AssistantLanguageCtrl) return false
    if (unknownFields != other.unknownFields) return false
    if (voice_language != other.voice_language) return false
    if (translate_language != other.translate_language) return false
    return true
  }

  /**
   * The hash is cached in the inherited hashCode field, and 0 means it has not been computed yet.
   * A message whose hash really is 0 therefore recomputes it on every call.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + voice_language.hashCode()
      result = result * 37 + translate_language.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Both strings pass through sanitize before being joined, giving output such as
   * AssistantLanguageCtrl{voice_language=..., translate_language=...}. unknownFields are not
   * printed.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """voice_language=${sanitize(voice_language)}"""
    result += """translate_language=${sanitize(translate_language)}"""
    return result.joinToString(prefix = "AssistantLanguageCtrl{", separator = ", ", postfix = "}")
  }

  fun copy(
    voice_language: String = this.voice_language,
    translate_language: String = this.translate_language,
    unknownFields: ByteString = this.unknownFields,
  ): AssistantLanguageCtrl = AssistantLanguageCtrl(voice_language, translate_language, unknownFields)

  class Builder : Message.Builder<AssistantLanguageCtrl, Builder>() {
    @JvmField
    var voiceLanguage: String = ""

    @JvmField
    var translateLanguage: String = ""

    override fun build(): AssistantLanguageCtrl {
      return AssistantLanguageCtrl(
        voiceLanguage,
        translateLanguage,
        buildUnknownFields()
      )
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AssistantLanguageCtrl> = object :
        ProtoAdapter<AssistantLanguageCtrl>(
      FieldEncoding.LENGTH_DELIMITED,
      AssistantLanguageCtrl::class,
      "type.googleapis.com/insta360.messages.AssistantLanguageCtrl",
      Syntax.PROTO_3,
      null,
      "ai_feature.proto"
    ) {
      // The size must match what encode writes. For voice_language "en" this adds 4: one tag byte,
      // one length byte and two data bytes. An empty string adds nothing, because OMIT_IDENTITY
      // leaves default values out.
      override fun encodedSize(value: AssistantLanguageCtrl): Int {
        var size = value.unknownFields.size
        if (value.voice_language != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.voice_language)
        if (value.translate_language != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.translate_language)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AssistantLanguageCtrl) {
        if (value.voice_language != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.voice_language)
        if (value.translate_language != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.translate_language)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so fields are written last-first:
      // unknown bytes, then tag 2, then tag 1. The bytes then come out in the same order as the
      // forward encode.
      override fun encode(writer: ReverseProtoWriter, value: AssistantLanguageCtrl) {
        writer.writeBytes(value.unknownFields)
        if (value.translate_language != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.translate_language)
        if (value.voice_language != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.voice_language)
      }

      override fun decode(reader: ProtoReader): AssistantLanguageCtrl {
        var voiceLanguage: String = ""
        var translateLanguage: String = ""
        // forEachTag walks every field until the message ends and returns the bytes of the skipped
        // tags. A repeated tag 1 or 2 overwrites the earlier value, so the last one wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> voiceLanguage = ProtoAdapter.STRING.decode(reader)
            2 -> translateLanguage = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AssistantLanguageCtrl(
          voice_language = voiceLanguage,
          translate_language = translateLanguage,
          unknownFields = unknownFields
        )
      }

      // Redaction only drops unknown fields, and both language strings are kept as they are.
      override fun redact(value: AssistantLanguageCtrl): AssistantLanguageCtrl = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
