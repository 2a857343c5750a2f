/*
 * Holds four proto3 scalar fields as an immutable Wire message and converts it to and from
 * protobuf bytes through the companion ADAPTER. A field equal to its default (empty string or
 * false) is never written, and an absent field decodes to that default, so an unset value and a
 * default value cannot be told apart. Tags the decoder does not know are kept as raw bytes in
 * unknownFields and written back on encode.
 */
package insta360.cloud.message

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * 导出指定ID列表的项目
 *
 * @param type 导出的类型
 * @param items ID列表
 * @param watermark 是否有水印
 * @param language 界面语言
 */
class DashboardUrlParam(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  @JvmField
  val type: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  @JvmField
  val items: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  @JvmField
  val watermark: Boolean = false,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  @JvmField
  val language: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<DashboardUrlParam, DashboardUrlParam.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies every field plus the retained unknown bytes, so building the result unchanged gives a
   * message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.type = type
    builder.items = items
    builder.watermark = watermark
    builder.language = language
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is DashboardUrlParam) return false
    // Unknown bytes take part in equality, so two messages with the same four fields but different
    // unread tags are not equal.
    if (unknownFields != other.unknownFields) return false
    if (type != other.type) return false
    if (items != other.items) return false
    if (watermark != other.watermark) return false
    if (language != other.language) return false
    return true
  }

  override fun hashCode(): Int {
    // The inherited hashCode slot holds 0 until first computed and then caches the result; a
    // combined hash that happens to be 0 is recomputed on each call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + type.hashCode()
      result = result * 37 + items.hashCode()
      result = result * 37 + watermark.hashCode()
      result = result * 37 + language.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """type=${sanitize(type)}"""
    result += """items=${sanitize(items)}"""
    // Strings pass through sanitize before printing, while the Boolean is printed as is.
    result += """watermark=$watermark"""
    result += """language=${sanitize(language)}"""
    return result.joinToString(prefix = "DashboardUrlParam{", separator = ", ", postfix = "}")
  }

  fun copy(
    type: String = this.type,
    items: String = this.items,
    watermark: Boolean = this.watermark,
    language: String = this.language,
    unknownFields: ByteString = this.unknownFields,
  ): DashboardUrlParam = DashboardUrlParam(type, items, watermark, language, unknownFields)

  /**
   * Mutable counterpart with the same defaults as the constructor; build also attaches any unknown
   * fields added to it, such as those copied in by newBuilder.
   */
  class Builder : Message.Builder<DashboardUrlParam, Builder>() {
    @JvmField
    var type: String = ""

    @JvmField
    var items: String = ""

    @JvmField
    var watermark: Boolean = false

    @JvmField
    var language: String = ""

    override fun build(): DashboardUrlParam = DashboardUrlParam(
      type = type,
      items = items,
      watermark = watermark,
      language = language,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<DashboardUrlParam> = object : ProtoAdapter<DashboardUrlParam>(
      FieldEncoding.LENGTH_DELIMITED, 
      DashboardUrlParam::class, 
      "type.googleapis.com/insta360.cloud.message.DashboardUrlParam",
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_dashboard.proto",
    ) {
      // Must count exactly the bytes that encode writes, and defaults add nothing. For example,
      // type "ab" alone costs a one-byte key, a one-byte length and two bytes of text, 4 in total,
      // and watermark true alone costs a key byte and a value byte, 2.
      override fun encodedSize(value: DashboardUrlParam): Int {
        var size = value.unknownFields.size
        if (value.type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.type)
        if (value.items != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.items)
        if (value.watermark != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.watermark)
        if (value.language != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.language)
        return size
      }

      // The reverse writer emits bytes back to front, so writing unknown fields first and tags
      // from 4 down to 1 yields the same order as the forward encode below: tags 1 to 4, then
      // unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: DashboardUrlParam) {
        writer.writeBytes(value.unknownFields)
        if (value.language != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.language)
        if (value.watermark != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.watermark)
        if (value.items != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.items)
        if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type)
      }

      override fun encode(writer: ProtoWriter, value: DashboardUrlParam) {
        if (value.type != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.type)
        if (value.items != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.items)
        if (value.watermark != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.watermark)
        if (value.language != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.language)
        writer.writeBytes(value.unknownFields)
      }

      // Fields start at their defaults and are overwritten as tags arrive; a tag repeated in the
      // input keeps its last value.
      override fun decode(reader: ProtoReader): DashboardUrlParam {
        var type = ""
        var items = ""
        var watermark = false
        var language = ""
        val token = reader.beginMessage()
        while (true) {
          val tag = reader.nextTag()
          // -1 marks the end of this message's bytes.
          if (tag == -1) break
          when (tag) {
            1 -> type = ProtoAdapter.STRING.decode(reader)
            2 -> items = ProtoAdapter.STRING.decode(reader)
            3 -> watermark = ProtoAdapter.BOOL.decode(reader)
            4 -> language = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        // endMessageAndGetUnknownFields closes the scope opened by beginMessage and returns the
        // bytes of the tags skipped by readUnknownField.
        return DashboardUrlParam(
          type = type,
          items = items,
          watermark = watermark,
          language = language,
          unknownFields = reader.endMessageAndGetUnknownFields(token)
        )
      }

      // Only unknown bytes are dropped; none of the four fields is marked for redaction, so their
      // values stay.
      override fun redact(value: DashboardUrlParam): DashboardUrlParam = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
