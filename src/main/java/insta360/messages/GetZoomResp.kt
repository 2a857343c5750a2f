/*
 * Holds a lens zoom reading as an immutable proto3 message and turns it into bytes and back
 * through ADAPTER. Decoding runs through ADAPTER.decode into the constructor. Encoding reads the
 * field back out in encodedSize and encode. newBuilder and Builder.build carry the same values,
 * including any unknown bytes read from the wire, in both directions.
 */
package insta360.messages

import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.WireField
import com.squareup.wire.FieldEncoding
import com.squareup.wire.ProtoReader
import com.squareup.wire.Syntax.PROTO_3
import okio.ByteString

/**
 * 获取镜头zoom信息
 */
public class GetZoomResp(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  @JvmField
  public val zoom: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<GetZoomResp, GetZoomResp.Builder>(ADAPTER, unknownFields) {
  /**
   * Any argument left out keeps this instance's value, so copy(zoom = 2) still carries the unknown
   * fields that came off the wire.
   */
  public fun copy(zoom: Int = this.zoom, unknownFields: ByteString = this.unknownFields):
      GetZoomResp = GetZoomResp(zoom, unknownFields)

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.zoom = zoom
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GetZoomResp) return false
    if (unknownFields != other.unknownFields) return false
    if (zoom != other.zoom) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache inherited from Message in which 0 means not yet computed, so a message
    // whose hash really is 0 is simply recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + zoom.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """zoom=$zoom"""
    return result.joinToString(prefix = "GetZoomResp{", separator = ", ", postfix = "}")
  }

  public class Builder : Message.Builder<GetZoomResp, Builder>() {
    @JvmField
    public var zoom: Int = 0

    override fun build(): GetZoomResp = GetZoomResp(zoom = zoom, unknownFields =
        buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GetZoomResp> = object : ProtoAdapter<GetZoomResp>(
      FieldEncoding.LENGTH_DELIMITED, 
      GetZoomResp::class, 
      "type.googleapis.com/insta360.messages.GetZoomResp", 
      PROTO_3, 
      null, 
      "commands/get_zoom.proto"
    ) {
      override fun encodedSize(`value`: GetZoomResp): Int {
        var size = value.unknownFields.size
        // Under the proto3 identity rule a zoom of 0 is left out entirely, so a default message
        // encodes to just its unknown bytes. A zoom of 300 costs one key byte plus two varint
        // bytes, 3 bytes in all.
        if (value.zoom != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(1, value.zoom)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GetZoomResp) {
        if (value.zoom != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.zoom)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so these steps run in the opposite order
      // to the forward encode and produce the same byte sequence.
      override fun encode(writer: ReverseProtoWriter, `value`: GetZoomResp) {
        writer.writeBytes(value.unknownFields)
        if (value.zoom != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 1, value.zoom)
      }

      override fun decode(reader: ProtoReader): GetZoomResp {
        var zoom: Int = 0
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last value wins. If it never appears, zoom
            // stays 0.
            1 -> zoom = ProtoAdapter.UINT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return GetZoomResp(
          zoom = zoom,
          unknownFields = unknownFields
        )
      }

      // Only the unknown bytes are dropped; the zoom value is kept as it is.
      override fun redact(`value`: GetZoomResp): GetZoomResp = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
