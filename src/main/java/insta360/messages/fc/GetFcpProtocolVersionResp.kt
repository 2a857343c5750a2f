/*
 * Wraps a single FcpProtocolVersion enum value in a protobuf response and converts it through the
 * companion ADAPTER. UNKNOWN is the default value. A new instance or Builder holds it, and
 * decoding yields it when tag 1 is absent or carries only numbers the enum lacks. It is never
 * written on encode. Other tags and unrecognised version numbers are kept in unknownFields, so
 * they survive a decode followed by an encode.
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

class GetFcpProtocolVersionResp(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.fc.FcpProtocolVersion#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  val version: FcpProtocolVersion = FcpProtocolVersion.UNKNOWN,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetFcpProtocolVersionResp, GetFcpProtocolVersionResp.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.version = version
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetFcpProtocolVersionResp) return false
    return unknownFields == other.unknownFields
        && version == other.version
  }

  override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Folds the enum into the unknown-field hash with multiplier 37 and caches the result in
      // super.hashCode, where 0 is treated as not yet computed.
      result = result * 37 + version.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // version is always printed, so a default message shows as
    // GetFcpProtocolVersionResp{version=UNKNOWN}.
    result += """version=$version"""
    return result.joinToString(prefix = "GetFcpProtocolVersionResp{", separator = ", ", postfix =
        "}")
  }

  fun copy(version: FcpProtocolVersion = this.version, unknownFields: ByteString =
      this.unknownFields): GetFcpProtocolVersionResp = GetFcpProtocolVersionResp(version,
      unknownFields)

  class Builder : Message.Builder<GetFcpProtocolVersionResp, Builder>() {
    @JvmField
    var version: FcpProtocolVersion = FcpProtocolVersion.UNKNOWN

    override fun build(): GetFcpProtocolVersionResp = GetFcpProtocolVersionResp(
      version = version,
      unknownFields = buildUnknownFields()
    )
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<GetFcpProtocolVersionResp> = object :
        ProtoAdapter<GetFcpProtocolVersionResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetFcpProtocolVersionResp::class, 
      "type.googleapis.com/insta360.messages.fc.GetFcpProtocolVersionResp", 
      Syntax.PROTO_3, 
      null, 
      "commands/flight_manager.proto"
    ) {
      override fun encodedSize(value: GetFcpProtocolVersionResp): Int {
        var size = value.unknownFields.size
        // UNKNOWN is the proto3 default, so it adds no bytes. Any other value costs one key byte
        // for tag 1 plus the varint length of its number.
        if (value.version != FcpProtocolVersion.UNKNOWN)
            size += FcpProtocolVersion.ADAPTER.encodedSizeWithTag(1, value.version)
        return size
      }

      override fun encode(writer: ProtoWriter, value: GetFcpProtocolVersionResp) {
        if (value.version != FcpProtocolVersion.UNKNOWN)
            FcpProtocolVersion.ADAPTER.encodeWithTag(writer, 1, value.version)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: GetFcpProtocolVersionResp) {
        // The reverse writer gets unknown fields first so they end up after tag 1 in the output,
        // matching the byte layout of the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.version != FcpProtocolVersion.UNKNOWN)
            FcpProtocolVersion.ADAPTER.encodeWithTag(writer, 1, value.version)
      }

      override fun decode(reader: ProtoReader): GetFcpProtocolVersionResp {
        var version: FcpProtocolVersion = FcpProtocolVersion.UNKNOWN
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              version = FcpProtocolVersion.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return GetFcpProtocolVersionResp(
          version = version,
          unknownFields = unknownFields
        )
      }

      // Only unknownFields are cleared, and version is kept as it is.
      override fun redact(value: GetFcpProtocolVersionResp): GetFcpProtocolVersionResp =
          value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
