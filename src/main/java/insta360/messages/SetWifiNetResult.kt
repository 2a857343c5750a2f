/*
 * Holds and serializes a proto3 result message with an optional nested WifiConnectionInfo and a
 * WifiNetResult enum that is either NET_SUCCESS or NET_TIMEOUT. Instances are immutable; copy,
 * Builder and newBuilder make changed versions and carry both fields plus the preserved unknown
 * bytes along. The companion ADAPTER sizes, encodes, decodes and redacts the message, and it hands
 * field 1 to WifiConnectionInfo.ADAPTER and field 2 to WifiNetResult.ADAPTER. On the wire, a null
 * info and a NET_SUCCESS result are both left out, so an empty message decodes back to these
 * defaults. Unrecognized bytes stay in unknownFields across a round trip.
 */
package insta360.messages

import com.squareup.wire.EnumAdapter
import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum
import com.squareup.wire.WireField
import okio.ByteString

public class SetWifiNetResult(
  @field:WireField(
    tag = 1,
    adapter = "insta360.messages.WifiConnectionInfo#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiConnectionInfo",
    schemaIndex = 0,
  )
  @JvmField
  val wifi_connection_info: WifiConnectionInfo? = null,
  @field:WireField(
    tag = 2,
    adapter = "insta360.messages.SetWifiNetResult${'$'}WifiNetResult#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "wifiNetResult",
    schemaIndex = 1,
  )
  @JvmField
  val wifi_net_result: WifiNetResult = SetWifiNetResult.WifiNetResult.NET_SUCCESS,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<SetWifiNetResult, SetWifiNetResult.Builder>(ADAPTER, unknownFields) {
  override fun newBuilder(): Builder {
    val builder = Builder()
    builder.wifi_connection_info = wifi_connection_info
    builder.wifi_net_result = wifi_net_result
    builder.addUnknownFields(unknownFields)
    return builder
  }

  /**
   * Equality covers the unknown bytes as well as both fields, so preserved wire data makes
   * otherwise equal results differ.
   */
  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is SetWifiNetResult) return false
    if (unknownFields != other.unknownFields) return false
    if (wifi_connection_info != other.wifi_connection_info) return false
    if (wifi_net_result != other.wifi_net_result) return false
    return true
  }

  /**
   * Cached in the inherited hashCode field with 0 meaning not computed; a null info contributes 0
   * to the 37-multiplier chain, just as an info whose own hash is 0 would.
   */
  override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (wifi_connection_info?.hashCode() ?: 0)
      result = result * 37 + wifi_net_result.hashCode()
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // A null info is omitted from the text, while the enum is always printed, including its
    // default.
    if (wifi_connection_info != null) result += """wifi_connection_info=$wifi_connection_info"""
    result += """wifi_net_result=$wifi_net_result"""
    return result.joinToString(prefix = "SetWifiNetResult{", separator = ", ", postfix = "}")
  }

  public fun copy(
    wifi_connection_info: WifiConnectionInfo? = this.wifi_connection_info,
    wifi_net_result: WifiNetResult = this.wifi_net_result,
    unknownFields: ByteString = this.unknownFields,
  ): SetWifiNetResult = SetWifiNetResult(wifi_connection_info, wifi_net_result, unknownFields)

  public enum class WifiNetResult(override val `value`: Int) : WireEnum {
    // NET_SUCCESS is the 0 value, so it doubles as the proto3 default and is never written to the
    // wire.
    NET_SUCCESS(0),
    NET_TIMEOUT(1),
    ;

    companion object {
      @JvmField
      val ADAPTER: ProtoAdapter<WifiNetResult> = object : EnumAdapter<WifiNetResult>(
        WifiNetResult::class,
        Syntax.PROTO_3,
        NET_SUCCESS,
      ) {
        override fun fromValue(`value`: Int): WifiNetResult? = WifiNetResult.fromValue(value)
      }

      @JvmStatic
      public fun fromValue(`value`: Int): WifiNetResult? = when (value) {
        0 -> NET_SUCCESS
        1 -> NET_TIMEOUT
        else -> null
      }
    }
  }

  public class Builder : Message.Builder<SetWifiNetResult, Builder>() {
    public var wifi_connection_info: WifiConnectionInfo? = null

    public var wifi_net_result: WifiNetResult = SetWifiNetResult.WifiNetResult.NET_SUCCESS

    public fun wifi_connection_info(wifi_connection_info: WifiConnectionInfo?): Builder {
      this.wifi_connection_info = wifi_connection_info
      return this
    }

    public fun wifi_net_result(wifi_net_result: WifiNetResult): Builder {
      this.wifi_net_result = wifi_net_result
      return this
    }

    /**
     * Unknown bytes collected through addUnknownFields, for example from newBuilder, are folded
     * into the built message.
     */
    override fun build(): SetWifiNetResult = SetWifiNetResult(wifi_connection_info, wifi_net_result,
        buildUnknownFields())
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<SetWifiNetResult> = object :
        ProtoAdapter<SetWifiNetResult>(
      FieldEncoding.LENGTH_DELIMITED,
      SetWifiNetResult::class,
      "type.googleapis.com/insta360.messages.SetWifiNetResult",
      Syntax.PROTO_3,
      null,
      "commands/set_wifi_net_result.proto"
    ) {
      // Each field counts only when it differs from its default; NET_TIMEOUT with no info and no
      // unknown bytes costs one tag byte (field 2, varint, 0x10) plus one value byte, 2 bytes.
      override fun encodedSize(value: SetWifiNetResult): Int {
        var size = value.unknownFields.size
        if (value.wifi_connection_info != null) size +=
            WifiConnectionInfo.ADAPTER.encodedSizeWithTag(1, value.wifi_connection_info)
        if (value.wifi_net_result != SetWifiNetResult.WifiNetResult.NET_SUCCESS) size +=
            SetWifiNetResult.WifiNetResult.ADAPTER.encodedSizeWithTag(2, value.wifi_net_result)
        return size
      }

      override fun encode(writer: ProtoWriter, value: SetWifiNetResult) {
        // The nested info is written length-delimited under tag 1, and its size comes from
        // WifiConnectionInfo.ADAPTER.
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1,
            value.wifi_connection_info)
        if (value.wifi_net_result != SetWifiNetResult.WifiNetResult.NET_SUCCESS)
            SetWifiNetResult.WifiNetResult.ADAPTER.encodeWithTag(writer, 2, value.wifi_net_result)
        writer.writeBytes(value.unknownFields)
      }

      // The fields are written in the reverse of the forward order because this writer builds
      // output from the end, so the final bytes still read field 1, field 2, then unknown fields.
      override fun encode(writer: ReverseProtoWriter, value: SetWifiNetResult) {
        writer.writeBytes(value.unknownFields)
        if (value.wifi_net_result != SetWifiNetResult.WifiNetResult.NET_SUCCESS)
            SetWifiNetResult.WifiNetResult.ADAPTER.encodeWithTag(writer, 2, value.wifi_net_result)
        if (value.wifi_connection_info != null) WifiConnectionInfo.ADAPTER.encodeWithTag(writer, 1,
            value.wifi_connection_info)
      }

      override fun decode(reader: ProtoReader): SetWifiNetResult {
        var wifi_connection_info: WifiConnectionInfo? = null
        var wifi_net_result: WifiNetResult = SetWifiNetResult.WifiNetResult.NET_SUCCESS
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // A repeated field 1 replaces the earlier info rather than merging into it, so the
            // last occurrence wins.
            1 -> wifi_connection_info = WifiConnectionInfo.ADAPTER.decode(reader)
            2 -> try {
              wifi_net_result = SetWifiNetResult.WifiNetResult.ADAPTER.decode(reader)
            } catch (e: EnumConstantNotFoundException) {
              // An unrecognized result number, such as 7, is stored as a varint unknown field, and
              // wifi_net_result keeps its previous value, which is NET_SUCCESS if none was read.
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            else -> reader.readUnknownField(tag)
          }
        }
        return SetWifiNetResult(
          wifi_connection_info = wifi_connection_info,
          wifi_net_result = wifi_net_result,
          unknownFields = unknownFields,
        )
      }

      // Redaction recurses into the nested info through its own adapter and drops unknownFields;
      // the enum is kept as is.
      override fun redact(value: SetWifiNetResult): SetWifiNetResult = value.copy(
        wifi_connection_info = value.wifi_connection_info?.let(WifiConnectionInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY,
      )
    }

    private const val serialVersionUID: Long = 0L

    /**
     * Lets callers set Builder properties in a lambda and get the built message in one call.
     */
    public inline fun build(body: Builder.() -> Unit): SetWifiNetResult = Builder().apply(body)
        .build()
  }
}
