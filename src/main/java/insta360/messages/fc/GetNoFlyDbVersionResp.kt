/*
 * Models a reply that carries a single version string under protobuf tag 1, plus any unknown
 * fields. The companion ADAPTER omits the string when it is empty and decodes an absent tag back
 * to that same empty default. It keeps unrecognised tags as raw bytes so they can be re-encoded.
 * Builder, copy and newBuilder move the string and the unknown bytes between instances, and equals
 * and hashCode cover both while toString shows only the version.
 */
package insta360.messages.fc

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax
import okio.ByteString
import com.squareup.wire.internal.sanitize
import com.squareup.wire.`internal`.sanitize

public class GetNoFlyDbVersionResp(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        schemaIndex = 0,
        label = WireField.Label.OMIT_IDENTITY
    )
    @JvmField
    public val version: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GetNoFlyDbVersionResp, GetNoFlyDbVersionResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder = Builder().also {
    it.version = this@GetNoFlyDbVersionResp.version
    it.addUnknownFields(unknownFields)
  }

  public fun copy(version: String = this.version, unknown_fields: ByteString = unknownFields):
      GetNoFlyDbVersionResp = GetNoFlyDbVersionResp(version, unknown_fields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetNoFlyDbVersionResp) return false
    if (unknownFields != other.unknownFields) return false
    if (version != other.version) return false
    return true
  }

  /**
   * Cached in super.hashCode, with 0 as the not-yet-computed marker; the hash of the unknown bytes
   * is multiplied by 37 before the version's hash is added.
   */
  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + version.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // sanitize escapes characters such as commas and braces so the version cannot be mistaken for
    // part of the surrounding field list.
    result += """version=${sanitize(version)}"""
    return result.joinToString(prefix = "GetNoFlyDbVersionResp{", separator = ", ", postfix = "}")
  }

  public class Builder : Message.Builder<GetNoFlyDbVersionResp, Builder>() {
    @JvmField
    public var version: String = ""

    public override fun build(): GetNoFlyDbVersionResp = GetNoFlyDbVersionResp(
      version = version,
      unknownFields = buildUnknownFields()
    )
  }

  public companion object {
    private const val serialVersionUID: Long = 0L

    @JvmField
    public val ADAPTER: ProtoAdapter<GetNoFlyDbVersionResp> = object :
        ProtoAdapter<GetNoFlyDbVersionResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetNoFlyDbVersionResp::class, 
      "type.googleapis.com/insta360.messages.fc.GetNoFlyDbVersionResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/no_fly_db_update.proto"
    ) {
      public override fun encodedSize(value: GetNoFlyDbVersionResp): Int {
        var size = 0
        size += value.unknownFields.size
        // An empty version is skipped. A non-empty one costs one key byte, a varint length and its
        // UTF-8 bytes, so "1.2.3" takes 1 + 1 + 5 = 7 bytes.
        if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.version)
        return size
      }

      public override fun encode(writer: ProtoWriter, value: GetNoFlyDbVersionResp) {
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its output from the back, so the unknown bytes are written first
      // and end up after the version in the finished output.
      public override fun encode(writer: ReverseProtoWriter, value: GetNoFlyDbVersionResp) {
        writer.writeBytes(value.unknownFields)
        if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
      }

      public override fun decode(reader: ProtoReader): GetNoFlyDbVersionResp {
        var version: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Reads a length-delimited UTF-8 string; if tag 1 appears more than once, the last
            // value wins.
            1 -> version = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetNoFlyDbVersionResp(
          version = version,
          unknownFields = unknownFields
        )
      }

      public override fun redact(value: GetNoFlyDbVersionResp): GetNoFlyDbVersionResp =
          value.copy(
        unknown_fields = ByteString.EMPTY
      )
    }
  }
}
