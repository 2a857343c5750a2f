/*
 * Holds three proto3 string fields at tags 1, 2 and 3, plus any unknown fields. The adapter leaves
 * out any field equal to the empty string when sizing and writing. On reading, it fills each field
 * from its tag, so missing tags decode as empty strings. Builder, newBuilder and copy move all
 * three strings and the unknown bytes between instances. equals, hashCode and toString each cover
 * all three fields in the same order.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.internal.sanitize
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * jsonName gives the camelCase key each field takes in JSON, while the Kotlin property keeps its
 * snake_case name.
 */
class SetActiveSensorDeviceResp(
  @field:WireField(
      tag = 1,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 0,
      jsonName = "mediaOffset"
  )
  @JvmField
  val media_offset: String = "",
  @field:WireField(
      tag = 2,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 1,
      jsonName = "mediaOffsetV3"
  )
  @JvmField
  val media_offset_v3: String = "",
  @field:WireField(
      tag = 3,
      adapter = "com.squareup.wire.ProtoAdapter#STRING",
      label = WireField.Label.OMIT_IDENTITY,
      schemaIndex = 2,
      jsonName = "mediaOffsetV6"
  )
  @JvmField
  val media_offset_v6: String = "",
  unknownFields: ByteString = ByteString.EMPTY
) : Message<SetActiveSensorDeviceResp, SetActiveSensorDeviceResp.Builder>(ADAPTER, unknownFields)
    {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.media_offset = media_offset
    builder.media_offset_v3 = media_offset_v3
    builder.media_offset_v6 = media_offset_v6
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetActiveSensorDeviceResp) return false
    if (unknownFields != other.unknownFields) return false
    if (media_offset != other.media_offset) return false
    if (media_offset_v3 != other.media_offset_v3) return false
    if (media_offset_v6 != other.media_offset_v6) return false
    return true
  }

  /**
   * The hash is computed once and stored in the base Message field unless the result is 0. It
   * folds in the unknown bytes, then media_offset, media_offset_v3 and media_offset_v6,
   * multiplying by 37 at each step.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + media_offset.hashCode()
      result = result * 37 + media_offset_v3.hashCode()
      result = result * 37 + media_offset_v6.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Each string goes through Wire's sanitize before the three parts are joined with commas inside
   * the braces.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """media_offset=${sanitize(media_offset)}"""
    result += """media_offset_v3=${sanitize(media_offset_v3)}"""
    result += """media_offset_v6=${sanitize(media_offset_v6)}"""
    return result.joinToString(prefix = "SetActiveSensorDeviceResp{", separator = ", ", postfix = "}")
  }

  fun copy(
    media_offset: String = this.media_offset,
    media_offset_v3: String = this.media_offset_v3,
    media_offset_v6: String = this.media_offset_v6,
    unknownFields: ByteString = this.unknownFields
  ): SetActiveSensorDeviceResp = SetActiveSensorDeviceResp(media_offset, media_offset_v3, media_offset_v6,
      unknownFields)

  /**
   * Builder fields start empty, so build() with nothing set gives the same value as the default
   * constructor.
   */
  class Builder : Message.Builder<SetActiveSensorDeviceResp, Builder>() {
    @JvmField
    var media_offset: String = ""

    @JvmField
    var media_offset_v3: String = ""

    @JvmField
    var media_offset_v6: String = ""

    override fun build(): SetActiveSensorDeviceResp {
      return SetActiveSensorDeviceResp(media_offset, media_offset_v3, media_offset_v6,
          buildUnknownFields())
    }
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<SetActiveSensorDeviceResp> = object :
        ProtoAdapter<SetActiveSensorDeviceResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      SetActiveSensorDeviceResp::class, 
      "type.googleapis.com/insta360.messages.SetActiveSensorDeviceResp", 
      PROTO_3, 
      null, 
      "commands/active_sensor_device.proto"
    ) {
      // Each non-empty field adds its key, length varint and UTF-8 bytes. For example,
      // media_offset "abc" adds 1 + 1 + 3 = 5 bytes, and an all-empty message costs only its
      // unknown bytes. This total must stay in step with both encode methods.
      override fun encodedSize(value: SetActiveSensorDeviceResp): Int {
        var size = value.unknownFields.size
        if (value.media_offset != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.media_offset)
        if (value.media_offset_v3 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.media_offset_v3)
        if (value.media_offset_v6 != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.media_offset_v6)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetActiveSensorDeviceResp) {
        if (value.media_offset != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.media_offset)
        if (value.media_offset_v3 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.media_offset_v3)
        if (value.media_offset_v6 != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.media_offset_v6)
        writer.writeBytes(value.unknownFields)
      }

      // Reverse writing runs tags 3 down to 1 after the unknown bytes. The finished buffer then
      // reads tags 1, 2, 3 and then the unknown fields, the same as the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: SetActiveSensorDeviceResp) {
        writer.writeBytes(value.unknownFields)
        if (value.media_offset_v6 != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.media_offset_v6)
        if (value.media_offset_v3 != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.media_offset_v3)
        if (value.media_offset != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.media_offset)
      }

      override fun decode(reader: ProtoReader): SetActiveSensorDeviceResp {
        var media_offset: String = ""
        var media_offset_v3: String = ""
        var media_offset_v6: String = ""
        // If a tag repeats, the later value overwrites the earlier one. Tags other than 1 to 3 are
        // kept as unknown fields, so re-encoding preserves them.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> media_offset = ProtoAdapter.STRING.decode(reader)
            2 -> media_offset_v3 = ProtoAdapter.STRING.decode(reader)
            3 -> media_offset_v6 = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SetActiveSensorDeviceResp(
          media_offset = media_offset,
          media_offset_v3 = media_offset_v3,
          media_offset_v6 = media_offset_v6,
          unknownFields = unknownFields
        )
      }

      // Redaction keeps all three strings and only empties unknownFields.
      override fun redact(value: SetActiveSensorDeviceResp): SetActiveSensorDeviceResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
