/*
 * Describes a preview setting made of a temporary-view flag, a FunctionMode and an optional
 * PresetInfo, and turns it into and out of protobuf bytes through the companion ADAPTER. Each
 * field is written only when it differs from its proto3 default (false, FUNCTION_MODE_NORMAL,
 * null). Decoding reads tags until the message ends. It keeps unrecognised tags, and enum numbers
 * it cannot map, as unknown fields so that encoding again writes them back. The Builder, copy and
 * newBuilder carry the same four values, so a changed copy can be made without changing the
 * original.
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

class PreviewModeInfo(
  @field:WireField(
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    jsonName = "tempView",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
    tag = 1
  )
  @JvmField
  val temp_view: Boolean = false,
  @field:WireField(
    adapter = "insta360.messages.FunctionMode#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
    tag = 2
  )
  @JvmField
  val mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL,
  @field:WireField(
    adapter = "insta360.messages.PresetInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
    tag = 3
  )
  @JvmField
  val info: PresetInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<PreviewModeInfo, PreviewModeInfo.Builder>(ADAPTER, unknownFields) {
  fun copy(
    temp_view: Boolean = this.temp_view,
    mode: FunctionMode = this.mode,
    info: PresetInfo? = this.info,
    unknownFields: ByteString = this.unknownFields
  ): PreviewModeInfo = PreviewModeInfo(temp_view, mode, info, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PreviewModeInfo) return false
    // The preserved unknown bytes take part in equality alongside the three fields.
    if (unknownFields != other.unknownFields) return false
    if (temp_view != other.temp_view) return false
    if (mode != other.mode) return false
    if (info != other.info) return false
    return true
  }

  /**
   * The hash is cached in the inherited field, with 0 meaning not computed. A null info counts as
   * 0 in the chain.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + temp_view.hashCode()
      result = result * 37 + mode.hashCode()
      result = result * 37 + (info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.tempView = temp_view
    builder.mode = mode
    builder.info = info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """temp_view=$temp_view"""
    result += """mode=$mode"""
    // The flag and mode are always shown. Info appears only when present.
    if (info != null) result += """info=$info"""
    return result.joinToString(prefix = "PreviewModeInfo{", separator = ", ", postfix = "}")
  }

  /**
   * Field order here differs from the constructor, but build() passes them by position as
   * tempView, mode, info.
   */
  class Builder : Message.Builder<PreviewModeInfo, Builder>() {
    @JvmField
    var tempView: Boolean = false
    @JvmField
    var info: PresetInfo? = null
    @JvmField
    var mode: FunctionMode = FunctionMode.FUNCTION_MODE_NORMAL

    override fun build(): PreviewModeInfo = PreviewModeInfo(tempView, mode, info, buildUnknownFields())
  }

  companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    val ADAPTER: ProtoAdapter<PreviewModeInfo> = object : ProtoAdapter<PreviewModeInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      PreviewModeInfo::class, 
      "type.googleapis.com/insta360.messages.PreviewModeInfo",
      Syntax.PROTO_3,
      null,
      "options.proto"
    ) {
      // Must agree with both encode methods. For example, temp_view true with the other fields at
      // their defaults gives one key byte for tag 1 plus one value byte, which is 2 bytes.
      override fun encodedSize(value: PreviewModeInfo): Int {
        var size = value.unknownFields.size
        if (value.temp_view) size += ProtoAdapter.BOOL.encodedSizeWithTag(1, value.temp_view)
        if (value.mode != FunctionMode.FUNCTION_MODE_NORMAL) {
          size += FunctionMode.ADAPTER.encodedSizeWithTag(2, value.mode)
        }
        if (value.info != null) size += PresetInfo.ADAPTER.encodedSizeWithTag(3, value.info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: PreviewModeInfo) {
        if (value.temp_view) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.temp_view)
        if (value.mode != FunctionMode.FUNCTION_MODE_NORMAL) {
          FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
        }
        if (value.info != null) PresetInfo.ADAPTER.encodeWithTag(writer, 3, value.info)
        writer.writeBytes(value.unknownFields)
      }

      // Fields go in last-to-first because the reverse writer prepends. The result is ordered tag
      // 1, 2, 3, then unknown fields, as in the forward encoder.
      override fun encode(writer: ReverseProtoWriter, value: PreviewModeInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.info != null) PresetInfo.ADAPTER.encodeWithTag(writer, 3, value.info)
        if (value.mode != FunctionMode.FUNCTION_MODE_NORMAL) {
          FunctionMode.ADAPTER.encodeWithTag(writer, 2, value.mode)
        }
        if (value.temp_view) ProtoAdapter.BOOL.encodeWithTag(writer, 1, value.temp_view)
      }

      override fun decode(reader: ProtoReader): PreviewModeInfo {
        var temp_view = false
        var mode = FunctionMode.FUNCTION_MODE_NORMAL
        var info: PresetInfo? = null
        val token = reader.beginMessage()
        
        while (true) {
          val tag = reader.nextTag()
          if (tag == -1) break
          
          when (tag) {
            1 -> temp_view = ProtoAdapter.BOOL.decode(reader)
            // An enum number with no matching FunctionMode constant is kept as a varint unknown
            // field under tag 2. Mode keeps its earlier value, which is NORMAL unless an earlier
            // tag 2 set it. Because NORMAL is not encoded, only the preserved raw number is
            // written out again.
            2 -> try {
              mode = FunctionMode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // A second tag-3 record replaces the first rather than merging with it.
            3 -> info = PresetInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        
        val unknownFields = reader.endMessageAndGetUnknownFields(token)
        return PreviewModeInfo(temp_view, mode, info, unknownFields)
      }

      // A non-null info is redacted through its own adapter. Unknown bytes are cleared, and the
      // flag and mode stay as they are.
      override fun redact(value: PreviewModeInfo): PreviewModeInfo = value.copy(
        info = value.info?.let { PresetInfo.ADAPTER.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
