/*
 * Carries a single view-data string for sharing and converts it to and from proto3 bytes via the
 * companion ADAPTER. The string defaults to empty. Under proto3 identity rules the empty value is
 * never written, so an empty string and an absent field decode to the same message. Builder, copy
 * and newBuilder all carry unknown fields, so bytes from other schema versions survive decode and
 * re-encode.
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

class ShareExtraInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  public val viewData: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ShareExtraInfo, ShareExtraInfo.Builder>(ADAPTER, unknownFields) {
  public override fun newBuilder(): Builder {
    val builder = Builder()
    builder.viewData = viewData
    builder.addUnknownFields(unknownFields)
    return builder
  }

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ShareExtraInfo) return false
    // Equality includes the raw unknown bytes, not only viewData.
    if (unknownFields != other.unknownFields) return false
    if (viewData != other.viewData) return false
    return true
  }

  public override fun hashCode(): Int {
    // The cached hash uses 0 as "not computed", so a computed 0 is simply recomputed later.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + viewData.hashCode()
      super.hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Unlike an optional field, viewData is always printed, even when empty, after passing through
    // Wire's sanitize helper.
    result += """viewData=${sanitize(viewData)}"""
    return result.joinToString(prefix = "ShareExtraInfo{", separator = ", ", postfix = "}")
  }

  public fun copy(
    viewData: String = this.viewData,
    unknownFields: ByteString = this.unknownFields,
  ): ShareExtraInfo = ShareExtraInfo(viewData, unknownFields)

  public class Builder : Message.Builder<ShareExtraInfo, Builder>() {
    public var viewData: String = ""

    public override fun build(): ShareExtraInfo = ShareExtraInfo(viewData, buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ShareExtraInfo> = object :
        ProtoAdapter<ShareExtraInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      ShareExtraInfo::class, 
      "type.googleapis.com/insta360.cloud.message.ShareExtraInfo", 
      Syntax.PROTO_3, 
      null, 
      "ins_cloud_export_data.proto"
    ) {
      public override fun encodedSize(value: ShareExtraInfo): Int {
        var size = value.unknownFields.size
        // Skipping the empty string keeps the size in step with encode. For example, "abc" costs
        // one key byte, one length byte and three data bytes, 5 in total.
        if (value.viewData != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.viewData)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: ShareExtraInfo) {
        writer.writeBytes(value.unknownFields)
        if (value.viewData != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.viewData)
      }

      // Field first, unknown fields second, because the reverse writer lays bytes down from the
      // end backwards.
      public override fun encode(writer: ReverseProtoWriter, value: ShareExtraInfo) {
        if (value.viewData != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.viewData)
        writer.writeBytes(value.unknownFields)
      }

      public override fun decode(reader: ProtoReader): ShareExtraInfo {
        var viewData: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated tag 1 overwrites earlier values, and a missing tag leaves viewData as the
            // empty default.
            1 -> viewData = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ShareExtraInfo(
          viewData = viewData,
          unknownFields = unknownFields
        )
      }

      // Only unknown fields are cleared; viewData is kept unchanged.
      public override fun redact(value: ShareExtraInfo): ShareExtraInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }
  }
}
