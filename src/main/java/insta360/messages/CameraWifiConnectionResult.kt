/*
 * Holds the outcome of a camera Wi-Fi connection as a proto3 message with two fields, an enum
 * result at tag 1 and an optional nested info message at tag 2, plus any unrecognised bytes kept
 * for pass-through. The companion ADAPTER does all byte conversion: encode writes only non-default
 * fields, decode rebuilds an instance from a ProtoReader, and redact strips unknown bytes. Builder
 * and newBuilder move values between the immutable message and a mutable form, while equals,
 * hashCode and toString work over the same three values.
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
 * Instances are immutable, and SUCCESS is the result's default, so a message whose result is
 * SUCCESS and whose info is null carries nothing on the wire except its unknown fields.
 */
class CameraWifiConnectionResult(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.WifiConnectionResult#ADAPTER",
    jsonName = "wifiConnectionResult",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0
  )
  val wifi_connection_result: WifiConnectionResult = WifiConnectionResult.SUCCESS,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    jsonName = "wifiConnectionInfo",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1
  )
  val wifi_connection_info: WifiConnectionInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY
) : Message<CameraWifiConnectionResult, CameraWifiConnectionResult.Builder>(ADAPTER, unknownFields) {
  /**
   * Copies both fields and the stored unknown bytes, so building the returned Builder unchanged
   * yields a message equal to this one.
   */
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wifiConnectionResult = wifi_connection_result
    builder.wifiConnectionInfo = wifi_connection_info
    builder.addUnknownFields(unknownFields)
    return builder
  }

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is CameraWifiConnectionResult) return false
    // Unknown bytes take part in equality, so two messages with the same fields but different
    // unrecognised data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (wifi_connection_result != other.wifi_connection_result) return false
    if (wifi_connection_info != other.wifi_connection_info) return false
    return true
  }

  override fun hashCode(): Int {
    // The hashCode property inherited from the Message base caches the result, with 0 meaning not
    // yet computed, so a combined hash that happens to be 0 is recomputed on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each field is folded in with multiplier 37, and a null info contributes 0.
      result = result * 37 + wifi_connection_result.hashCode()
      result = result * 37 + (wifi_connection_info?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """wifi_connection_result=$wifi_connection_result"""
    // The result is always printed, but info appears only when it is present.
    if (wifi_connection_info != null) result += """wifi_connection_info=$wifi_connection_info"""
    return result.joinToString(prefix = "CameraWifiConnectionResult{", separator = ", ", postfix =
        "}")
  }

  fun copy(
    wifi_connection_result: WifiConnectionResult = this.wifi_connection_result,
    wifi_connection_info: WifiConnectionInfo? = this.wifi_connection_info,
    unknownFields: ByteString = this.unknownFields
  ): CameraWifiConnectionResult = CameraWifiConnectionResult(wifi_connection_result,
      wifi_connection_info, unknownFields)

  /**
   * Mutable counterpart used by newBuilder; its defaults match the constructor's, so
   * Builder().build() equals CameraWifiConnectionResult().
   */
  class Builder : Message.Builder<CameraWifiConnectionResult, Builder>() {
    @JvmField
    var wifiConnectionResult: WifiConnectionResult = WifiConnectionResult.SUCCESS

    @JvmField
    var wifiConnectionInfo: WifiConnectionInfo? = null

    override fun build(): CameraWifiConnectionResult = CameraWifiConnectionResult(wifiConnectionResult,
        wifiConnectionInfo, buildUnknownFields())
  }

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<CameraWifiConnectionResult> = object : ProtoAdapter<CameraWifiConnectionResult>(
      FieldEncoding.LENGTH_DELIMITED, 
      CameraWifiConnectionResult::class, 
      "type.googleapis.com/insta360.messages.CameraWifiConnectionResult", 
      PROTO_3, 
      null, 
      "notifications/camera_wifi_connection_result.proto"
    ) {
      // Must agree with encode byte for byte: a SUCCESS result and a null info add nothing, so the
      // size is the unknown bytes plus the tagged encoding of each field that is actually written.
      override fun encodedSize(value: CameraWifiConnectionResult): Int {
        var size = value.unknownFields.size
        if (value.wifi_connection_result != WifiConnectionResult.SUCCESS)
            size += WifiConnectionResult.ADAPTER.encodedSizeWithTag(1, value.wifi_connection_result)
        if (value.wifi_connection_info != null)
            size += WifiConnectionInfo.ADAPTER.encodedSizeWithTag(2, value.wifi_connection_info)
        return size
      }

      override fun encode(writer: ProtoWriter, value: CameraWifiConnectionResult) {
        // Fields go out in tag order, and the unknown bytes are appended unchanged after them.
        if (value.wifi_connection_result != WifiConnectionResult.SUCCESS)
            WifiConnectionResult.ADAPTER.encodeWithTag(writer, 1, value.wifi_connection_result)
        if (value.wifi_connection_info != null)
            WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 2, value.wifi_connection_info)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, value: CameraWifiConnectionResult) {
        // ReverseProtoWriter fills its buffer from the end, so these steps run in the opposite
        // order (unknown bytes, tag 2, tag 1) to produce the same byte layout as the forward
        // encode.
        writer.writeBytes(value.unknownFields)
        if (value.wifi_connection_info != null)
            WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 2, value.wifi_connection_info)
        if (value.wifi_connection_result != WifiConnectionResult.SUCCESS)
            WifiConnectionResult.ADAPTER.encodeWithTag(writer, 1, value.wifi_connection_result)
      }

      override fun decode(reader: ProtoReader): CameraWifiConnectionResult {
        // Starting from the proto3 defaults means an absent tag leaves the result at SUCCESS and
        // the info at null.
        var wifi_connection_result: WifiConnectionResult = WifiConnectionResult.SUCCESS
        var wifi_connection_info: WifiConnectionInfo? = null
        // forEachTag visits each field in stream order and returns the bytes of the tags recorded
        // as unknown; if a tag appears more than once, the last value read wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> try {
              wifi_connection_result = WifiConnectionResult.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              // An enum number with no matching constant is kept as a varint unknown field instead
              // of failing, so re-encoding preserves it, while the result keeps its prior value.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            2 -> wifi_connection_info = WifiConnectionInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return CameraWifiConnectionResult(
          wifi_connection_result = wifi_connection_result,
          wifi_connection_info = wifi_connection_info,
          unknownFields = unknownFields
        )
      }

      // The nested info is passed through its own adapter's redact and the unknown bytes are
      // dropped; the enum result is kept as it is.
      override fun redact(value: CameraWifiConnectionResult): CameraWifiConnectionResult = value.copy(
        wifi_connection_info = value.wifi_connection_info?.let(WifiConnectionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
