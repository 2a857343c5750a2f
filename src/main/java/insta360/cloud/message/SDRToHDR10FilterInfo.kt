/*
 * Holds one optional flag for a filter that converts SDR to HDR10, and turns it to and from proto3
 * bytes through the companion ADAPTER. The flag uses the BoolValue wrapper, so an absent (null)
 * flag stays distinct from false on the wire. Instances are immutable. Changes go through copy, or
 * through newBuilder and then Builder.build. Both paths carry unknown fields along, so bytes this
 * schema does not know survive a decode and re-encode.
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

class SDRToHDR10FilterInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL_VALUE",
    schemaIndex = 0,
  )
  public val useForPreviewRender: Boolean? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SDRToHDR10FilterInfo, SDRToHDR10FilterInfo.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.useForPreviewRender = useForPreviewRender
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SDRToHDR10FilterInfo) return false
    // Unknown fields take part in equality, so two messages with the same flag but different
    // unread bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (useForPreviewRender != other.useForPreviewRender) return false
    return true
  }

  public override fun hashCode(): Int {
    // super.hashCode caches the value, and 0 means not yet computed, so a hash that works out to 0
    // is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (useForPreviewRender?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // A null flag is left out, so an unset message prints as SDRToHDR10FilterInfo{}.
    if (useForPreviewRender != null) result += """useForPreviewRender=$useForPreviewRender"""
    return result.joinToString(prefix = "SDRToHDR10FilterInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    useForPreviewRender: Boolean? = this.useForPreviewRender,
    unknownFields: ByteString = this.unknownFields,
  ): SDRToHDR10FilterInfo = SDRToHDR10FilterInfo(useForPreviewRender, unknownFields)

  public class Builder : Message.Builder<SDRToHDR10FilterInfo, Builder>() {
    public var useForPreviewRender: Boolean? = null

    public override fun build(): SDRToHDR10FilterInfo =
        SDRToHDR10FilterInfo(useForPreviewRender, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SDRToHDR10FilterInfo> = object :
        ProtoAdapter<SDRToHDR10FilterInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      SDRToHDR10FilterInfo::class, 
      "type.googleapis.com/insta360.cloud.message.SDRToHDR10FilterInfo", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_filter.proto"
    ) {
      public override fun encodedSize(value: SDRToHDR10FilterInfo): Int {
        var size = value.unknownFields.size
        // Wire's adapter sizes a null value as 0 bytes, which matches encode writing nothing for a
        // null flag.
        size += ProtoAdapter.BOOL_VALUE.encodedSizeWithTag(1, value.useForPreviewRender)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: SDRToHDR10FilterInfo) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 1, value.useForPreviewRender)
      }

      // The reverse writer emits bytes back to front, so writing the field before the unknown
      // fields yields the same byte order as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, value: SDRToHDR10FilterInfo) {
        ProtoAdapter.BOOL_VALUE.encodeWithTag(writer, 1, value.useForPreviewRender)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): SDRToHDR10FilterInfo {
        var useForPreviewRender: Boolean? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last value wins. Every other tag is collected
            // by forEachTag and returned as the unknown fields.
            1 -> useForPreviewRender = ProtoAdapter.BOOL_VALUE.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return SDRToHDR10FilterInfo(
          useForPreviewRender = useForPreviewRender,
          unknownFields = unknownFields
        )
      }

      // Redaction clears unknown fields and passes a set flag through the wrapper adapter's
      // redact; a null flag stays null.
      public override fun redact(value: SDRToHDR10FilterInfo): SDRToHDR10FilterInfo = value.copy(
        useForPreviewRender = value.useForPreviewRender?.let(ProtoAdapter.BOOL_VALUE::redact),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
