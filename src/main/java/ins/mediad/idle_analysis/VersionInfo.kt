/*
 * Holds two version values, an unsigned 32-bit proto_version and a string model_version, and
 * converts them to and from proto3 bytes through ADAPTER. Both fields use proto3 identity
 * omission: 0 and the empty string are never written, and a field whose tag is missing decodes to
 * that default, so an absent field cannot be told apart from a zero or empty one. Builder uses
 * camelCase names for the same two values, and newBuilder and build map between the two naming
 * styles. Unrecognised tags are kept in unknownFields across decode and encode.
 */
package ins.mediad.idle_analysis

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

class VersionInfo(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "protoVersion",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val proto_version: Int = 0,
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "modelVersion",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
  )
  @JvmField
  val model_version: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<VersionInfo, VersionInfo.Builder>(ADAPTER, unknownFields) {
  fun copy(
    proto_version: Int = this.proto_version,
    model_version: String = this.model_version,
    unknownFields: ByteString = this.unknownFields,
  ): VersionInfo = VersionInfo(proto_version, model_version, unknownFields)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.protoVersion = proto_version
    builder.modelVersion = model_version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is VersionInfo) return false
    if (unknownFields != other.unknownFields) return false
    if (proto_version != other.proto_version) return false
    if (model_version != other.model_version) return false
    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // As in other messages, 0 in the cached slot means not computed, so a message whose hash
      // works out to 0 recomputes it each time.
      result = result * 37 + proto_version.hashCode()
      result = result * 37 + model_version.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // Both fields always print, even at their defaults, because scalars have no null state to
    // skip.
    result += """proto_version=$proto_version"""
    result += """model_version=${sanitize(model_version)}"""
    return result.joinToString(prefix = "VersionInfo{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<VersionInfo, Builder>() {
    @JvmField
    var protoVersion: Int = 0

    @JvmField
    var modelVersion: String = ""

    override fun build(): VersionInfo = VersionInfo(protoVersion, modelVersion, super.buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<VersionInfo> = object : ProtoAdapter<VersionInfo>(
      FieldEncoding.LENGTH_DELIMITED, 
      VersionInfo::class, 
      "type.googleapis.com/ins.mediad.idle_analysis.VersionInfo", 
      Syntax.PROTO_3, 
      null, 
      "analyze_index.proto"
    ) {
      // No field is marked redacted, so redaction only strips unknown bytes and keeps both version
      // values.
      override fun redact(value: VersionInfo): VersionInfo = value.copy(unknownFields =
          ByteString.EMPTY)

      override fun encodedSize(value: VersionInfo): Int {
        var size = value.unknownFields.size
        // Default values add nothing to the size. For example, proto_version 1 with an empty
        // model_version costs 2 bytes: one tag byte and one varint byte.
        if (value.proto_version != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1,
            value.proto_version)
        if (value.model_version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.model_version)
        return size
      }

      override fun encode(writer: ReverseProtoWriter, value: VersionInfo) {
        // The reverse writer builds from the end, so the finished bytes read tag 1, then tag 2,
        // then unknown fields, matching the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.model_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.model_version)
        if (value.proto_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.proto_version)
      }

      override fun encode(writer: ProtoWriter, value: VersionInfo) {
        if (value.proto_version != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.proto_version)
        if (value.model_version != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.model_version)
        writer.writeBytes(value.unknownFields)
      }

      override fun decode(reader: ProtoReader): VersionInfo {
        var protoVersion: Int = 0
        var modelVersion: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If a tag repeats in the input, the later value overwrites the earlier one, so the
            // last one seen wins.
            1 -> protoVersion = ProtoAdapter.UINT32.decode(reader)
            2 -> modelVersion = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return VersionInfo(
          proto_version = protoVersion,
          model_version = modelVersion,
          unknownFields = unknownFields
        )
      }
    }

    private const val serialVersionUID: Long = 0L
  }
}
