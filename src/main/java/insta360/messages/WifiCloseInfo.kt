/*
 * Models a proto3 message holding a single WifiCloseType, together with its builder and the Wire
 * adapter that serialises it. A close_type of NORMAL is treated as the default and is never
 * written, so the adapter's size and encode methods both skip it and decode falls back to it. Enum
 * numbers that WifiCloseType does not recognise are kept as unknown fields, so they do not make
 * the decode fail.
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

class WifiCloseInfo(
  @field:WireField(adapter="insta360.messages.WifiCloseType#ADAPTER", label=WireField.Label.OMIT_IDENTITY, tag=1, jsonName="closeType", schemaIndex=0)
  @JvmField
  var close_type: WifiCloseType = WifiCloseType.NORMAL,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<WifiCloseInfo, WifiCloseInfo.Builder>(ADAPTER, unknownFields) {
  /**
   * The first parameter is named type rather than close_type, so callers passing it by name must
   * use type.
   */
  fun copy(type: WifiCloseType = this.close_type, unknownFields: ByteString =
      this.unknownFields): WifiCloseInfo = WifiCloseInfo(type, unknownFields)

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is WifiCloseInfo) return false
    // Unknown fields count toward equality as well as close_type.
    if (unknownFields != other.unknownFields) return false
    if (close_type != other.close_type) return false
    return true
  }

  override fun hashCode(): Int {
    // The fields are mutable, so the hash is recomputed on every call.
    var result = 0
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + close_type.hashCode()
      hashCode = result
    }
    return result
  }

  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.closeType = close_type
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """close_type=$close_type"""
    return result.joinToString(prefix = "WifiCloseInfo{", separator = ", ", postfix = "}")
  }

  class Builder : Message.Builder<WifiCloseInfo, Builder>() {
    @JvmField
    var closeType: WifiCloseType = WifiCloseType.NORMAL

    /**
     * Build the [WifiCloseInfo].
     */
    override fun build(): WifiCloseInfo = WifiCloseInfo(closeType, buildUnknownFields())
  }

  companion object {
    @JvmField
    var ADAPTER: ProtoAdapter<WifiCloseInfo> = object : ProtoAdapter<WifiCloseInfo>(
      FieldEncoding.LENGTH_DELIMITED,
      WifiCloseInfo::class,
      "type.googleapis.com/insta360.messages.WifiCloseInfo",
      Syntax.PROTO_3,
      null,
      "notifications/camera_wifi_connection_result.proto"
    ) {
      override fun encodedSize(`value`: WifiCloseInfo): Int {
        var size = value.unknownFields.size
        // NORMAL is the identity value, so a message holding only NORMAL and no unknown fields
        // encodes to zero bytes.
        if (value.close_type != WifiCloseType.NORMAL) size += WifiCloseType.ADAPTER.encodedSizeWithTag(1, value.close_type)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: WifiCloseInfo) {
        if (value.close_type != WifiCloseType.NORMAL) WifiCloseType.ADAPTER.encodeWithTag(writer, 1, value.close_type)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: WifiCloseInfo) {
        writer.writeBytes(value.unknownFields)
        // With a single field, the reverse order only needs unknownFields to be written before
        // close_type so that they end up after it.
        if (value.close_type != WifiCloseType.NORMAL) WifiCloseType.ADAPTER.encodeWithTag(writer, 1, value.close_type)
      }

      override fun decode(reader: ProtoReader): WifiCloseInfo {
        var close_type: WifiCloseType = WifiCloseType.NORMAL
        val unknownFields = reader.beginMessage()
        while (true) {
          when (val tag = reader.nextTag()) {
            -1 -> break
            // An unrecognised number, say 7, is stored as an unknown varint under tag 1, and
            // close_type keeps its previous value, or NORMAL if there is none; re-encoding then
            // writes no close_type but replays the unknown bytes, so the 7 survives.
            1 -> try {
              close_type = WifiCloseType.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return WifiCloseInfo(
          close_type = close_type,
          unknownFields = reader.endMessageAndGetUnknownFields(unknownFields)
        )
      }

      // Keeps close_type and clears only unknownFields, which also discards any unrecognised close
      // type that decode preserved there.
      override fun redact(`value`: WifiCloseInfo): WifiCloseInfo = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
